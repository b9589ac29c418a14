/*
 * Produces the Error record (code, cause, action) for ErrorManagement in one of two ways. Given a
 * CommonException, it copies the error, custom cause and action name directly and never reads the
 * properties file. Given an extracted code string, it loads the bundled errors properties and
 * finds the entry whose value equals that string. The key prefix before the first dot then selects
 * the ERROR and ACTION entries from the file and the CAUSE text through Language. A read failure
 * or no match sets the key to "N/A", and the record falls back to UPG1601's details.
 */
package oracle.upgrade.commons.errors;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import oracle.commons.utils.errors.Action;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.io.ResourceFinder;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Error;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1601;

/**
 * Assists {@link ErrorManagement} in interpreting a given {@link CommonException}
 * or generate a default error.
 */
class ErrorParser {

    private final Language lang = Language.getInstance();
    private final Properties errorProps = new Properties();
    private static final String errorPropertyFile = "autoupgrade/error_mgtm/errors_en.properties";
    private final String errorMsg;
    /**
     * Fallback for every "N/A" key, covering both an unreadable file and an unmatched code.
     */
    private final AutoUpgException ioExceptionErr = new UPG1601();
    private final Error errorPojo;
    private final String key;

    /**
     * @param errorMsg message extract from {@link ErrorManagement}
     * @param logger   logger
     */
    ErrorParser(String errorMsg, UpgLogger logger) {
        this.errorMsg = errorMsg;
        // getErrorKey must run first: initErrorPojo reads key and relies on errorProps having been
        // loaded by getKey.
        key = getErrorKey(logger);
        errorPojo = initErrorPojo();
    }

    /**
     * Builds the {@link Error} directly from the given exception.
     *
     * @param e exception
     */
    ErrorParser(CommonException e) {
        errorMsg = e.getMessage();
        // key stays null on this path, which never calls initErrorPojo.
        key = null;
        errorPojo = new Error(e.getError(), e.getCustomCause(false), e.getAction().name());
    }

    /**
     * Get the {@link #key} as part of the {@link #errorMsg}
     */
    private String getErrorKey(UpgLogger logger) {
        logger.info("START");
        var resourceFinder = new ResourceFinder(errorPropertyFile);
        try (var inputStream = resourceFinder.getResourceAsStream()) {
            return getKey(inputStream);
        } catch (Exception e) {
            // Any failure, such as a missing resource or a bad load, is logged as a warning and
            // mapped to "N/A", so the constructor does not throw for it.
            logger.warn(lang.entxt("EXCEPTION_ERROR"), e);
            return "N/A";
        } finally {
            logger.info("END");
        }
    }

    /**
     * Loads {@link #errorProps} and looks for the entry whose value equals {@link #errorMsg}.
     *
     * @param inputStream file with all custom messages
     * @return the part of the matching key before the first dot, or "N/A"
     * @throws IOException exception while reading properties file
     */
    private String getKey(InputStream inputStream) throws IOException {
        errorProps.load(inputStream);
        // Properties is a Hashtable, so if several entries share the value the key chosen is
        // unspecified. Example: an entry X.ERROR=UPG-100 with errorMsg "UPG-100" gives key "X".
        for (var entry : errorProps.entrySet()) {
            if (entry.getValue().equals(errorMsg)) {
                return ((String) entry.getKey()).split("\\.")[0];
            }
        }
        return "N/A";
    }

    Error getErrorPojo() {
        return errorPojo;
    }

    /**
     * Initialise the {@link ErrorParser#errorPojo} from the ERROR, CAUSE and ACTION
     * entries of the key, or from the default error when no key was found.
     *
     * @return {@link Error}
     */
    private Error initErrorPojo() {

        if (key.equals("N/A")) {
            return new Error(
                    ioExceptionErr.getError(),
                    ioExceptionErr.getAUCause(false),
                    ioExceptionErr.getAction().name());
        }
        var errorErr = errorProps.getProperty(key + ".ERROR");
        // The cause comes from Language, unlike the ERROR and ACTION entries, which are read from
        // errorProps.
        var errorCse = lang.txt(key + ".CAUSE");
        var errorActn = errorProps.getProperty(key + ".ACTION");

        // Missing ERROR or CAUSE entries become "N/A"; a missing ACTION defaults to ABORT.
        return new Error(
                errorErr != null ? errorErr : "N/A",
                errorCse != null ? errorCse : "N/A",
                errorActn != null ? errorActn : Action.ABORT.name());
    }

    @Override
    public String toString() {
        return "ErrorParser{" +
                "errorMsg='" + errorMsg + '\'' +
                ", errorPojo=" + errorPojo +
                ", key='" + key + '\'' +
                '}';
    }
}
