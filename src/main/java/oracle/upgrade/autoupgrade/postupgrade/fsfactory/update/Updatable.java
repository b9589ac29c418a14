package oracle.upgrade.autoupgrade.postupgrade.fsfactory.update;

import java.nio.file.Path;
import java.util.Map;

/**
 * Changes the content of a file in place
 */
public interface Updatable
{
    /**
     * @param fileToUpdate the file whose content is changed
     */
    void setFileToUpdate(Path fileToUpdate);

    /**
     * Run the update
     *
     * @return true if the next steps of the chain can run
     */
    boolean continueExecution();

    /**
     * @return the errors found, keyed by file
     */
    Map<String, Exception> exceptions();
}
