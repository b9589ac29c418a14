package oracle.upgrade.autoupgrade.postupgrade.fsfactory;

/**
 * A file system orchestrator: runs the chain of validation, preparation, content changes and
 * replacement for one file. Failures are recorded in the exception map handed to the builder.
 */
public interface Orchestrable
{
    /**
     * Process the file through every step of the chain, stopping at the first step that fails
     */
    void processFile();
}
