/*
 * useOrdering returns true for every mode except NOORDER.
 */
package oracle.upgrade.commons.dbinspector.tools;

public enum RootOrder {

  NOORDER,
  ROOTORDER,
  APP,
  ROOTLAST;

  public boolean useOrdering() {
    return (this != NOORDER);
  }
}
