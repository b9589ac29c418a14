package oracle.upgrade.autoupgrade.console.gears;

import java.util.Optional;
import java.util.regex.Pattern;

/**
 * The commands the console understands. Each command carries the regular expression that a typed
 * (or queued) line must match. The internal commands START and FATAL_EXIT are queued by the
 * utility itself, so their expression is the literal text that is put in the command queue.
 */
public enum ConsoleCommand {
    START("start_jobs"),
    FATAL_EXIT("fatal_exit_now"),
    EXIT("exit"),
    HELP("help"),
    LSJ("lsj( .*)?"),
    LSR("lsr"),
    LSA("lsa"),
    TASKS("tasks"),
    CLEAR("clear"),
    HWINFO("hwinfo"),
    META("meta"),
    LOGS("logs"),
    SHOW_HISTORY("hist"),
    STATUS("status( .*)?"),
    STOP("abort -job (\\d+)"),
    RESTORE("restore -job (\\d+)"),
    RESUME("resume -job (\\d+)( -ignore_errors=((ORA-\\d+)(,ORA-\\d+)*))?( -phase (\\S+))?"),
    PROCEED("proceed -job (\\d+)( -newStartTime (.+))?"),
    FXLIST("fxlist( .*)?");

    private final String regex;
    private final Pattern pattern;

    ConsoleCommand(String regex) {
        this.regex = regex;
        this.pattern = Pattern.compile("^" + regex + "$", Pattern.CASE_INSENSITIVE);
    }

    /**
     * @return the expression a line must match to be this command
     */
    public String getRegex() {
        return regex;
    }

    /**
     * @return the compiled expression, anchored to the whole line and ignoring case
     */
    public Pattern getPattern() {
        return pattern;
    }

    /**
     * Finds the command a line asks for.
     *
     * @param line the line, already trimmed
     * @return the command whose expression matches the whole line, if any
     */
    public static Optional<ConsoleCommand> find(String line) {
        for (ConsoleCommand command : values()) {
            if (command.pattern.matcher(line).matches()) {
                return Optional.of(command);
            }
        }
        return Optional.empty();
    }
}
