package oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

/**
 * Preparation used when a chain sets none: no working copies are made, the source and
 * target are used as they are.
 */
public class HappyTerraform implements Terraformable
{
    private Path source;
    private Path target;

    @Override
    public boolean continueExecution()
    {
        return true;
    }

    @Override
    public void setSourcePath(Path path)
    {
        this.source = path;
    }

    @Override
    public void setTargetPath(Path path)
    {
        this.target = path;
    }

    @Override
    public Path getSafeSourcePath()
    {
        return source;
    }

    @Override
    public Path getSafeTargetPath()
    {
        return target;
    }

    @Override
    public Path getOriginalTargetPath()
    {
        return target;
    }

    @Override
    public Map<String, Exception> exceptions()
    {
        return Collections.emptyMap();
    }
}
