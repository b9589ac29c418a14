/*
 * No-op replacement step: its setters store nothing and no file is touched, so the prepared copy
 * stays where it is.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

/**
 * Replacement used when a chain sets none: nothing is moved
 */
public class HappyReplacer implements Replaceable
{
    @Override
    public boolean continueExecution()
    {
        // Reports success even though nothing was replaced.
        return true;
    }

    @Override
    public void setSource(Path source)
    {
    }

    @Override
    public void setTarget(Path target)
    {
    }

    @Override
    public Map<String, Exception> exceptions()
    {
        return Collections.emptyMap();
    }
}
