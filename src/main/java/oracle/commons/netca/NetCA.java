package oracle.commons.netca;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.commons.context.Constants;
import oracle.commons.utils.errors.COM136;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * The network configuration assistant of a database home, which creates the listener that the
 * create_listener parameter asks for. The parameter holds either TRUE, for the default listener of
 * the home, or the path of a response file for the assistant.
 */
public class NetCA {

    private static final String DEFAULT_LISTENER = "TRUE";

    private final Language lang = Language.getInstance();
    private final String oracleHome;
    private final UpgLogger logger;
    private final String tempDir;

    /**
     * @param oracleHome home whose assistant is used
     * @param logger     logger
     * @param tempDir    folder for the files the assistant is given
     */
    public NetCA(final String oracleHome, final UpgLogger logger, final String tempDir) {
        this.oracleHome = oracleHome;
        this.logger = logger;
        this.tempDir = tempDir;
    }

    /**
     * @return the assistant of the home
     */
    public Path getNetCAPath() {
        return Paths.get(oracleHome, "bin", Constants.IS_WINDOWS ? "netca.bat" : "netca");
    }

    /**
     * @return folder for the files the assistant is given
     */
    public String getTempDir() {
        return tempDir;
    }

    /**
     * Check that the home holds an assistant that can be run.
     *
     * @throws CommonException when the home or its assistant is missing
     */
    public void validateNetCAEnviroment() throws CommonException {
        if (oracleHome == null || oracleHome.trim().isEmpty() || !new File(oracleHome).isDirectory()) {
            throw new COM136(lang.txt("NOT_DIRECTORY", "target_home", String.valueOf(oracleHome)));
        }
        final Path netca = getNetCAPath();
        if (!Files.isRegularFile(netca) || !Files.isExecutable(netca)) {
            throw new COM136(lang.txt("NETCA_NOT_FOUND", netca.toString()));
        }
        logger.info(lang.entxt("NETCA_FOUND", netca.toString()));
    }

    /**
     * @param createListener value of the create_listener parameter
     * @return true when it asks for the default listener or names a readable response file
     */
    public boolean isValidConfigParameter(final String createListener) {
        if (createListener == null || createListener.trim().isEmpty()) {
            return false;
        }
        final String value = createListener.trim();
        if (value.equalsIgnoreCase(DEFAULT_LISTENER)) {
            return true;
        }
        final Path responseFile = Paths.get(value);
        final boolean valid = Files.isRegularFile(responseFile) && Files.isReadable(responseFile);
        if (!valid) {
            logger.info(lang.entxt("NETCA_INVALID_RESPONSE_FILE", value));
        }
        return valid;
    }
}
