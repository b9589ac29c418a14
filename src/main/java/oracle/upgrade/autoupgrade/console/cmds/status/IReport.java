package oracle.upgrade.autoupgrade.console.cmds.status;

/**
 * A report that a console command prints: each implementation assembles its text from the
 * running jobs when asked.
 */
public interface IReport {

    /**
     * Builds the report text.
     *
     * @return the text to show in the console
     */
    String report();
}
