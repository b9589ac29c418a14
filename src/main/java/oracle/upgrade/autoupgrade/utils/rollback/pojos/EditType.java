package oracle.upgrade.autoupgrade.utils.rollback.pojos;

/**
 * Kind of line edit made to a file: by a post-upgrade step, or by the undo of one
 * (where the change vector maps each line now in the file to the line to put back).
 */
public enum EditType {
  /** Lines are added (the undo adds the change vector's keys back). */
  ADD,
  /** Lines are replaced (the undo replaces each key line with its value). */
  REPLACE,
  /** Lines are removed (the undo removes the key lines). */
  REMOVE
}
