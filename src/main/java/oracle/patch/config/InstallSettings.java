/*
 * Builds the install settings for a patch run from a PatchConfigBuilder, through one of two
 * constructors chosen by the platform. On Unix-like platforms, newSettings reads the inventory,
 * then fills the OS group map in three passes: groups of an existing source home, explicit target
 * groups, then defaults. On Windows it reads the install account, either from the builder or from
 * the source home's registry entry. Both paths merge the binary options and then run validate.
 * Checked construction errors become ConfigurationError, so callers handle a single unchecked
 * failure type.
 */
package oracle.patch.config;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.COM103;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.windows.WinRegistry;
import oracle.patch.config.validators.GroupValidation;
import oracle.patch.pojo.IgnoreOpatchConflict;
import oracle.patch.pojo.InstallAccount;
import oracle.patch.pojo.InstallDetails;
import oracle.patch.pojo.InstallGroup;
import oracle.patch.pojo.binaryoption.BinaryOption;
import oracle.patch.pojo.binaryoption.OracleHomeBinaryOptions;
import oracle.patch.utils.errors.PATCH107;

/**
 * OS (linux/unix and windows only) installation settings.
 * For example: inventory details, edition, Oracle OS groups, binary options, and so on
 *
 */
@SuppressWarnings("WeakerAccess")
public class InstallSettings implements Serializable {
    private final InventoryDetails inventoryDetails;
    private final DbEdition targetEdition;
    /**
     * Mutable HashMap on Unix-like platforms, filled only during construction;
     * Collections.emptyMap on Windows, so getGroup there always returns an empty Optional.
     */
    private final Map<InstallGroup, String> groupMap;
    private final OracleHomeBinaryOptions binaryOptions;
    /**
     * Null on the Unix-like path; only the Windows constructor sets it.
     */
    private final InstallDetails installAccount;
    private final boolean isTargetDbRac;
    private final boolean ignorePreReqFailure;
    private final String clusterNodes;
    private final boolean ruApply;
    private final String targetHomeName;
    private final IgnoreOpatchConflict conflictResolutionType;
    private static final Language lang = Language.getInstance();

    /**
     * Unix-like path. The order of the group steps matters: source groups go in first, explicit
     * target groups overwrite them, and setDefaultGroups fills only the keys still missing.
     */
    private InstallSettings(final PatchConfigBuilder builder) throws COM103, PATCH107 {
        final UpgLogger logger = builder.logger;
        // Can throw PATCH107/COM103 when oraInst.loc is unreadable, or ConfigurationError when its
        // group fails the membership check.
        this.inventoryDetails = InventoryDetails.deriveInventory(builder);
        this.targetEdition = builder.targetEdition != null ? builder.targetEdition :
                builder.dbEdition;  // check if setting target dbEdition is needed !
        this.binaryOptions = generateBinaryOptions(builder);
        this.groupMap = new HashMap<>();
        final Path sourceHome = Paths.get(builder.sourceHome);
        final boolean sourceOHExists = Files.exists(sourceHome);
        logger.info(lang.entxt("LOG_TWO_VALUES", sourceHome, sourceOHExists));
        // Source-home groups are used only when the source home path exists on disk; otherwise the
        // map starts empty.
        if (sourceOHExists) {
            this.groupMap.putAll(builder.getAruPlatformDetails().
                    getInstallMap(sourceHome, logger).
                    orElseThrow(IllegalStateException::new));
            // Every group taken from the source home must pass GroupValidation.isAMemberOfGroup;
            // the first one that fails aborts construction with a ConfigurationError naming that
            // group.
            groupMap.values().stream().
                    filter(group -> !GroupValidation.isAMemberOfGroup(group)).
                    forEach(notAMember -> {
                        throw new ConfigurationError(lang.txt("IS_SOURCE_OH_GROUP_FAIL", notAMember));
                    });
        }
        final Map<InstallGroup, String> osGroups = builder.targetOsGroups;
        // Explicit target groups replace source values for the same key, except entries whose
        // value is the literal "N/A", which leave any source value in place.
        osGroups.forEach((group, name) -> {
            if (name.equals("N/A")) return;
            groupMap.put(group, name);
        });
        // Runs last so that defaults never override a source or explicit group.
        setDefaultGroups(builder, logger);
        this.targetHomeName = builder.targetHomeName;
        this.ruApply = builder.createHomeRuApply;
        this.conflictResolutionType = builder.createHomeConflictResolutionType;
        this.clusterNodes = builder.clusterNodes;
        this.ignorePreReqFailure = builder.ignorePreReqFailure;
        this.installAccount = null;
        this.isTargetDbRac = builder.isTargetDbRac();
    }

    /**
     * Windows path, selected in newSettings; the boolean only tells this overload apart. No
     * inventory or groups are read here: the inventory is the "N/A" placeholder and the group map
     * stays empty.
     */
    private InstallSettings(final PatchConfigBuilder builder, @SuppressWarnings("unused") final boolean ignored)
            throws COM103, PATCH107 {
        final UpgLogger logger = builder.logger;
        this.installAccount = getWindowsInstallAccountDetails(builder, logger);
        this.inventoryDetails = InventoryDetails.emptyInventory(builder);
        this.targetEdition = builder.targetEdition != null ? builder.targetEdition :
                builder.dbEdition;  // check if setting target dbEdition is needed !
        this.binaryOptions = generateBinaryOptions(builder);
        this.groupMap = Collections.emptyMap();
        this.targetHomeName = "N/A";
        this.ruApply = builder.createHomeRuApply;
        this.conflictResolutionType = builder.createHomeConflictResolutionType;
        this.clusterNodes = builder.clusterNodes;
        this.ignorePreReqFailure = builder.ignorePreReqFailure;
        this.isTargetDbRac = builder.isTargetDbRac();
    }

    /**
     * Single entry point. COM103 and PATCH107 from either constructor are wrapped with the builder
     * prefix, while ConfigurationError raised inside them passes through unchanged.
     */
    public static InstallSettings newSettings(final PatchConfigBuilder builder) {
        final InstallSettings settings;
        try {
            settings = builder.aruPlatformDetails.isWindows() ? new InstallSettings(builder, true) :
                    new InstallSettings(builder);
        } catch (final COM103 | PATCH107 e) {
            throw new ConfigurationError(lang.txt("IS_FAIL", builder.prefix), e);
        }
        // Validation runs on the finished object, so a settings instance that fails it is never
        // returned.
        settings.validate(builder);
        return settings;
    }

    /**
     * On Unix-like platforms, rejects an inventory whose location or group is still "N/A", for
     * example when oraInst.loc is absent and neither an inventory group nor oinstall membership is
     * available. On Windows the "N/A" inventory is expected, so only the edition check applies.
     */
    public void validate(final PatchConfigBuilder builder) {
        if (!builder.aruPlatformDetails.isWindows()) {
            if (inventoryDetails.inventoryLocation.equals("N/A") ||
                    inventoryDetails.installGroup.equals("N/A")) {
                throw new ConfigurationError(lang.txt("IS_INVENTORY_FAIL", builder.prefix));
            }
        }
        // Null only when neither targetEdition nor dbEdition was set on the builder.
        if (this.targetEdition == null) {
            throw new ConfigurationError(lang.txt("IS_EDITION_FAIL", builder.prefix));
        }
    }

    public InventoryDetails getInventoryDetails() {
        return inventoryDetails;
    }

    public DbEdition getTargetEdition() {
        return targetEdition;
    }

    public Optional<String> getGroup(final InstallGroup group) {
        return Optional.ofNullable(groupMap.get(group));
    }

    public OracleHomeBinaryOptions getBinaryOptions() {
        return binaryOptions;
    }

    public Optional<String> getTargetHomeName() {
        return Utilities.getNotDefinedOptional(targetHomeName);
    }

    public boolean isRuApply() {
        return ruApply;
    }

    public IgnoreOpatchConflict getConflictResolutionType() { return conflictResolutionType; }

    public String getClusterNodes() {
        return clusterNodes;
    }

    public InstallDetails getInstallAccount() {
        return installAccount;
    }

    public boolean getIgnorePreReqFailure() {
        return ignorePreReqFailure;
    }

    public boolean isTargetDbRac() {
        return isTargetDbRac;
    }

    /**
     * Ensures the DBA group and five other role groups all have a value. The DBA group is the
     * existing mapping, or "dba", which the current user must belong to; any missing role group
     * gets its named default when the user belongs to it, and the DBA group otherwise.
     */
    private void setDefaultGroups(final PatchConfigBuilder builder, final UpgLogger logger) {
        final String currentDbaGroup = groupMap.get(InstallGroup.SS_DBA_GRP);
        final String dbaGroup;
        if (currentDbaGroup != null) {
            dbaGroup = currentDbaGroup;
        } else {
            dbaGroup = "dba";
            if (!GroupValidation.isAMemberOfGroup(dbaGroup)) {
                throw new ConfigurationError(lang.txt("IS_DEFAULT_GROUP_DBA_FAIL", builder.prefix));
            }
        }
        // A no-op when the DBA group was already mapped, since dbaGroup was copied from that
        // entry.
        groupMap.putIfAbsent(InstallGroup.SS_DBA_GRP, dbaGroup);

        final Map<InstallGroup, String> defaultMap = new HashMap<>();
        defaultMap.put(InstallGroup.SS_OPER_GRP, "oper");
        defaultMap.put(InstallGroup.SS_BKP_GRP, "backupdba");
        defaultMap.put(InstallGroup.SS_DGD_GRP, "dgdba");
        defaultMap.put(InstallGroup.SS_KMT_GRP, "kmdba");
        defaultMap.put(InstallGroup.SS_RAC_GRP, "racdba");
        for (final Map.Entry<InstallGroup, String> e: defaultMap.entrySet()) {
            final InstallGroup group = e.getKey();
            final String defaultGroup = e.getValue();
            final String currentDef = groupMap.get(group);
            if (currentDef != null) {
                continue;
            }
            // Example: with no SS_OPER_GRP entry and a user outside "oper" but inside "dba",
            // SS_OPER_GRP becomes "dba".
            final String newGroup = GroupValidation.isAMemberOfGroup(defaultGroup) ? defaultGroup : dbaGroup;
            groupMap.put(group, newGroup);
            logger.info(lang.txt("LOG_TWO_VALUES", group, newGroup));
        }
    }

    /**
     * An explicit install account from the builder wins. Otherwise the account is inferred from
     * the registry values ORACLE_SVCUSER and ORACLE_SVCUSER_TYPE under the source home's registry
     * key; a missing key or value raises ConfigurationError.
     */
    static InstallDetails getWindowsInstallAccountDetails(final PatchConfigBuilder currentSettings,
                                                          final UpgLogger logger) {
        final InstallAccount installAccount = currentSettings.getInstallAccount();
        if (installAccount != null) {
            // A user name is carried only for InstallAccount.USER; every other account type gets
            // null.
            final String installAccountUser = installAccount == InstallAccount.USER ?
                    currentSettings.getInstallAccountUser() : null;
            return new InstallDetails(installAccount, installAccountUser);
        }

        // no account given: read it from the Windows registry entry of the source home
        final String sourceHome = currentSettings.sourceHome;
        final Optional<String> registryPathO = Utilities.getWindowsRegistryKey(sourceHome);
        if (!registryPathO.isPresent()) {
            throw new ConfigurationError(lang.txt("UCM_92", sourceHome));
        }
        final String user = WinRegistry.readStringValue(WinRegistry.WIN_KEYS.LOCAL_MACHINE,
                registryPathO.get(), "ORACLE_SVCUSER", logger).orElse(null);
        if (user == null) {
            throw new ConfigurationError(lang.txt("CHV_NO_USER_KEY", sourceHome));
        }
        final String userType = WinRegistry.readStringValue(WinRegistry.WIN_KEYS.LOCAL_MACHINE,
                registryPathO.get(), "ORACLE_SVCUSER_TYPE", logger).orElse(null);
        if (userType == null) {
            throw new ConfigurationError(lang.txt("CHV_NO_USER_TYPE_KEY", sourceHome));
        }
        // A type of "V" maps to VIRTUAL regardless of the user name.
        if (userType.equals("V")) {
            return new InstallDetails(InstallAccount.VIRTUAL);
        }
        // A name without "NT AUTHORITY" and without a backslash, such as "oracle", becomes USER
        // with that name; a name like "DOMAIN\svc" falls through to BUILT_IN.
        if (!user.contains("NT AUTHORITY") && !user.contains("\\")) {
            return new InstallDetails(InstallAccount.USER, user);
        }

        return new InstallDetails(InstallAccount.BUILT_IN);
    }

    /**
     * Source options are copied first and target options are put over them, so the target wins for
     * a shared key: source {X=true} plus target {X=false} yields X=false. A null source map is
     * skipped, but the target map is always read.
     */
    private OracleHomeBinaryOptions generateBinaryOptions(final PatchConfigBuilder builder) {
        final Map<BinaryOption, Boolean> optionMap = new HashMap<>();
        if (builder.sourceBinaryOptions != null) optionMap.putAll(builder.sourceBinaryOptions.getOptionMap());
        optionMap.putAll(builder.targetBinaryOptions);
        return OracleHomeBinaryOptions.newInstance(optionMap);
    }

    @Override
    public String toString() {
        return "InstallSettings{" +
                "inventoryDetails=" + inventoryDetails +
                ", targetEdition=" + targetEdition +
                ", groupMap=" + groupMap +
                ", binaryOptions=" + binaryOptions +
                ", installAccount=" + installAccount +
                ", targetHomeName='" + targetHomeName + '\'' +
                ", ruApply=" + ruApply +
                ", conflictResolutionType=" + conflictResolutionType +
                ", clusterNodes=" + clusterNodes +
                ", ignorePreReqFailure=" + ignorePreReqFailure +
                ", isTargetDbRac=" + isTargetDbRac +
                '}';
    }
}
