package oracle.upgrade.commons.io;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * Reads the output of SQL run outside the SQL client, line by line (see {@link #process(String)}),
 * and keeps the errors it reports (ORA-, SP2-, PLS- lines), so that the caller can raise them once
 * the run is over with {@link #throwFoundException()}.
 */
public class SQLExceptionProcessor {

    private static final Pattern ERROR_PATTERN =
            Pattern.compile("^\\s*\\.?((ORA|SP2|PLS)-(\\d{4,5})):?.*$", Pattern.CASE_INSENSITIVE);

    private final CommonConfig config;
    private final UpgLogger logger;
    private final String sqlText;
    private final String conName;
    private final List<String> errorLines = new ArrayList<>();
    private String errorPrefix = null;
    private int errorNumber = 0;
    private final Language lang = Language.getInstance();

    /**
     * @param config  configuration of the job
     * @param logger  logger of the job
     * @param sqlText SQL whose output is processed
     * @param conName container the SQL runs in, null for the default one
     */
    public SQLExceptionProcessor(CommonConfig config, UpgLogger logger, String sqlText, String conName) {
        this.config = config;
        this.logger = logger;
        this.sqlText = sqlText;
        this.conName = conName;
    }

    /**
     * Look at one line of output.
     *
     * @param line a line written by the SQL run
     */
    public synchronized void process(String line) {
        if (line == null) {
            return;
        }
        Matcher matcher = ERROR_PATTERN.matcher(line);
        if (matcher.matches()) {
            if (errorPrefix == null) {
                errorPrefix = matcher.group(2).toUpperCase();
                errorNumber = Integer.parseInt(matcher.group(3));
            }
            errorLines.add(line.trim());
        }
    }

    /**
     * @return true if the output reported an error
     */
    public synchronized boolean hasErrors() {
        return !errorLines.isEmpty();
    }

    /**
     * Raise the errors the output reported, if any.
     *
     * @throws SQLException the first error as its code, all error lines as its message
     */
    public synchronized void throwFoundException() throws SQLException {
        if (errorLines.isEmpty()) {
            return;
        }
        final String container = conName != null ? conName : config.getSid();
        logger.info(lang.entxt("LOG_TWO_VALUES", container, sqlText));
        final String message = String.join(Constants.NEW_LINE, errorLines);
        logger.error(message);
        throw new SQLException(message, errorPrefix, errorNumber);
    }
}
