package oracle.upgrade.autoupgrade.utils.rollback.pojos;

import java.util.Map;

import oracle.commonx.utils.rollback.pojos.Undoable;

/**
 * Editable class describes create, change and remove of the line.
 */
public interface Editable extends Undoable
{
  /**
   * Change vector to restore after modification.
   * @return a map with values to change.
   */
  Map<String, String> changeVector();

  /**
   * Type of modification.
   * @return EditType of this editable.
   */
  EditType type();
}
