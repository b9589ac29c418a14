package oracle.upgrade.autoupgrade.postupgrade.fsfactory.editable;

import java.nio.file.Path;

import oracle.upgrade.autoupgrade.postupgrade.fsfactory.update.Updatable;

/**
 * Content update that also needs the original file as reference
 */
public interface Editable extends Updatable
{
    /**
     * @param path the original file the edited copy replaces
     */
    void setReferencePath(Path path);
}
