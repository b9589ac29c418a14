package oracle.patch.pojo.binaryoption;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import oracle.commons.helpers.Utilities;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.utils.errors.PATCH113;

/**
 * pojo to represent the binary options that are turned on / off in a particular Oracle Home
 */
@SuppressWarnings("CanBeFinal")
public class OracleHomeBinaryOptions implements Serializable {

    private final Map<BinaryOption, Boolean> optionMap;

    public static final Path DNFS_OH_PATH = Paths.get("rdbms", "lib", "odm", "libnfsodm19.so");
    public static final String DNFS_FILE = "oraodm19.dll";

    /**
     * constructor. private so caller is forced to use factory method
     * @param optionMap map that details the options for this Oracle Home and
     *                  if the option is enabled or not
     */
    private OracleHomeBinaryOptions(Map<BinaryOption, Boolean> optionMap) {
        this.optionMap = Collections.unmodifiableMap(optionMap);
    }

    /**
     * factory method to create a new OracleHomeBinaryOptions instance
     * @param oracleHome where this Oracle Home resides. Cannot be null
     * @param logger     logger used while reading the ar(1) output
     * @return new OracleHomeBinaryOptions instance
     * @throws PATCH113  if the ar(1) output cannot be obtained
     */
    public static OracleHomeBinaryOptions newInstance(Path oracleHome, UpgLogger logger) throws PATCH113 {

        return Utilities.isWindows() ?
                // Windows: probe the option files instead of using ar(1)
                new OracleHomeBinaryOptions(computeOptionMapWindows(oracleHome)) :
                new OracleHomeBinaryOptions(computeOptionMap(oracleHome,
                                PatchUtilities.getArOutput(oracleHome, logger)
                        ));
    }

    /**
     * factory method to create a new OracleHomeBinaryOptions instance
     * @param optionMap map that details the options for this Oracle Home and
     *                  if the option is enabled or not
     * @return new OracleHomeBinaryOptions instance
     */
    public static OracleHomeBinaryOptions newInstance(Map<BinaryOption, Boolean> optionMap) {

        return new OracleHomeBinaryOptions(optionMap);
    }


    /**
     * method to allow retrieval of the option map
     * @return unmodifiable map of key/value pairs
     * that represent the binary options in this home and whether
     * they are enabled or not
     */
    public Map<BinaryOption, Boolean> getOptionMap() {
        return this.optionMap;
    }

    /**
     * helper method to compute the binary option map via ar(1)
     *
     * @param oracleHome directory in which the Oracle Home resides
     * @param arOutput   Incoming output from ar(1)
     * @return map that enumerates the computed binary options
     */
    private static Map<BinaryOption, Boolean> computeOptionMap(Path oracleHome, List<String> arOutput) {

        Map<BinaryOption, Boolean> optionMap = new TreeMap<>();

        for (BinaryOption option : BinaryOption.values()) {

            if (option.isNotDeprecated() && !option.isWindows()) {
                Optional<Boolean> optionOnO = getOptionOn(oracleHome, option, arOutput);
                optionOnO.ifPresent(aBoolean -> optionMap.put(option, aBoolean));
            }
        }
        return optionMap;
    }

    /**
     * method to compute the binary option map on Windows
     * by going in and probing file by file
     *
     * @param oracleHome the Oracle Home path
     * @return map of the options and if they're on or off
     */
    private static Map<BinaryOption, Boolean> computeOptionMapWindows(Path oracleHome) {

        Map<BinaryOption, Boolean> optionMap = new TreeMap<>();
        Path binPath = oracleHome.resolve("bin");

        if (Files.exists(binPath.resolve(BinaryOption.PART_WIN.getOptionOn()))) {
            optionMap.put(BinaryOption.PART_WIN, Boolean.TRUE);
        } else if (Files.exists(binPath.resolve(BinaryOption.PART_WIN.getOptionOff()))) {
            optionMap.put(BinaryOption.PART_WIN, Boolean.FALSE);
        }

        if (Files.exists(binPath.resolve(BinaryOption.RAT_WIN.getOptionOn()))) {
            optionMap.put(BinaryOption.RAT_WIN, Boolean.TRUE);
        } else if (Files.exists(binPath.resolve(BinaryOption.RAT_WIN.getOptionOff()))) {
            optionMap.put(BinaryOption.RAT_WIN, Boolean.FALSE);
        }

        if (Files.exists(binPath.resolve(BinaryOption.OLAP_WIN.getOptionOn()))) {
            optionMap.put(BinaryOption.OLAP_WIN, Boolean.TRUE);
        } else if (Files.exists(binPath.resolve(BinaryOption.OLAP_WIN.getOptionOff()))) {
            optionMap.put(BinaryOption.OLAP_WIN, Boolean.FALSE);
        }

        if (Files.exists(binPath.resolve(BinaryOption.UNIAUD_WIN.getOptionOn()))) {
            optionMap.put(BinaryOption.UNIAUD_WIN, Boolean.TRUE);
        } else if (Files.exists(binPath.resolve(BinaryOption.UNIAUD_WIN.getOptionOff()))) {
            optionMap.put(BinaryOption.UNIAUD_WIN, Boolean.FALSE);
        }

        try {
            boolean matchingFile = Utilities.sameBinaryFile(
                    binPath.resolve(BinaryOption.DNFS_WIN.getOptionOn()),
                    binPath.resolve(DNFS_FILE));
            if (matchingFile) {
                optionMap.put(BinaryOption.DNFS_WIN, Boolean.TRUE);
            } else {
                optionMap.put(BinaryOption.DNFS_WIN, Boolean.FALSE);
            }
        } catch (IOException e) {
            // treat an unreadable file as option disabled
            optionMap.put(BinaryOption.DNFS_WIN, Boolean.FALSE);
        }

        return optionMap;
    }

    /**
     * helper method to compute the actual binary option enable / disable setting
     *
     * @param oracleHome directory in which the Oracle Home resides
     * @param option     the binary option we are looking at
     * @param arOutput   data from ar(1)
     * @return an optional boolean value
     */
    private static Optional<Boolean> getOptionOn(Path oracleHome, BinaryOption option, List<String> arOutput) {

        if (option == BinaryOption.DNFS) {
            Path dnfsFile = oracleHome.resolve(DNFS_OH_PATH);
            return Optional.of(Files.exists(dnfsFile));
        } else {
            boolean isOn = arOutput.stream()
                    .anyMatch(line -> line.equals(option.getOptionOn()));

            boolean isOff = arOutput.stream()
                    .anyMatch(line -> line.equals(option.getOptionOff()));

            if (isOn == isOff) {
                return Optional.empty();
            }
            return Optional.of(isOn);
        }
    }

    /**
     * method to convert the object to string format
     *
     * @return the instance as a string
     */
    @Override
    public String toString() {
        return "OracleHomeBinaryOptions{" +
                "optionMap=" + this.optionMap +
                '}';
    }
}
