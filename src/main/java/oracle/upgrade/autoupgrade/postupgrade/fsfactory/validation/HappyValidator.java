package oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

/**
 * Validator used when a chain sets none: it accepts everything and knows no paths,
 * so the steps that follow get the paths they were given.
 */
public class HappyValidator implements FsVerifiable
{
    @Override
    public boolean continueExecution()
    {
        return true;
    }

    @Override
    public Map<String, Exception> exceptions()
    {
        return Collections.emptyMap();
    }

    @Override
    public Path getSourcePath()
    {
        return null;
    }

    @Override
    public Path getTargetPath()
    {
        return null;
    }
}
