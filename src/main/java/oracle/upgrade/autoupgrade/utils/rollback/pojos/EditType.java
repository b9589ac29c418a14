package oracle.upgrade.autoupgrade.utils.rollback.pojos;

/**
 * Change made to the lines of a file, to be undone on restore.
 */
public enum EditType {
  /** Lines were added. */
  ADD,
  /** Lines were replaced. */
  REPLACE,
  /** Lines were removed. */
  REMOVE
}
