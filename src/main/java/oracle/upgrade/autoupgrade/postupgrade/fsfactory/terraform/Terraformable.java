package oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform;

import java.nio.file.Path;
import java.util.Map;

/**
 * Prepares the ground for a file change: places safe working copies of the source and
 * target so the original target is only replaced at the end of the chain.
 */
public interface Terraformable
{
    /**
     * Run the preparation
     *
     * @return true if the next steps of the chain can run
     */
    boolean continueExecution();

    /**
     * @param path the source file
     */
    void setSourcePath(Path path);

    /**
     * @param path the target file
     */
    void setTargetPath(Path path);

    /**
     * @return the working copy of the source
     */
    Path getSafeSourcePath();

    /**
     * @return the working copy of the target, the one being modified
     */
    Path getSafeTargetPath();

    /**
     * @return the target file that is replaced at the end
     */
    Path getOriginalTargetPath();

    /**
     * @return the errors found, keyed by file
     */
    Map<String, Exception> exceptions();
}
