/*
 * Immutable, serializable triple of a DBStatus, a DBOpenMode and a DBLoginStatus. All three are
 * set once in the constructor and read through getters, and nulls are stored as passed.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;

public class PDBStateInfo implements Serializable {

  private static final long serialVersionUID = -2127340562295740658L;

  private final DBStatus dbStatus;
  private final DBOpenMode openMode;
  private final DBLoginStatus loginStatus;

  public PDBStateInfo(DBStatus dbStatus, DBOpenMode openMode, DBLoginStatus loginStatus) {

    this.dbStatus = dbStatus;
    this.openMode = openMode;
    this.loginStatus = loginStatus;
  }

  public DBStatus getDbStatus() {
    return dbStatus;
  }

  public DBOpenMode getOpenMode() {
    return openMode;
  }

  public DBLoginStatus getLoginStatus() {
    return loginStatus;
  }

}
