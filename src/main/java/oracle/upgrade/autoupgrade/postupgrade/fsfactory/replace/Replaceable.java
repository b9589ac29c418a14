package oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace;

import java.nio.file.Path;
import java.util.Map;

/**
 * Last step of a file system chain: puts the prepared file in place of the target
 */
public interface Replaceable
{
    /**
     * Run the replacement
     *
     * @return true if the file was replaced
     */
    boolean continueExecution();

    /**
     * @param source the prepared file
     */
    void setSource(Path source);

    /**
     * @param target the file to replace
     */
    void setTarget(Path target);

    /**
     * @return the errors found, keyed by file
     */
    Map<String, Exception> exceptions();
}
