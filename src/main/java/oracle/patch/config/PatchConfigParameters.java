/*
 * Declares the patching utility's configuration parameters, each a key paired with a default
 * value, on top of the shared ones it inherits. The static block then binds every parameter to a
 * ValidationSupplier. Each supplier is given a function that takes a PatchConfigBuilder b and
 * returns the builder method that will receive the checked value. The bindings are gathered in
 * insertion order and published as a read-only map. Many keys in that map, such as sid, patch or
 * startTime, are fields inherited from CommonConfigParameters rather than declared here.
 */
package oracle.patch.config;

import static oracle.commonx.utils.pojos.ConfigParameter.newOptionalLocalParameter;
import static oracle.commonx.utils.pojos.ConfigParameter.newOptionalOverridableParameter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.commons.config.CommonConfigParameters;
import oracle.commonx.utils.pojos.ConfigParameter;
import oracle.patch.config.platform.AruPlatformDetails;
import oracle.patch.config.validators.DirectoryValidator;
import oracle.patch.config.validators.EnumValidation;
import oracle.patch.config.validators.GroupValidation;
import oracle.patch.config.validators.LimitedEditionValidation;
import oracle.patch.config.validators.NumberValidation;
import oracle.patch.config.validators.ParseUserAction;
import oracle.patch.config.validators.PatternValidation;
import oracle.patch.config.validators.PlatformValidation;
import oracle.patch.config.validators.StartTimeValidation;
import oracle.patch.config.validators.TextValidation;
import oracle.patch.config.validators.YesOrNo;
import oracle.patch.pojo.DbAvailability;
import oracle.patch.pojo.GoldImage;
import oracle.patch.pojo.IgnoreOpatchConflict;
import oracle.patch.pojo.PatchMethod;
import oracle.upgrade.autoupgrade.utils.pojos.RacRollingOptions;
import oracle.upgrade.commons.dbinspector.checks.dictionary_stats;
import oracle.upgrade.commons.dbinspector.checks.post_dictionary;
import oracle.upgrade.commons.dbinspector.checks.post_recompile;
import oracle.upgrade.commons.dbinspector.checks.pre_fixed_objects;

/**
 * The parameters of the patch utility's configuration file: the ones shared with the upgrade
 * utility ({@link CommonConfigParameters}) and the patching ones.
 *
 * {@link #validationMap} tells for each parameter how its value is validated and which method of
 * {@link PatchConfigBuilder} receives it. The parameters are validated in the order of the map,
 * so a value that depends on another one (e.g. the default TNS admin directory depends on the
 * source home) comes after it.
 */
public class PatchConfigParameters extends CommonConfigParameters {

  /**
   * The private constructor keeps the class from being instantiated, since it only holds static
   * constants and the map built in the static block.
   */
  private PatchConfigParameters() { }

  /* Where the patches are found, or downloaded to */
  public static final ConfigParameter folder = newOptionalOverridableParameter("folder", "N/A");
  /**
   * This default is computed once, when the class is initialised, by calling
   * AruPlatformDetails.getDefaultConfigAlias(). It is not a literal like the other defaults.
   */
  public static final ConfigParameter platform = newOptionalOverridableParameter("platform", AruPlatformDetails.getDefaultConfigAlias());

  /* How the database is patched */
  public static final ConfigParameter method = newOptionalLocalParameter("method", PatchMethod.OUTOFPLACE.name());
  /**
   * Enum-backed defaults are written as the constant's name(), for example "OFFLINE". That is the
   * same enum class the matching EnumValidation entry below is given, so the default is spelled as
   * one of that enum's constant names.
   */
  public static final ConfigParameter dbAvailability = newOptionalLocalParameter("db_availability", DbAvailability.OFFLINE.name());
  public static final ConfigParameter goldImage = newOptionalLocalParameter("gold_image", GoldImage.NO.name());
  public static final ConfigParameter targetVersion = newOptionalLocalParameter("target_version", "N/A");
  public static final ConfigParameter targetBase = newOptionalLocalParameter("target_base", "N/A");
  /**
   * The default "NO" is a literal string, and the parameter is later checked by YesOrNo.
   */
  public static final ConfigParameter dropGRPAfterPatching = newOptionalLocalParameter("drop_grp_after_patching", "NO");
  public static final ConfigParameter oraLpEnable = newOptionalLocalParameter("ora_lp_enable", "N/A");

  /* How the target home is installed */
  public static final ConfigParameter ruApply = newOptionalLocalParameter("ru_apply", "NO");
  public static final ConfigParameter targetHomeName = newOptionalLocalParameter("target_home_name", "N/A");
  public static final ConfigParameter targetEdition = newOptionalLocalParameter("target_edition", "N/A");
  public static final ConfigParameter clusterNodes = newOptionalLocalParameter("cluster_nodes", "N/A");
  public static final ConfigParameter ignorePreReqFailure = newOptionalLocalParameter("ignore_prereq_failure", "NO");
  public static final ConfigParameter ignoreOpatchConflict = newOptionalLocalParameter("ignore_opatch_conflict", "N/A");
  /**
   * The inventory location and group use the overridable factory, while the other parameters in
   * this group use the local one.
   */
  public static final ConfigParameter inventoryLocation = newOptionalOverridableParameter("inventory_location", "N/A");
  public static final ConfigParameter inventoryGroup = newOptionalOverridableParameter("inventory_group", "N/A");
  public static final ConfigParameter windowsInstallAccount = newOptionalLocalParameter("windows_install_account", "N/A");

  /* Operating system groups of the target home */
  public static final ConfigParameter osDbaGroup = newOptionalOverridableParameter("osdba_group", "N/A");
  public static final ConfigParameter osOperGroup = newOptionalOverridableParameter("osoper_group", "N/A");
  public static final ConfigParameter osBackupGroup = newOptionalOverridableParameter("osbackupdba_group", "N/A");
  public static final ConfigParameter osDgGroup = newOptionalOverridableParameter("osdgdba_group", "N/A");
  public static final ConfigParameter osKmGroup = newOptionalOverridableParameter("oskmdba_group", "N/A");
  public static final ConfigParameter osRacGroup = newOptionalOverridableParameter("osracdba_group", "N/A");

  /* Binary options of the target home */
  public static final ConfigParameter binoptAsm = newOptionalLocalParameter("binopt_asm", "N/A");
  public static final ConfigParameter binoptDm = newOptionalLocalParameter("binopt_dm", "N/A");
  public static final ConfigParameter binoptJox = newOptionalLocalParameter("binopt_jox", "N/A");
  public static final ConfigParameter binoptOlap = newOptionalLocalParameter("binopt_olap", "N/A");
  public static final ConfigParameter binoptPart = newOptionalLocalParameter("binopt_part", "N/A");
  public static final ConfigParameter binoptRac = newOptionalLocalParameter("binopt_rac", "N/A");
  public static final ConfigParameter binoptRat = newOptionalLocalParameter("binopt_rat", "N/A");
  public static final ConfigParameter binoptSdo = newOptionalLocalParameter("binopt_sdo", "N/A");
  public static final ConfigParameter binoptUniaud = newOptionalLocalParameter("binopt_uniaud", "N/A");
  public static final ConfigParameter binoptDnfs = newOptionalLocalParameter("binopt_dnfs", "N/A");

  /**
   * For each parameter, the validation of its value, which hands the valid value to the
   * {@link PatchConfigBuilder}. The wincredential parameter is not in it: it is validated once
   * the SID is known (see ValidateConfigParameters).
   */
  public static final Map<ConfigParameter, ValidationSupplier<?>> validationMap;

  static {
    // A LinkedHashMap keeps entries in put order, which is the order the class comment says
    // validation follows. A HashMap would iterate in an arbitrary order and could handle a
    // parameter before one it depends on. Each key is put only once here; putting a key again
    // would replace its supplier but keep its first position.
    Map<ConfigParameter, ValidationSupplier<?>> map = new LinkedHashMap<>();

    // the database and its homes
    map.put(sid, PatternValidation.nameSupplier(b -> b::sid, true));
    // The source directories use newExistsIfDefinedSupplier, while the target home, target base,
    // folder and inventory location use newPathSupplier. The source TNS and LDAP admin directories
    // are placed right after sourceHome and sourceBase.
    map.put(sourceHome, DirectoryValidator.newExistsIfDefinedSupplier(b -> b::sourceHome));
    map.put(sourceBase, DirectoryValidator.newExistsIfDefinedSupplier(b -> b::sourceBase));
    map.put(sourceTnsAdminDir, DirectoryValidator.newExistsIfDefinedSupplier(b -> b::sourceTnsAdminDir));
    map.put(sourceLdapAdminDir, DirectoryValidator.newExistsIfDefinedSupplier(b -> b::sourceLdapAdminDir));
    map.put(targetHome, DirectoryValidator.newPathSupplier(b -> b::targetHome));
    map.put(targetBase, DirectoryValidator.newPathSupplier(b -> b::targetBase));
    // The target_version value is parsed by NumberValidation and delivered to targetMajorVersion,
    // not to a setter named after the key.
    map.put(targetVersion, NumberValidation.newSupplier(b -> b::targetMajorVersion));
    map.put(logsDirectory, TextValidation.newSupplier(b -> b::logDir));

    // the patches
    map.put(folder, DirectoryValidator.newPathSupplier(b -> b::folder));
    map.put(platform, PlatformValidation.newSupplier(b -> b::aruPlatformDetails));
    // The patch parameter has its own pattern supplier, and its result goes to patchApplyList.
    map.put(patch, PatternValidation.patchSupplier(b -> b::patchApplyList));
    map.put(download, YesOrNo.newSupplier(b -> b::download, false));
    // EnumValidation receives the enum class to check against, the builder target, and a boolean
    // flag. Method, availability and gold image pass false, while ignoreOpatchConflict passes
    // true.
    map.put(method, EnumValidation.newSupplier(PatchMethod.class, b -> b::patchMethod, false));
    map.put(dbAvailability, EnumValidation.newSupplier(DbAvailability.class, b -> b::dbAvailability, false));
    map.put(goldImage, EnumValidation.newSupplier(GoldImage.class, b -> b::configGoldImage, false));

    // the target home installation
    map.put(ruApply, YesOrNo.newSupplier(b -> b::createHomeRuApply, false));
    map.put(targetHomeName, PatternValidation.nameSupplier(b -> b::targetHomeName, true));
    map.put(targetEdition, LimitedEditionValidation.newSupplier(b -> b::targetEdition, true));
    // Cluster nodes go through multipleInstancesSupplier, so the parameter can carry more than one
    // value. The result is passed to setClusterNodes.
    map.put(clusterNodes, PatternValidation.multipleInstancesSupplier(b -> b::setClusterNodes));
    map.put(ignorePreReqFailure, YesOrNo.newSupplier(b -> b::setIgnorePreReqFailure, false));
    map.put(ignoreOpatchConflict, EnumValidation.newSupplier(IgnoreOpatchConflict.class,
            b -> b::setCreateHomeIgnoreOpatchConflict, true));
    map.put(inventoryLocation, DirectoryValidator.newPathSupplier(b -> b::invLocation));
    map.put(inventoryGroup, GroupValidation.newSupplier(b -> b::invGroup));
    map.put(windowsInstallAccount, PatternValidation.windowsAccountTypeSupplier(b -> b::windowsAccountType));
    map.put(osDbaGroup, GroupValidation.newSupplier(b -> b::osDbaGroup));
    map.put(osOperGroup, GroupValidation.newSupplier(b -> b::osOperGroup));
    map.put(osBackupGroup, GroupValidation.newSupplier(b -> b::osBackupGroup));
    map.put(osDgGroup, GroupValidation.newSupplier(b -> b::osDgGroup));
    map.put(osKmGroup, GroupValidation.newSupplier(b -> b::osKmGroup));
    map.put(osRacGroup, GroupValidation.newSupplier(b -> b::osRacGroup));
    // All ten binopt entries pass true as YesOrNo's second argument, as timezoneUpg does, while
    // the other YesOrNo entries pass false.
    map.put(binoptAsm, YesOrNo.newSupplier(b -> b::bOptAsm, true));
    map.put(binoptDm, YesOrNo.newSupplier(b -> b::bOptDm, true));
    map.put(binoptJox, YesOrNo.newSupplier(b -> b::bOptJox, true));
    map.put(binoptOlap, YesOrNo.newSupplier(b -> b::bOptOlap, true));
    map.put(binoptPart, YesOrNo.newSupplier(b -> b::bOptPart, true));
    map.put(binoptRac, YesOrNo.newSupplier(b -> b::bOptRac, true));
    map.put(binoptRat, YesOrNo.newSupplier(b -> b::bOptRat, true));
    map.put(binoptSdo, YesOrNo.newSupplier(b -> b::bOptSdo, true));
    map.put(binoptUniaud, YesOrNo.newSupplier(b -> b::bOptUniaud, true));
    map.put(binoptDnfs, YesOrNo.newSupplier(b -> b::bOptDNFS, true));

    // the job
    map.put(startTime, StartTimeValidation.newSupplier(b -> b::startTime));
    map.put(checkList, DirectoryValidator.newExistsIfDefinedSupplier(b -> b::checkListFile));
    map.put(env, TextValidation.newSupplier(b -> b::customEnv));
    // The before and after actions and their revert counterparts share
    // ParseUserAction.actionSupplier. They differ only in the builder method that receives the
    // parsed action.
    map.put(beforeAction, ParseUserAction.actionSupplier(b -> b::beforeActionDeploy));
    map.put(afterAction, ParseUserAction.actionSupplier(b -> b::afterActionDeploy));
    map.put(revertBeforeAction, ParseUserAction.actionSupplier(b -> b::revertBeforeActionDeploy));
    map.put(revertAfterAction, ParseUserAction.actionSupplier(b -> b::revertAfterActionDeploy));
    map.put(restoration, YesOrNo.newSupplier(b -> b::restoration, false));
    map.put(dropGRPAfterPatching, YesOrNo.newSupplier(b -> b::dropGRPAfterPatching, false));
    map.put(rmanCatalogConnectString, TextValidation.newSupplier(b -> b::rmanCatalogConnectString));
    map.put(timezoneUpg, YesOrNo.newSupplier(b -> b::timezoneUpg, true));
    // These four entries have no dedicated setter. Each lambda builds a consumer that calls
    // addRunCheck with a fixed check class and the yes/no value. For example, run_utlrp=yes ends
    // up as addRunCheck(post_recompile.class, run), so one builder method serves four parameters,
    // told apart by the class.
    map.put(runUtlrp, YesOrNo.newSupplier(b -> run -> b.addRunCheck(post_recompile.class, run), false));
    map.put(dictionaryStatsBefore, YesOrNo.newSupplier(b -> run -> b.addRunCheck(dictionary_stats.class, run), false));
    map.put(dictionaryStatsAfter, YesOrNo.newSupplier(b -> run -> b.addRunCheck(post_dictionary.class, run), false));
    map.put(fixedStatsBefore, YesOrNo.newSupplier(b -> run -> b.addRunCheck(pre_fixed_objects.class, run), false));
    map.put(createListener, TextValidation.newSupplier(b -> b::createListener));
    map.put(oraLpEnable, PatternValidation.oraLpEnableSupplier(b -> b::oraLpEnable));
    // parallelStatsDegree is checked by the same NumberValidation factory as target_version.
    map.put(parallelStatsDegree, NumberValidation.newSupplier(b -> b::parallelStatsDegree));
    // The RAC rolling option is validated against RacRollingOptions from the upgrade utility's
    // package and set through setRacRollingOption.
    map.put(racRolling, EnumValidation.newSupplier(RacRollingOptions.class, b -> b::setRacRollingOption, false));
    // The drain timeout has its own pattern supplier instead of a numeric check.
    map.put(drainTimeOut, PatternValidation.drainTimeOutSupplier(b -> b::setDrainTimeOut));
    map.put(terminateBlockingSessions, YesOrNo.newSupplier(b -> b::terminateBlockingSessions, false));
    // The credential-file deletion flag is listed here even though the wincredential parameter
    // itself is left out of the map.
    map.put(deleteWinCredentialFile, YesOrNo.newSupplier(b -> b::isDeleteWinCredentialFile, false));
    // The emcli path is checked with the same exists-if-defined directory supplier as the
    // checklist file.
    map.put(emcliPath, DirectoryValidator.newExistsIfDefinedSupplier(b -> b::emcliPath));
    map.put(emTargetName, TextValidation.newSupplier(b -> b::emTargetName));
    map.put(emBlackoutSuffix, TextValidation.newSupplier(b -> b::emBlackoutSuffix));

    // Only the read-only view is stored, and the LinkedHashMap it wraps is never exposed, so the
    // contents are fixed once the class is initialised. Iteration still follows put order, and any
    // attempt to put or remove through validationMap throws UnsupportedOperationException.
    validationMap = Collections.unmodifiableMap(map);
  }
}
