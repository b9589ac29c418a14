package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.util.Arrays;
import java.util.List;

import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Aliases of the database secrets of the keystore: <code>GROUP.SID</code> for a database or the
 * root of a CDB, <code>GROUP.SID.PDB</code> for a PDB with its own keystore; names in upper case.
 * An instance gives the aliases of one job's container, in the database a step runs on.
 */
public final class KeyStoreAliasHelper {

  private final UpgradeConfig uc;
  private final String pdb;

  /**
   * @param uc  configuration of the job
   * @param pdb the PDB with its own keystore, or null for the database or the root
   */
  KeyStoreAliasHelper(UpgradeConfig uc, String pdb) {
    this.uc = uc;
    this.pdb = pdb;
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

  /**
   * @param group    the group
   * @param selectDB the database the secret is used in: the source database (or its PDB), or the
   *                 root of the target CDB
   * @return the alias
   */
  public String getAlias(PasswordGroup group, ExecutionEnv.SelectDB selectDB) {
    if (selectDB == ExecutionEnv.SelectDB.TARGET_CDB) {
      return getAlias(group, uc.getTargetCdb(), null);
    }
    return getAlias(group, uc.getSid(), pdb);
  }

  /**
   * @param selectDB the database the statement runs in
   * @return the replacements of a statement using the generated secret (<code>&amp;secret</code>)
   *     then the TDE keystore password (<code>&amp;pw</code>) of that database
   */
  public List<SqlplusReplacement> secretThenDb(ExecutionEnv.SelectDB selectDB) {
    return Arrays.asList(
        SqlplusReplacement.keystoreReplacement("&secret", getAlias(PasswordGroup.SECRET, selectDB)),
        SqlplusReplacement.keystoreReplacement("&pw", getAlias(PasswordGroup.TDE, selectDB)));
  }
}
