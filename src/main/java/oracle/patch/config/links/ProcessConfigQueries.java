/*
 * Checks and converts already gathered query results into database settings for each configured
 * prefix. On first execution only, each builder flagged to query the database goes through four
 * steps in order. The instance must be open, or be a mounted physical standby in deploy mode. Its
 * major version must be supported. No instance-level query may have failed. The builder is then
 * filled with name, containers, patches, version, CPU and role. The gear and logger fields are set
 * at the start of process and read by every helper, so the helpers rely on process having run
 * first. Any failure throws ConfigurationError or IllegalStateException before nextLink is
 * reached.
 */
package oracle.patch.config.links;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.collect.collect.MultimapLinkedList;
import oracle.commonx.config.CLILink;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.pojos.pojos.DatabaseRole;
import oracle.commonx.pojos.pojos.DbCpu;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.commonx.pojos.pojos.PatchRecord;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.PatchSettingsGear;
import oracle.patch.config.PatchWorkOption;
import oracle.patch.helpers.PatchUtilities;
import oracle.upgrade.commons.pojos.DBStatus;

public class ProcessConfigQueries extends CLILink<PatchSettingsGear> {
	private PatchSettingsGear gear;
	private UpgLogger logger;
	private final Language lang = Language.getInstance();

	@Override
	public void process(PatchSettingsGear gear) {
		this.gear = gear;
		logger = gear.getLogger();

		// On later executions no check or population runs; the gear is only handed on to the next
		// link.
		if (!gear.isFirstExecution()) {
			logger.info(lang.entxt("SKIPPING_LINK", getClass().getName()));
			nextLink(gear);
			return;
		}

		gear.getBuilderMap().forEach(
			(prefix, builder) -> {
				// Prefixes whose builder does not query the database are left untouched. The order
				// matters because populateBuilders reads results that the earlier checks have
				// already vetted.
				if (!builder.isQueryDB()) return;

				checkForDatabaseAvailability(prefix);

				checkVersion(prefix);

				checkForErrors(prefix);

				populateBuilders(builder, prefix);
		});

		nextLink(gear);
	}

	/**
	 * Check for closed instances.
	 * A closed instance cannot be processed,
	 * except a mounted physical standby in deploy mode.
	 *
	 * @param prefix the instance prefix
	 */
	protected void checkForDatabaseAvailability(String prefix) {
		// A null container name asks for the instance-level status rather than a PDB's.
		final boolean isDatabaseClosed = isClosed(prefix, null);
		if (!isDatabaseClosed) return;

		// The prefix must have a registered environment; if it has none, an IllegalStateException
		// is thrown instead of the configuration error.
		final ExecutionEnv env = orElseThrow(gear.getEnv(prefix));
		// Built once and thrown from either failing branch; the message is followed by a line
		// break and the environment's string form.
		final ConfigurationError configurationError = new ConfigurationError(
			lang.txt("CONFIG_UNABLE_TO_CONNECT", env.getOracleHome(), env.getOracleHome()) + Constants.NEW_LINE + env
		);
		final DeployMode deployMode = gear.getDeployMode();

		// Outside deploy mode every non-open instance is rejected, mounted ones included.
		if (!deployMode.isDeploy()) {
			logger.errorBoth("CONFIG_UNABLE_TO_CONNECT", env.getOracleHome(), env.getOracleHome());
			throw configurationError;
		}

		// In deploy mode only a mounted physical standby passes: MOUNTED with PHYSICAL_STANDBY
		// returns normally, while MOUNTED with PRIMARY throws.
		final boolean isStandbyMounted = isStandbyMounted(prefix);
		if (!isStandbyMounted) {
			logger.errorBoth("CONFIG_UNABLE_TO_CONNECT", env.getOracleHome(), env.getOracleHome());
			throw configurationError;
		}
	}

	private void checkVersion(String prefix) {
		// The full version query is preferred. Because orElse evaluates its argument eagerly,
		// INSTANCE_VERSION is always looked up, but it is used only when the full query has no
		// result.
		List<String> versionList = gear.getSqlResult(ConfigSql.INSTANCE_VERSION_FULL, prefix, null)
			.orElse(gear.getSqlResult(ConfigSql.INSTANCE_VERSION, prefix, null).orElse(Collections.emptyList()));

		// If neither query produced rows the version check is skipped; populateBuilders still
		// requires INSTANCE_VERSION_FULL later.
		if (versionList.isEmpty()) return;

		String version = versionList.get(0);
		// Only the first row decides. An unsupported major version throws, naming the prefix, the
		// raw version string and the supported list.
		int majorVersion = Utilities.getMajorVersion(version);
		if (!PatchUtilities.checkMajorVersionIsSupported(gear, majorVersion))
			throw new ConfigurationError(lang.txt("CONFIG_SOURCE_VERSION", prefix, version, PatchUtilities.getSupportedVersionList(gear)));
	}

	private void checkForErrors(final String prefix) {
		// Only instance-level results for this prefix are examined; failures of per-PDB queries
		// are not checked here.
		final List<SqlResult> sqls = gear.getSqlResults()
			.stream()
			.filter(result -> result.getPrefix().equals(prefix))
			.filter(result -> result.getPdb() == null)
			.collect(Collectors.toList());

		// For a mounted instance the container, patch and ASM disk group queries are excluded, so
		// their errors do not stop processing.
		final List<SqlResult> sqlResults = removeExpectedErrorsForStandby(sqls, prefix);

		sqlResults.forEach(
			sql -> {
				final Exception e = sql.getException();
				// The first failed query is logged with its exception and throws, so any later
				// failures in the list go unreported.
				if (e != null) {
					final ConfigSql configSql = sql.getConfigSql();
					logger.errorBoth(e, "CONFIG_QUERY_FAILED", configSql.getQuery());
					throw new ConfigurationError(lang.txt("CONFIG_QUERY_FAILED", configSql.getQuery()));
				}
			}
		);
	}

	private List<SqlResult> removeExpectedErrorsForStandby(
		final List<SqlResult> sqlResultList,
		final String prefix
	) {
		// A missing status counts as CLOSED, so filtering applies only when the status is
		// positively MOUNTED, whatever the database role.
		final DBStatus dbStatus = gear.getBasicResult(ConfigSql.INSTANCE_STATUS, prefix, null)
			.map(DBStatus::getStatus)
			.orElse(DBStatus.CLOSED);

		final boolean isTheInstanceMounted = dbStatus == DBStatus.MOUNTED;

		final List<SqlResult> filteredStandbyList;
		if (isTheInstanceMounted) {
			filteredStandbyList = sqlResultList
				.stream()
				.filter(result -> ! result.getConfigSql().equals(ConfigSql.CONTAINER_INFO_WITH_PRIORITY))
				.filter(result -> ! result.getConfigSql().equals(ConfigSql.PATCH_INFO))
				.filter(result -> ! result.getConfigSql().equals(ConfigSql.ASM_DISK_GROUPS))
				.collect(Collectors.toList());
		} else {
			filteredStandbyList = sqlResultList;
		}
		return filteredStandbyList;
	}

	private List<Container> getContainers(
		final PatchSettingsGear gear,
		final String prefix,
		final String sid,
		final boolean isCdb
	) {
		// If the open mode text contains MOUNTED's column value, the mount variant of the
		// container query is used.
		final String dbStatus = gear.getBasicResult(ConfigSql.DATABASE_OPENMODE, prefix, null).orElse("");

		final ConfigSql configSql;
		if (dbStatus.contains(DBStatus.MOUNTED.getColumnVal()))
			configSql = ConfigSql.CONTAINER_INFO_WITH_PRIORITY_MOUNT;
		else
			configSql = ConfigSql.CONTAINER_INFO_WITH_PRIORITY;

		final String databaseRoleString = gear.getBasicResult(ConfigSql.DATABASE_ROLE, prefix, null).orElse("");
		// A missing or unknown role defaults to PRIMARY, which means closed containers are skipped
		// below.
		final DatabaseRole databaseRole = DatabaseRole.getRole(databaseRoleString).orElse(DatabaseRole.PRIMARY);

		// With no rows the result is an empty container list.
		final List<String> rows = gear.getSqlResult(configSql, prefix, null).orElse(Collections.emptyList());
		final List<Container> containers = new ArrayList<>();

		for (String row : rows) {
			// Each row holds eleven fields separated by ":_:". The -1 limit keeps trailing empty
			// fields, so index 10 exists even when the priority is blank. A row with fewer fields
			// throws ArrayIndexOutOfBoundsException.
			final String[] parts = row.split(":_:", -1);

			final String  conId               			= parts[0].trim();
			final String  dbid                			= parts[1].trim();
			final String  guid                			= parts[2].trim();
			final String  name                			= parts[3].trim();
			final String  applicationRoot     			= parts[4].trim();
			final String  applicationPDB      			= parts[5].trim();
			final String  applicationSeed     			= parts[6].trim();
			final String  applicationRootConId			= parts[7].trim();
			final String  applicationRootClone			= parts[8].trim();
			final String  proxyPdb            			= parts[9].trim();
			final String  pdbPriorityValue				= parts[10].trim();

			// Con ids 0 and 1 are checked at instance level (null name) and higher ids by
			// container name. Closed containers are dropped with a warning except on a physical
			// standby, where all are kept. A non-numeric con id throws NumberFormatException.
			if (isClosed(prefix, Integer.parseInt(conId) <= 1 ? null : name) && databaseRole != DatabaseRole.PHYSICAL_STANDBY) {
				logger.warnBoth("CONFIG_PDB_CLOSED", name, sid);
				continue;
			}

			// For a non-CDB the container takes the instance name. The flag fields count as true
			// only when they equal YES, ignoring case.
			containers.add(Container.newContainer(conId, dbid, guid,
				isCdb ? name : sid,
				applicationRoot.equalsIgnoreCase("YES"),
				applicationPDB.equalsIgnoreCase("YES"),
				applicationSeed.equalsIgnoreCase("YES"),
				applicationRootConId,
				applicationRootClone.equalsIgnoreCase("YES"),
				proxyPdb.equalsIgnoreCase("YES"),
				pdbPriorityValue));
		}

		return containers;
	}

	private void populateBuilders(PatchConfigBuilder builder, String prefix) {
		// Every basic result read here is required; a missing one throws IllegalStateException
		// with no message.
		final boolean cdb                     = orElseThrow(gear.getBasicResultBoolean(ConfigSql.DATABASE_ISCDB, prefix, null));

		final String  instanceName            = orElseThrow(gear.getBasicResult(ConfigSql.INSTANCE_NAME, prefix, null));

		// Containers must exist before getPatches runs, since patches are gathered per container.
		final List<Container> containers = getContainers(gear, prefix, instanceName, cdb);

		final String dbName = orElseThrow(gear.getBasicResult(ConfigSql.DATABASE_UNIQUE_NAME, prefix, null));
		final String version                  = orElseThrow(gear.getBasicResult(ConfigSql.INSTANCE_VERSION_FULL, prefix, null));
		final String compatible               = orElseThrow(gear.getBasicResult(ConfigSql.PARAMETER_COMPATIBLE, prefix, null));
		final String cpu_count                = orElseThrow(gear.getBasicResult(ConfigSql.PARAMETER_CPU_COUNT, prefix, null));
		final String parallel_threads_per_cpu = orElseThrow(gear.getBasicResult(ConfigSql.PARAMETER_PARALLEL_THREADS, prefix, null));

		final String dbEdition = orElseThrow(gear.getBasicResult(ConfigSql.INSTANCE_EDITION, prefix, null));
		final String dbRole = orElseThrow(gear.getBasicResult(ConfigSql.DATABASE_ROLE, prefix, null));

		final String traceDir = orElseThrow(gear.getBasicResult(ConfigSql.DIAG_INFO, prefix, null));

		builder.dbName(dbName);
		builder.cdb(cdb);
		builder.containers(containers);
		builder.patches(getPatches(gear, prefix, containers));
		builder.sourceVersion(version);
		builder.sourceCompatible(compatible);
		builder.instanceName(instanceName);
		builder.traceDir(traceDir);
		// An unknown edition falls back to EE, whereas an unknown role makes the lookup below
		// throw.
		builder.dbEdition(DbEdition.getEdition(dbEdition).orElse(DbEdition.EE));
		// Both CPU parameters must be integer strings, otherwise NumberFormatException is thrown.
		builder.cpuCount(new DbCpu(Integer.parseInt(cpu_count), Integer.parseInt(parallel_threads_per_cpu)));

		final DatabaseRole role = orElseThrow(DatabaseRole.getRole(dbRole));
		builder.dbRole(role);

		builder.setCommonWorkOption(derivePatchWorkOption(role));
	}

	/**
	 * Only deploy mode on a physical standby gives standbyDeploy; deploy mode on a primary gives
	 * normal.
	 */
	private PatchWorkOption derivePatchWorkOption(DatabaseRole role) {
		final DeployMode deployMode = gear.getDeployMode();
		if (deployMode.isDeploy() && role == DatabaseRole.PHYSICAL_STANDBY) {
			return PatchWorkOption.standbyDeploy;
		}
		return PatchWorkOption.normal;
	}


    private Multimap<String, PatchRecord> getPatches(PatchSettingsGear gear, String prefix, List<Container> containers) {
        String openMode = gear.getBasicResult(ConfigSql.DATABASE_OPENMODE, prefix, null).orElse("");

        // A mounted database gets an empty multimap and no PATCH_INFO lookup.
        if (openMode.contains(DBStatus.MOUNTED.getColumnVal())) {
            return MultimapLinkedList.create();
        }

        final Multimap<String, PatchRecord> patches = MultimapLinkedList.create();
        // Patches are keyed by container name, which for a non-CDB is the instance name.
        for (Container container : containers) {
            // If container id > 1 then we need the pdb name, null otherwise
            final String conName = container.getConId() <= 1 ? null : container.getName();

            final List<PatchRecord> patchList = new ArrayList<>();
            // A PATCH_INFO result must exist for every container's name or null; if one is
            // missing, IllegalStateException is thrown.
            for (String line : orElseThrow(gear.getSqlResult(ConfigSql.PATCH_INFO, prefix, conName))) {
                CommonConfigUtils.processPatchRecord(patchList, line, logger, conName);
            }

            patches.putAll(container.getName(), patchList);
        }
        return patches;
    }

	private boolean isClosed(String prefix, String conName) {
		DBStatus dbStatus = gear.getBasicResult(ConfigSql.INSTANCE_STATUS, prefix, conName)
			.map(DBStatus::getStatus)
			.orElse(DBStatus.CLOSED);

		// Anything other than OPEN counts as closed, including MOUNTED and a missing status.
		return dbStatus != DBStatus.OPEN;
	}

	private boolean isStandbyMounted(String prefix) {
		DBStatus dbStatus = gear.getBasicResult(ConfigSql.INSTANCE_STATUS, prefix, null)
			.map(DBStatus::getStatus)
			.orElse(DBStatus.CLOSED);

		if (dbStatus != DBStatus.MOUNTED)
			return false;

		// A failed role query aborts with a configuration error instead of falling back to
		// PRIMARY.
		final Optional<Exception> sqlResultErrorRole = gear.getSqlResultError(ConfigSql.DATABASE_ROLE, prefix, null);
		if (sqlResultErrorRole.isPresent()) {
			throw new ConfigurationError(lang.txt("CONFIG_QUERY_FAILED", ConfigSql.DATABASE_ROLE.getQuery()));
		}

		final String stringRole = gear.getBasicResult(ConfigSql.DATABASE_ROLE, prefix, null).orElse("");
		// An empty or unknown role defaults to PRIMARY, so the method then returns false.
		final DatabaseRole databaseRole = DatabaseRole.getRole(stringRole).orElse(DatabaseRole.PRIMARY);

		return databaseRole == DatabaseRole.PHYSICAL_STANDBY;
	}

	/**
	 * Turns an empty Optional into an IllegalStateException without a message.
	 */
	private <T> T orElseThrow(final Optional<T> o) {
		return o.orElseThrow(IllegalStateException::new);
	}
}
