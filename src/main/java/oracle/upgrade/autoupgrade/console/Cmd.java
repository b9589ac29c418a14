/*
 * Base type for console commands: run() always delegates to execute(), so a Cmd can be handed to a
 * Thread or executor unchanged. The defaults describe a command that needs no confirmation, asks
 * "?", answers "N" to an empty reply, accepts "Y" and is not detached. Subclasses override only
 * what differs.
 */
package oracle.upgrade.autoupgrade.console;

public abstract class Cmd implements Runnable {

    /**
     * To perform a command controlled by a command registry,
     * this method have to return true and question and
     * defaultValue should have some values.
     *
     * @return true if its is batch support
     */
    public boolean requireConfirmation() {
        return false;
    }

    /**
     * Text to be shown in batch mode controlled by the
     * command registry
     *
     * @return the question text
     */
    public String question() {
        return "?";
    }

    /**
     * Return the negative value by default.
     *
     * @return default value if the user only press enter.
     */
    public String defaultValue() {
        // The default answer follows negativeValue, so overriding negativeValue also changes what
        // a bare Enter means.
        return negativeValue();
    }

    /**
     * Return N only.
     *
     * @return negative value
     */
    public String negativeValue() {
        return "N";
    }

    /**
     * Return Y only.
     *
     * @return affirmative value
     */
    public String affirmativeValue() {
        return "Y";
    }

    /**
     * Execute the command.
     *
     * @see java.lang.Runnable
     */
    public abstract void execute();

    /**
     * To execute commands detach
     *
     * @return true if must be detach
     */
    public boolean detach() {
        return false;
    }

    public void synchronous() {

    }

    /**
     * Declared final so that running a Cmd always means calling execute on the calling thread,
     * with no subclass wrapping.
     */
    @Override
    public final void run() {
        execute();
    }
}
