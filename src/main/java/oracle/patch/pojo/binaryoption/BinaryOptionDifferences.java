package oracle.patch.pojo.binaryoption;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.utils.errors.PATCH113;

/**
 * this class performs logic to compare binary options between the two oracle homes
 * and then provides accessors to report on the differences
 */
@SuppressWarnings("CanBeFinal")
public class BinaryOptionDifferences {

    // the five collections
    final List<BinaryOption> matching = new ArrayList<>();
    final List<BinaryOption> onlyInSource = new ArrayList<>();
    final List<BinaryOption> onlyInTarget = new ArrayList<>();
    final List<BinaryOption> needToTurnON = new ArrayList<>();
    final List<BinaryOption> needToTurnOFF = new ArrayList<>();

    private final boolean includeMismatchedOptions;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();

    /**
     * constructor computes the difference between the expected options of the
     * target home settings and the options actually found in the target oracle home
     *
     * @param config    PatchConfig object
     * @param logger    logger to feedback on the progress
     * @throws PATCH113  if the Oracle Home binary options cannot be established
     */
    public BinaryOptionDifferences(PatchConfig config,
                                   UpgLogger logger)
    throws PATCH113 {

        this.includeMismatchedOptions = Files.exists(Paths.get(config.getSourceHome()));
        this.logger = logger;
        // get the expected and actual option maps here
        Map<BinaryOption, Boolean> expectedOptions =
                config.getTargetHomeSettings().getBinaryOptions().getOptionMap();
        Map<BinaryOption, Boolean> actualTargetOptions =
                OracleHomeBinaryOptions.newInstance(Paths.get(config.getTargetHome()), logger).getOptionMap();
        computeDifferences(expectedOptions, actualTargetOptions);
    }

    /**
     * method to compute the difference between two option maps
     *
     * @param sourceOptions options on the source side
     * @param targetOptions options found in the target oracle home
     */
    public void computeDifferences(Map<BinaryOption, Boolean> sourceOptions,
                                   Map<BinaryOption, Boolean> targetOptions) {

        Language lang = Language.getInstance();
        this.logger.info(lang.entxt("LOG_TWO_VALUES", sourceOptions, targetOptions));

        // walk the source map. what is there, is there in the target?
        for (Map.Entry<BinaryOption, Boolean> e : sourceOptions.entrySet()) {

            BinaryOption sourceOption = e.getKey();
            Boolean sourceOptionStatus = e.getValue();
            Boolean targetOptionStatus = targetOptions.get(sourceOption);

            if (targetOptionStatus == null) {
                // present in source but not in target
                this.onlyInSource.add(sourceOption);
            } else if (sourceOptionStatus.equals(targetOptionStatus)) {
                // in both maps and status the same
                this.matching.add(sourceOption);
            } else {
                // is it to be turned on? if so, add to needToTurnON
                if (sourceOptionStatus) {
                    this.needToTurnON.add(sourceOption);
                } else {
                    this.needToTurnOFF.add(sourceOption);
                }
            }
        }

        // now check target map for entries not in source
        for (BinaryOption option : targetOptions.keySet()) {
            Boolean sourceOptionStatus = sourceOptions.get(option);
            if (sourceOptionStatus == null) {
                onlyInTarget.add(option);
            }
        }
        logger.info(lang.entxt("LOG_FIVE_VALUES", this.matching,
                this.onlyInSource,
                this.onlyInTarget,
                this.needToTurnON,
                this.needToTurnOFF));
    }

    /**
     * @return list of make targets needed to bring the non-Windows
     *     binary options in sync
     */
    public List<String> getMakeOptions() {

        List<String> makeOptions = new ArrayList<>();

        this.needToTurnON.stream()
                .filter(BinaryOption::isNotDeprecated)
                .filter(BinaryOption::isNotWindows)
                .map(option -> option.getMakeTarget(true))
                .forEach(makeOptions::add);

        this.needToTurnOFF.stream()
                .filter(BinaryOption::isNotDeprecated)
                .filter(BinaryOption::isNotWindows)
                .map(option -> option.getMakeTarget(false))
                .forEach(makeOptions::add);

        logger.info(lang.entxt("LOG_ONE_VALUE", makeOptions));

        return makeOptions;
    }

    /**
     *
     * @return list of make options only used for Windows File mappings
     *
     */
    public List<String> getChoptOptions() {

        List<String> choptOptions = new ArrayList<>();

        this.needToTurnON.stream()
                .filter(BinaryOption::isNotDeprecated)
                .filter(BinaryOption::isWindows)
                .map(option -> option.getMakeTarget(true))
                .forEach(choptOptions::add);

        this.needToTurnOFF.stream()
                .filter(BinaryOption::isNotDeprecated)
                .filter(BinaryOption::isWindows)
                .map(option -> option.getMakeTarget(false))
                .forEach(choptOptions::add);

        return choptOptions;
    }

    /**
     * method to let client know whether we are in difference
     *
     * @return true if there are differences between the binary options
     *     on each side, false otherwise
     */
    public boolean isNotInSync() {

        if (this.includeMismatchedOptions) {
            return (!this.needToTurnON.isEmpty() ||
                    !this.needToTurnOFF.isEmpty() ||
                    !this.onlyInSource.isEmpty() ||
                    !this.onlyInTarget.isEmpty());
        } else {
            return (!this.needToTurnON.isEmpty() ||
                    !this.needToTurnOFF.isEmpty());
        }
    }

    /**
     * method to convert the object to string format
     * @return the instance as a string
     */
    @Override
    public String toString() {
        return "BinaryOptionDifferences{" +
                "matching=" + this.matching +
                ", onlyInSource=" + this.onlyInSource +
                ", onlyInTarget=" + this.onlyInTarget +
                ", needToTurnON=" + this.needToTurnON +
                ", needToTurnOFF=" + this.needToTurnOFF +
                ", includeMismatchedOptions=" + this.includeMismatchedOptions +
                '}';
    }
}
