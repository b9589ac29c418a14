/*
 * Undoable change delimited by a start mark and an end mark.
 */
package oracle.upgrade.autoupgrade.utils.rollback.pojos;

import oracle.commonx.utils.rollback.pojos.Undoable;

public interface UnMergable extends Undoable
{
  String startMark();

  String endMark();
}
