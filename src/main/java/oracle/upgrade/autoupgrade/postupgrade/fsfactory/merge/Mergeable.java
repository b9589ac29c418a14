package oracle.upgrade.autoupgrade.postupgrade.fsfactory.merge;

import java.nio.file.Path;
import java.util.Map;

/**
 * Merges the content of a source file into a target file
 */
public interface Mergeable
{
    /**
     * Run the merge
     *
     * @return true if the next steps of the chain can run
     */
    boolean continueExecution();

    /**
     * @param path the file whose entries are merged
     */
    void setSource(Path path);

    /**
     * @param path the file that receives the entries
     */
    void setTarget(Path path);

    /**
     * @param path the original target file, as reference
     */
    void setReferencePath(Path path);

    /**
     * @return the errors found, keyed by file
     */
    Map<String, Exception> exceptions();
}
