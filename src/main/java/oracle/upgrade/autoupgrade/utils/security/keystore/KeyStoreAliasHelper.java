package oracle.upgrade.autoupgrade.utils.security.keystore;

/**
 * Aliases of the database secrets of the keystore: <code>GROUP.SID</code> for a database or the
 * root of a CDB, <code>GROUP.SID.PDB</code> for a PDB with its own keystore; names in upper case.
 */
public final class KeyStoreAliasHelper {

  private KeyStoreAliasHelper() {
  }

  /**
   * @param group the group
   * @param sid the database
   * @param pdb the PDB, or null for the database or the root
   * @return the alias
   */
  public static String getAlias(PasswordGroup group, String sid, String pdb) {
    final StringBuilder alias = new StringBuilder(group.name()).append('.').append(sid.toUpperCase());
    if (pdb != null && !pdb.isEmpty()) {
      alias.append('.').append(pdb.toUpperCase());
    }
    return alias.toString();
  }
}
