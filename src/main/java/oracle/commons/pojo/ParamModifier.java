/*
 * Provides pfile settings, global and local, for parameters to delete or add during and after
 * upgrade, plus a switch for removing underscore parameters.
 */
package oracle.commons.pojo;

public interface ParamModifier {

  String getGlobalDelDuringUpgradePFile();

  String getGlobalAddDuringUpgradePFile();

  String getGlobalDelAfterUpgradePFile();

  String getGlobalAddAfterUpgradePFile();

  String getLocalDelDuringUpgradePFile();

  String getLocalAddDuringUpgradePFile();

  String getLocalDelAfterUpgradePFile();

  String getLocalAddAfterUpgradePFile();

  boolean isRemoveUnderscoreParameters();
}
