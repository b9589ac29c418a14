package oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation;

import java.nio.file.Path;
import java.util.Map;

/**
 * First step of a file system chain: checks that the file can be handled and tells
 * where it comes from and where it goes.
 */
public interface FsVerifiable
{
    /**
     * Run the validation
     *
     * @return true if the next steps of the chain can run
     */
    boolean continueExecution();

    /**
     * @return the errors found, keyed by file
     */
    Map<String, Exception> exceptions();

    /**
     * @return the validated source file
     */
    Path getSourcePath();

    /**
     * @return the validated target file
     */
    Path getTargetPath();
}
