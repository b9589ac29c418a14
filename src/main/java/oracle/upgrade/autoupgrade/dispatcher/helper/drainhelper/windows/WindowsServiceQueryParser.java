/*
 * Interprets the captured output and exit code of a Windows sc query or sc queryex run. The
 * constructor only stores both values, and each getter re-scans the stored text with regular
 * expressions on every call, so no parsed state is kept. getServiceState and getServicePid both go
 * through getScOutputValue. It first looks for a line of the form 'KEY : value' by name and,
 * failing that, takes the value of the Nth line that contains a colon.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.context.Constants;
import oracle.commonx.processes.ExecuteProcess;

/**
 * The representation of a Windows 'sc query[ex]' execution: the (conventional) output, plus the
 * error code.
 *
 */
public class WindowsServiceQueryParser {
    /**
     * Error code for 'specified service does not exist as an installed service'.
     */
    static final int NO_SERVICE_ERROR_CODE = 1060;

    /** the raw output from the SC query execution. */
    private final String procOutput;

    /** the error code from the SC query execution. */
    private final int errorCode;


    /**
     * @param processResult the 'ProcessResult' object that resulted from an sc query[ex].
     */
    WindowsServiceQueryParser(final ExecuteProcess.ProcessResult processResult) {
        // Passes the output and error code of the process result to the public constructor; the
        // result object itself is not kept.
        this(processResult.getRawOutput(), processResult.getErrorCode());
    }

    /**
     * Constructs anew.
     * @param procOutput - the raw output from the process execution.
     * @param errorCode - the consequent error code.
     */
    public WindowsServiceQueryParser(final String procOutput, final int errorCode) {
        this.procOutput = procOutput;
        this.errorCode = errorCode;
    }

    /**
     * Parses the state of the windows service from the "sc query" output.
     *
     * @return the service state, if unable to ascertain the state, {@link ServiceState#UNKNOWN} is returned.
     */
    public ServiceState getServiceState() {
        /*
         * This could just be as simple as looking for RUNNING/STOPPED, but UNKNOWN has
         * a place in the enumeration. So the complexity is introduced here.
         */
        ServiceState svcState;
        // An exit code equal to NO_SERVICE_ERROR_CODE decides NON_EXISTENT on its own, without
        // looking at the output.
        if (this.errorCode == NO_SERVICE_ERROR_CODE) { // no service present
            svcState = ServiceState.NON_EXISTENT;
        } else {
            // 3 is the fallback position: if no line starts with STATE, the value after the colon
            // on the third line that has a colon is used instead.
            Optional<String> stateValueO = getScOutputValue("STATE", 3);
            if (!stateValueO.isPresent()) {
                final String patternStr = String.format("OpenService FAILED %s", NO_SERVICE_ERROR_CODE);
                final Pattern noServicePattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
                // With no state value at all, the text is searched for the service-missing message
                // with the same code, e.g. 'OpenService FAILED 1060', so a missing service is
                // still found when the exit code differs; any other output gives UNKNOWN.
                return noServicePattern.matcher(this.procOutput).find() ? ServiceState.NON_EXISTENT : ServiceState.UNKNOWN;
            } else {
                // look for the state...
                final Pattern statePattern = Pattern.compile("^\\d+\\s*(RUNNING|STOPPED)\\s*$", Pattern.CASE_INSENSITIVE);
                Matcher stateMatcher = statePattern.matcher(stateValueO.get());
                // The value must be a number followed only by RUNNING or STOPPED: '4  RUNNING'
                // gives RUNNING, while '2  START_PENDING' or any other state word gives UNKNOWN.
                svcState = stateMatcher.find() ? ServiceState.valueOf(stateMatcher.group(1).toUpperCase()) : ServiceState.UNKNOWN;
            }
        }
        return svcState;
    }

    /**
     * Parses the process id of the windows service from the "sc queryex" output.
     *
     * @return the service PID if present, else empty.
     */
    public Optional<Long> getServicePid() {
        // Any non-zero exit code, including NO_SERVICE_ERROR_CODE, yields empty without the output
        // being parsed.
        if (0 != this.errorCode) {
            return Optional.empty(); // bail out
        }

        Optional<String> pidValueO = getScOutputValue("PID", 8);
        // The trimmed value is parsed as a Long, so 'PID : 1234' gives 1234; a non-numeric value
        // makes Long.valueOf throw NumberFormatException rather than yield empty.
        return pidValueO.map(Long::valueOf);
    }

    /**
     * Extracts the value for a given key-value pair from the SC command output.
     *
     * @param name the name of the property to target.
     * @param position the 'key position' where the value <u>might</u> be present.
     * @return the value for an entry as shown: 'key: value'.
     */
    private Optional<String> getScOutputValue(final String name, final int position) {
        // ex:  STATE              : 4 RUNNING
        final String patternText = String.format("^\\s*%s\\s*:\\s*(.*)$", name);
        // MULTILINE makes ^ and $ anchor on each line of the output, so the key must open a line,
        // after optional spaces.
        final Pattern statePattern = Pattern.compile(patternText, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        Matcher stateMatcher = statePattern.matcher(this.procOutput);
        if (stateMatcher.find()) {
            return Optional.of(stateMatcher.group(1).trim());
        } else { // for i18n - value is always located in a column > the ':'
            // newline + key + ':' + value...
            final Pattern colonPattern = Pattern.compile("^.*?:\\s*(.*)$", Pattern.MULTILINE);
            // Each find moves to the next line that has a colon, and the loop returns the value
            // from the position-th such line; if there are fewer such lines the result is empty.
            Matcher colonMatcher = colonPattern.matcher(Constants.NEW_LINE + this.procOutput);
            for (int i = 1; i <= position; ++i) {
                boolean matchFound = colonMatcher.find();
                if (!matchFound) {
                    return Optional.empty();
                } else if (i == position) {
                    return Optional.of(colonMatcher.group(1).trim());
                }
            }
        }

        return Optional.empty();
    }
}
