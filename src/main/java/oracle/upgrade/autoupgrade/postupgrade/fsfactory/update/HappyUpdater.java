package oracle.upgrade.autoupgrade.postupgrade.fsfactory.update;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import oracle.upgrade.autoupgrade.postupgrade.fsfactory.editable.Editable;

/**
 * Content update used when a chain sets none: the file is left as it is. It is also an
 * {@link Editable} so that an edit chain without an editor leaves the file unchanged.
 */
public class HappyUpdater implements Editable
{
    @Override
    public void setFileToUpdate(Path fileToUpdate)
    {
    }

    @Override
    public void setReferencePath(Path path)
    {
    }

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
}
