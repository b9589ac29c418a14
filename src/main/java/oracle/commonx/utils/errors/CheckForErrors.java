package oracle.commonx.utils.errors;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.errors.ErrConstants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * Looks for the errors the database tools report ({@link ErrConstants#SQL_ERRORS}) in the output of a SQL*Plus
 * session or in a log file, leaving out the errors that are always harmless ({@link ErrConstants#IGNORE_ERRORS})
 * and the error codes the configuration asks to ignore. The errors found are logged, and given to the job as error
 * details when a job is given.
 */
public class CheckForErrors {

    private static final Pattern ERROR_CODE = Pattern.compile("\\b([A-Z0-9]{2,4}-\\d{4,5})\\b");

    private final Language lang = Language.getInstance();
    private final String oracleHome;
    private final String oracleSid;
    private final UpgLogger logger;
    private final Set<String> ignoredErrors;
    private final CommonJob<?, ?, ?> job;

    /**
     * @param oracleHome    home whose tools produced the output
     * @param oracleSid     SID of the database
     * @param logger        logger
     * @param ignoreErrors  error codes to ignore (e.g. ORA-00001); "N/A" entries are left out
     */
    public CheckForErrors(String oracleHome, String oracleSid, UpgLogger logger, List<String> ignoreErrors) {
        this(oracleHome, oracleSid, logger, ignoreErrors, null);
    }

    /**
     * @param oracleHome    home whose tools produced the output
     * @param oracleSid     SID of the database
     * @param logger        logger
     * @param ignoreErrors  error codes to ignore (e.g. ORA-00001); "N/A" entries are left out
     * @param job           job whose error details take the errors found, may be null
     */
    public CheckForErrors(String oracleHome, String oracleSid, UpgLogger logger, List<String> ignoreErrors,
                          CommonJob<?, ?, ?> job) {
        this.oracleHome = oracleHome;
        this.oracleSid = oracleSid;
        this.logger = logger;
        this.ignoredErrors = (ignoreErrors == null ? Collections.<String>emptyList() : ignoreErrors).stream()
                .filter(s -> s != null && !s.trim().isEmpty() && !s.trim().equalsIgnoreCase("N/A"))
                .map(s -> s.trim().toUpperCase(Locale.ENGLISH))
                .collect(Collectors.toSet());
        this.job = job;
    }

    /**
     * @param buffer output of a SQL*Plus session of the database
     * @return status 1 with the error lines if errors were found, else 0
     */
    public CheckForErrorsStatus checkBuf(String buffer) {
        return checkBuf(null, buffer);
    }

    /**
     * @param containerName container the output comes from, null for the whole database
     * @param buffer        output of a SQL*Plus session
     * @return status 1 with the error lines if errors were found, else 0
     */
    public CheckForErrorsStatus checkBuf(String containerName, String buffer) {
        if (buffer == null) {
            return new CheckForErrorsStatus(0);
        }
        return check(containerName, buffer.split("\\R"), lang.entxt("NONE"));
    }

    /**
     * @param containerName container the log belongs to, null for the whole database
     * @param fileName      log file to read
     * @return status 1 with the error lines if errors were found or the file can't be read, else 0
     */
    public CheckForErrorsStatus checkFile(String containerName, String fileName) {
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(fileName), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            logger.error(lang.entxt("CFE_FILE_NOT_READ", fileName, oracleSid), e);
            return new CheckForErrorsStatus(1, lang.entxt("CFE_FILE_NOT_READ", fileName, oracleSid));
        }
        return check(containerName, lines.toArray(new String[0]), fileName);
    }

    private CheckForErrorsStatus check(String containerName, String[] lines, String source) {
        final String container = containerName != null ? containerName : oracleSid;
        final List<String> errors = new ArrayList<>();
        final Pattern sqlErrors = ErrConstants.SQL_ERRORS.getRegex();
        final Pattern harmlessErrors = ErrConstants.IGNORE_ERRORS.getRegex();
        for (String line : lines) {
            if (!sqlErrors.matcher(line).find() || harmlessErrors.matcher(line).find()) {
                continue;
            }
            Matcher codeMatcher = ERROR_CODE.matcher(line.toUpperCase(Locale.ENGLISH));
            String code = codeMatcher.find() ? codeMatcher.group(1) : "";
            if (ignoredErrors.contains(code)) {
                logger.info(lang.entxt("CFE_ERROR_IGNORED", line.trim(), container, source));
                continue;
            }
            logger.error(lang.entxt("CFE_ERROR_FOUND", line.trim(), container, source, oracleHome));
            errors.add(line.trim());
        }
        if (errors.isEmpty()) {
            return new CheckForErrorsStatus(0);
        }
        String reason = String.join(Constants.NEW_LINE, errors);
        if (job != null) {
            job.setErrorDetails(reason);
        }
        return new CheckForErrorsStatus(1, reason);
    }
}
