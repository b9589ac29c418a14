/*
 * No-op merge step: it drops the paths its setters get and reads or writes no file, so it never
 * fails or records an error.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.merge;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

/**
 * Merge used when a chain sets none: the target keeps its content
 */
public class HappyMerger implements Mergeable
{
    @Override
    public boolean continueExecution()
    {
        // Returning true lets the chain run its later steps.
        return true;
    }

    @Override
    public void setSource(Path path)
    {
    }

    @Override
    public void setTarget(Path path)
    {
    }

    @Override
    public void setReferencePath(Path path)
    {
    }

    @Override
    public Map<String, Exception> exceptions()
    {
        return Collections.emptyMap();
    }
}
