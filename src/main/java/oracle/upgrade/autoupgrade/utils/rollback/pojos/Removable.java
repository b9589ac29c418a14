package oracle.upgrade.autoupgrade.utils.rollback.pojos;

import oracle.commonx.utils.rollback.pojos.Undoable;

/**
 * Removable class describes creation and suppressing element. 
 */
public interface Removable extends Undoable
{
}
