/*
 * Works out how much space each key tablespace of one container needs before an upgrade. One
 * aggregate query returns, for SYSTEM, SYSAUX, component default tablespaces, the undo tablespace,
 * queue tablespaces and SYS's temporary tablespace or group, figures in '#'-joined rows. Each row
 * is then given extra kilobytes from component sizes, queue counts, undo minimums, LogMiner
 * segments and fixed margins, and the totals are converted into required, missing and to-increase
 * figures. The tablespace query runs only in pre stages. Rollback segment details are appended to
 * the shared rsInfos list whenever undo management is not AUTO, and the result is a TablespaceUnit
 * keyed by tablespace name.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;

import oracle.commons.boot.BootSettings;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.pojos.DBType;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.RSInfo;
import oracle.upgrade.commons.pojos.Tablespace;
import oracle.upgrade.commons.pojos.TablespaceFile;
import oracle.upgrade.commons.pojos.TuneSetting;

/**
 * Each instance runs as a Callable for a single container, whose name is resolved once in the
 * constructor. STAGE must be an enum that also implements StageMethods, so isPre() can pick which
 * queries run.
 */
public abstract class TablespaceTask<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods>
		implements Callable<TablespaceUnit> {
	private final Language lang = Language.getInstance();
	private final String conName;
	private final ExecuteSql sql;
	private final STAGE stage;
	private final CONFIG config;
	private final UpgLogger logger;
	/**
	 * Components grouped by container name and then by component key; call() reads the entry for
	 * conName and fails with a NullPointerException if it is absent.
	 */
	private final Map<String, Map<String, Component>> components;
	/**
	 * Only NUM_PDBS_UPG_IN_PARALLEL is read from this map, and it must parse as an int whenever an
	 * undo tablespace row is seen.
	 */
	private final Map<String, String> constants;
	/**
	 * Caller-owned list that call() appends rollback segment entries to, so it must be mutable.
	 */
	private final List<RSInfo> rsInfos;

	public TablespaceTask(final Container container, final ExecuteSql sql, final STAGE stage, final CONFIG config,
			final UpgLogger logger, final Map<String, Map<String, Component>> components,
			final Map<String, String> constants, final List<RSInfo> rsInfos) {
		// Every query in this task, except the undo_tablespace parameter lookup, runs against this
		// container name.
		this.conName = BootSettings.getOptions().getPdbNameBasedOnCurrentStage(config, container);
		this.sql = sql;
		this.stage = stage;
		this.config = config;
		this.logger = logger;
		this.components = components;
		this.constants = constants;
		this.rsInfos = rsInfos;
	}

	@Override
	public TablespaceUnit call() throws Exception {
		// Keyed by the final tablespace label; a tablespace group is stored as TMP_GROUP[name].
		Map<String, Tablespace> props = new HashMap<>();

		// tbList is used for duplicate checks and tbListStr is the quoted IN-list built in step
		// with it. For example, one component defaulting to USERS gives 'SYSTEM','SYSAUX','USERS'.
		List<String> tbList = new ArrayList<>();
		StringBuilder tbListStr = new StringBuilder();
		tbList.add("SYSTEM");
		tbListStr.append("'SYSTEM'");
		tbList.add("SYSAUX");
		tbListStr.append(",'").append("SYSAUX'");

		Map<String, Component> tmpComponents = this.components.get(this.conName);

		for(String key : tmpComponents.keySet()){
			Component tmpComp = tmpComponents.get(key);
			// Components without a default tablespace are skipped, and a name already collected is
			// not appended again.
			if (tmpComp.getDef_ts() != null && !tbList.contains(tmpComp.getDef_ts().trim())) {
				tbList.add(tmpComp.getDef_ts());
				tbListStr.append(",'").append(tmpComp.getDef_ts()).append("'");
			}
		}
		
		String sysTempTSQuery = "SELECT TEMPORARY_TABLESPACE FROM SYS.DBA_USERS WHERE UPPER(USERNAME)='SYS';";
		// SYS's temporary tablespace, which may be a plain tablespace or the name of a tablespace
		// group.
		String defaultTempTablespace = this.sql.simpleQueryNoError(this.conName, sysTempTSQuery);

		String undoTablespaceParamQuery = "SELECT value FROM sys.v$parameter WHERE name = 'undo_tablespace';";
		// The undo_tablespace parameter value fills the :undoTbs placeholder and later marks which
		// row gets the undo sizing rules.
		String db_undo_tbs = this.sql.simpleQueryNoError(undoTablespaceParamQuery);

		String tsGroupQuery = "SELECT DECODE(COUNT(1), 0,'NO','YES') FROM SYS.DBA_TABLESPACE_GROUPS WHERE GROUP_NAME='"
				+ defaultTempTablespace + "';";
		List<String> tsGroupList = this.sql.quickSQL(this.conName, tsGroupQuery);
		String tmpTSQuery;
		// True only when the first returned value is exactly YES.
		boolean defaultIsGroup = tsGroupList != null && tsGroupList.size() > 0 && tsGroupList.get(0).equals("YES");
		if (defaultIsGroup) {
			// For a group, the window functions fold every member's temp files into one row that
			// carries the group name, one member tablespace name and the summed bytes and
			// maxbytes; rn=1 keeps that single row.
			tmpTSQuery = "tmp_ts_query as (  select group_name, tablespace_name, bytes, maxbytes " +
			             " from (select a.group_name, " +
			             "              max(a.tablespace_name) over (partition by a.group_name) tablespace_name, " +
			             "              sum(b.bytes) over (partition by a.group_name) bytes, " +
			             "              sum(b.maxbytes) over (partition by a.group_name) maxbytes, " +
			             "              row_number() over (order by a.tablespace_name)  rn " +
			             "       from sys.dba_tablespace_groups a join sys.dba_temp_files b " +
			             "       on (a.tablespace_name = b.tablespace_name) " +
			             "       where a.group_name = '" + defaultTempTablespace + "'" +
			             "      )  where rn=1 " +
			             " )";
		} else {
			// Without a group, there is one row per temp file, and group_name is null so nvl falls
			// back to the tablespace name.
			tmpTSQuery = "tmp_ts_query as (  select null group_name, tablespace_name, bytes, maxbytes " + 
			             " from sys.dba_temp_files " +
			             " where tablespace_name = '" + defaultTempTablespace + "'" +
			             " )";
		}
		
		String hint = this.tableSpacesHint();
		String materialize = this.excludeMaterialize();

		// segments gives used space per tablespace, and ts_qresult sums allocated space (alloc)
		// and the remaining autoextend room (auto, 0 where maxbytes is 0), both divided by c_kb.
		// Rows are '#'-joined as name, contents, temp flag, local flag, inuse, alloc, auto,
		// alloc+auto, max_extents. Tablespaces are selected when they are the undo tablespace, are
		// in tbList, hold a queue table or joined a tmp_ts_query row.
		String tsQuery = "with segments as " +
		                 "(select " + hint + " tablespace_name, inuse from( " +
		                 "            select ds.tablespace_name, " +
		                 "                    row_number() over (partition by tablespace_name order by 1)  rn, " +
		                 "                   round(nvl(sum(ds.bytes) over (partition by ds.tablespace_name),0)/:c_kb,2) as inuse " +
		                 "             from sys.dba_segments ds) where rn=1)," +
		                 tmpTSQuery + "," +
						  "ts_qresult as (" +
						  "    SELECT " + materialize + "          " +
						  "           nvl(dtf.group_name, dt.tablespace_name)                              as name, " +
						  "           dt.contents                                                          as contents, " +
						  "           decode(dt.contents,'TEMPORARY',1,0)                                  as temporary, " +
						  "           decode(dt.extent_management,'LOCAL',1,0)                             as localmanaged, " +
						  "           nvl(ds.inuse,0)                                                      as inuse, " +
						  "           nvl(round(sum(case dt.contents " +
							  		                     "                        when 'TEMPORARY' then dtf.bytes " +
														                         "                        else ddf.bytes end)/:c_kb, 2),0)       as alloc, " +
														             "            nvl(round(sum(case dt.contents " +
														                                        "                        when 'TEMPORARY' then decode(dtf.maxbytes, 0, 0, dtf.maxbytes-dtf.bytes) " +
																				                               "                          else decode(ddf.maxbytes, 0, 0, ddf.maxbytes-ddf.bytes) end)/:c_kb,2),0) as auto," +
							  																	          "           max(nvl(dt.max_extents, 0)) as max_extents " +
							  																	          "    FROM   sys.dba_tablespaces    dt " +
							  																	          "    left join segments            ds on (dt.tablespace_name  = ds.tablespace_name) " +
							  																	          "    left join sys.dba_data_files ddf on (ddf.tablespace_name = dt.tablespace_name) " +
							  																	          "    left join tmp_ts_query       dtf on (dtf.tablespace_name = dt.tablespace_name) " +
							  																	          "    WHERE   (dt.tablespace_name in (:undoTbs, " + tbListStr + ")) " +
							  																	          "    or " +
							  																	          "      (dt.tablespace_name in (  SELECT distinct T.tablespace_name " +
							  														 "                                   FROM sys.dba_queues Q, sys.dba_tables T " +
							  														 "                                   WHERE Q.queue_table=T.table_name AND " +
							  														 "                                   Q.owner = T.owner))" +
							  														 "     or " +
							  														 "      dtf.tablespace_name is not null" +
							  														 "    group by    nvl(dtf.group_name, dt.tablespace_name), " +
							  														 "                dt.contents, " +
							  														 "                dt.extent_management, " +
							  														 "                ds.inuse" +
							  														 "    )" +
							  														 "select tq.name || '#' || tq.contents || '#' || tq.temporary || '#' || tq.localmanaged || '#' ||" +
							  														 "       tq.inuse || '#' || tq.alloc || '#' || tq.auto || '#' || (tq.alloc+tq.auto) || '#' || tq.max_extents " +
							  														 "from ts_qresult tq order by tq.name;";
		
		
		// Placeholders are replaced textually, not bound. Whitespace is then collapsed so the long
		// concatenation becomes one single-spaced statement.
		tsQuery = tsQuery.replace(":c_kb", Long.toString(Constants.c_kb));
		tsQuery = tsQuery.replace(":undoTbs", "'" + db_undo_tbs + "'");
		tsQuery = tsQuery.replaceAll("\\s+", " ");

		List<String> tsList;
		// In non-pre stages tsList is empty, so props stays empty, but the undo management check
		// below still runs.
		if (((StageMethods) this.stage).isPre()) {
			tsList = this.sql.quickSQL(this.conName, tsQuery);
		} else {
			tsList = Collections.<String>emptyList();
		}

		if (tsList != null && !tsList.isEmpty())
		{
			for (String tbStr : tsList) {
				// Field positions follow the select list of tsQuery; index 7 holds alloc+auto.
				String[] atts = tbStr.split("#");

				String name = atts[0].trim();
				String contents = atts[1].trim();
				boolean isTempTbs = atts[2].trim().equalsIgnoreCase("1");
				boolean isLocallyManaged = atts[3].trim().equalsIgnoreCase("1");

				long inUse = Long.parseLong(atts[4].trim());
				long allocatedToTbs = Long.parseLong(atts[5].trim());
				long autoExtendAvail = Long.parseLong(atts[6].trim());
				long available = Long.parseLong(atts[7].trim());
				long maxExtents = Long.parseLong(atts[8].trim());

				long minReqForUpgrade = 0L;
				List<TablespaceFile> tsFiles = new ArrayList<>();

				// Extra kilobytes this tablespace needs for the upgrade, built up by the branches
				// below before margins are applied.
				long delta_kbytes = 0L;
				// For SYSTEM, each processed component adds its install size or its upgrade size,
				// chosen by isInstall().
				if (name.equalsIgnoreCase("SYSTEM")) {
					Map<String, Component> comps = this.components.get(this.conName);

					for (String key : comps.keySet()) {
						Component comp = comps.get(key);
						if (comp.isProcessed())
							if (comp.isInstall())
								delta_kbytes += comp.getIns_sys_kbytes();
							else {
								delta_kbytes += comp.getSys_kbytes();
							}
					}
				}

				// For SYSAUX, processed components defaulting to SYSAUX or SYSTEM add the larger
				// of their SYSAUX and default-tablespace figures. For example, 500 and 800 add
				// 800.
				if (name.equalsIgnoreCase("SYSAUX")) {
					Map<String, Component> comps = this.components.get(this.conName);
					for (String key : comps.keySet()) {
						Component comp = comps.get(key);
						if (comp.isProcessed() && (
								comp.getDef_ts().equalsIgnoreCase("SYSAUX") || comp.getDef_ts().equalsIgnoreCase("SYSTEM")))
							if (comp.getSysaux_kbytes() >= comp.getDef_ts_kbytes()) {
								delta_kbytes += comp.getSysaux_kbytes();
							} else {
								delta_kbytes += comp.getDef_ts_kbytes();
							}
					}
				}

				// For any other non-undo tablespace, only processed components whose default
				// tablespace matches this name contribute.
				if ((!name.equalsIgnoreCase("SYSTEM")) &&
						(!name.equalsIgnoreCase("SYSAUX")) &&
						(!name.equalsIgnoreCase(db_undo_tbs))) {
					Map<String, Component> comps = this.components.get(this.conName);
					for (String key : comps.keySet()) {
						Component comp = comps.get(key);
						if (comp.isProcessed() && comp.getDef_ts().equalsIgnoreCase(name)) {
							if (comp.isInstall())
								delta_kbytes += comp.getIns_def_kbytes();
							else {
								delta_kbytes += comp.getDef_ts_kbytes();
							}
						}
					}
				}

				// Each queue table owned by a user outside the listed system schemas adds 48 KB;
				// for example, 3 queues add 144.
				if (!name.equalsIgnoreCase(db_undo_tbs)) {
					String queueQuery = "SELECT count(*) FROM sys.dba_tables tb, sys.dba_queues q WHERE q.queue_table = tb.table_name AND tb.tablespace_name ='" + name + "' AND tb.owner NOT IN  ('SYS','SYSTEM','MDSYS','ORDSYS','OLAPSYS','XDB','LBACSYS','CTXSYS','ODM','DMSYS', 'WKSYS','WMSYS','SYSMAN','EXFSYS');";
					int delta_queues = Integer.parseInt((String) this.sql.quickSQL(this.conName, queueQuery).get(0));
					if (delta_queues > 0) {
						delta_kbytes += (delta_queues * 48);
					}

				}

				// For SYS's temporary tablespace, the accumulated delta is replaced, not added to,
				// by the fixed temporary minimum.
				if (tableSpaceIsSysTemporary(name, conName)) {
					delta_kbytes = Constants.c_temp_minsz_kb;
				}

				// A tablespace group name gets the same replacement; both checks issue their own
				// query on every row.
				if (sysTempTablespaceIsAGroup(name, conName)) {
					delta_kbytes = Constants.c_temp_minsz_kb;
				}

				// The undo minimum is the base size plus extra undo space. When local undo is off,
				// it is multiplied by the number of PDBs upgraded in parallel; for example, 4
				// gives four times the minimum. Extra space is requested only when the allocation
				// is below that minimum.
				if (name.equalsIgnoreCase(db_undo_tbs)) {
					minReqForUpgrade = Constants.c_undo_minsz_kb + SteadyUtils.get_addl_undo_space(conName, sql);

					String dbPropertyQuery = "SELECT COUNT(*) FROM DATABASE_PROPERTIES WHERE PROPERTY_NAME='LOCAL_UNDO_ENABLED' AND PROPERTY_VALUE='TRUE';";
					int local_undo_enabled = Integer.parseInt(
							(String) this.sql.quickSQL(this.conName, dbPropertyQuery).get(0));

					int pdbs_para = Integer.parseInt(constants.get("NUM_PDBS_UPG_IN_PARALLEL"));
					if ((local_undo_enabled == 0) && (pdbs_para > 1)) {
						minReqForUpgrade *= pdbs_para;
					}
					if (allocatedToTbs < minReqForUpgrade)
						delta_kbytes = minReqForUpgrade - inUse;
					else
						delta_kbytes = 0L;
				}

			// LogMiner space is added after the overrides above, so it also applies to undo and
			// temporary rows; it is nonzero only for SYSTEM and SYSAUX.
			delta_kbytes += calcLogMinerSpace(name);
				
				if (name.equalsIgnoreCase("SYSTEM")) {
					delta_kbytes += 100000L;
				}

				// Adds a 20% margin, rounded; for example, 50000 becomes 60000.
				delta_kbytes = Math.round(delta_kbytes * 1.2D);

				long reqForUpgrade = delta_kbytes;

				// For non-undo tablespaces, the minimum is current use plus the delta, with SYSAUX
				// raised to its floor; undo keeps the minimum set earlier.
				if (!name.equalsIgnoreCase(db_undo_tbs)) {
					minReqForUpgrade = inUse + reqForUpgrade;
					if ((name.equalsIgnoreCase("SYSAUX")) && (minReqForUpgrade < Constants.c_sysaux_minsz_kb))
						minReqForUpgrade = Constants.c_sysaux_minsz_kb;
				}
				// The figures above are in c_kb-divided units and are divided by c_kb once more;
				// the minimum is rounded up so it is never understated.
				minReqForUpgrade = (long) Math.ceil(minReqForUpgrade * 1.0D / Constants.c_kb);

				// Adding 511 before integer division nudges allocated up, and subtracting 511
				// nudges available down.
				allocatedToTbs = (allocatedToTbs + 511L) / Constants.c_kb;
				available = (available - 511L) / Constants.c_kb;
				inUse /= Constants.c_kb;

				reqForUpgrade = (long) Math.ceil(reqForUpgrade * 1.0D / Constants.c_kb);
				autoExtendAvail /= Constants.c_kb;
				long addAllocForUpgrade;
				// addAllocForUpgrade is the shortfall against current allocation, and toIncrease
				// the shortfall against allocation plus autoextend room. For example, minimum 900,
				// allocated 700 and available 1000 give 200 and 0.
				if (minReqForUpgrade > allocatedToTbs) {
					addAllocForUpgrade = minReqForUpgrade - allocatedToTbs;
				}
				else
				{
					addAllocForUpgrade = 0L;
				}
				long toIncrease;
				if (minReqForUpgrade <= available) {
					toIncrease = 0L;
				}
				else {
					toIncrease = minReqForUpgrade - available;
				}

				// get ts files info
				String dbaFilesQuery = "SELECT FILE_NAME || '#' || NVL(AUTOEXTENSIBLE, 'N/A') FROM " + (isTempTbs ? "SYS.DBA_TEMP_FILES" : "SYS.DBA_DATA_FILES") + " WHERE TABLESPACE_NAME ='" + name + "';";
				List<String> retListTmp = this.sql.quickSQL(this.conName, dbaFilesQuery);

				if (retListTmp != null) {
					for (String row : retListTmp) {
						String[] attsTmp = row.split("#");
						String fileName = attsTmp[0].trim();
						boolean aFileHasAutoExtendOn = attsTmp[1].trim().equalsIgnoreCase("yes");

						tsFiles.add(new TablespaceFile(fileName, aFileHasAutoExtendOn));
					}
				}

				// Relabelling happens after the file query so that query still used the raw group
				// name; the undo flag passed below compares the relabelled name.
				if (sysTempTablespaceIsAGroup(name, this.conName)) {
					name = "TMP_GROUP[" + name + "]";
				}

                Tablespace tb = new Tablespace(name, inUse, allocatedToTbs, autoExtendAvail, available, reqForUpgrade, toIncrease, minReqForUpgrade, addAllocForUpgrade, tsFiles, isTempTbs, name.equalsIgnoreCase(db_undo_tbs), isLocallyManaged, contents, maxExtents);

				// A repeated label replaces the earlier entry.
				props.put(name, tb);
			}
		}

		String undoManagementParamQuery = "SELECT value FROM sys.v$parameter WHERE name = 'undo_management';";
		// get(0) throws if the parameter query returns no rows.
		String db_undo = (String) this.sql.quickSQL(this.conName, undoManagementParamQuery).get(0);
		// Rollback segments are gathered only when undo is managed manually, from PUBLIC segments
		// and SYS segments other than SYSTEM.
		if (!db_undo.equalsIgnoreCase("AUTO")) {
			String rollbackSegsQuery = "SELECT segment_name||'#'||next_extent||'#'||max_extents||'#'||status FROM SYS.dba_rollback_segs WHERE owner='PUBLIC' OR (owner='SYS' AND segment_name != 'SYSTEM');";
			List<String> rollbackSegsList = this.sql.quickSQL(this.conName, rollbackSegsQuery);
			if (rollbackSegsList != null && !rollbackSegsList.isEmpty()) {
				for (String str : rollbackSegsList) {
					String[] items = str.split("#");
					String tmp_varchar1 = items[0];
					long tmp_num1 = Long.parseLong(items[1]);
					long tmp_num2 = Long.parseLong(items[2]);
					String p_status = items[3];
					try {
						// A failure for one segment is logged and the loop moves on to the next
						// segment.
						String rollbackSegmentsQuery = "SELECT tablespace_name||'#'||sum(bytes) FROM sys.dba_segments  WHERE segment_name = '" + tmp_varchar1 + "'  AND ROWNUM = 1 GROUP BY tablespace_name;";
						String[] tName = ((String) this.sql.quickSQL(this.conName, rollbackSegmentsQuery).get(0)).split("#");
						String p_tsname = tName[0];
						long sum_bytes = Long.parseLong(tName[1]);
						// Sizes below c_kb are reported as 1 rather than rounding down to 0.
						if (sum_bytes < Constants.c_kb) {
							sum_bytes = 1L;
						} else
							sum_bytes /= Constants.c_kb;
						String datafileQuery = "SELECT ROUND(SUM(DECODE(maxbytes, 0, 0,maxbytes-bytes)/" + Constants.c_kb + ")) FROM sys.dba_data_files WHERE tablespace_name='" + p_tsname + "';";
						String auto = (String) this.sql.quickSQL(this.conName, datafileQuery).get(0);

						// next_extent is scaled by c_kb and max_extents is passed unscaled.
						RSInfo rsInfo = new RSInfo(p_tsname, tmp_varchar1, p_status, tmp_num1/Constants.c_kb, tmp_num2, sum_bytes, Long.parseLong(auto));
						this.rsInfos.add(rsInfo);
					} catch (Exception ee) {
						this.logger.error(this.lang.entxt("EXCEPTION_ERROR"), ee, this.lang.txt("EXCEPTION_ERROR"));
					}
				}
			}
		}
		return new TablespaceUnit(this.conName, props);
	}

	/**
	 * Returns LogMiner space only for target version 23 or later with a source version from 19 to
	 * 21, and only for SYSAUX or SYSTEM. The query takes the largest per-segment total in KB among
	 * the listed SYSTEM-owned tables and truncates it to an int; any other case returns 0.
	 */
	private int calcLogMinerSpace(String tablespaceName) throws SQLException {
		if (
				Utilities.cmpVersions(config.getTargetVersion(), Version.V23) >= 0 // Target version is 23c and above
				&& Utilities.cmpVersions(config.getSourceVersion(), Version.V19) >= 0 // Source version is 19c and above
				&& Utilities.cmpVersions(config.getSourceVersion(), Version.V21) <= 0 // Source version is 21c and below
		) {

			String query = null;
			int delta_logminer_kbytes;

			if (tablespaceName.equalsIgnoreCase("SYSAUX"))
				query = "select max(sum(bytes)/1024) tablespace_size from dba_segments where " +
						"(segment_type='TABLE' or segment_type = 'TABLE PARTITION') " +
						"and segment_name IN ('LOGMNRC_DBNAME_UID_MAP', 'LOGMNR_AGE_SPILL$', " +
						"                'LOGMNR_DID$', 'LOGMNR_PDB_INFO$', " +
						"                'LOGMNR_PROCESSED_LOG$', 'LOGMNR_RESTART_CKPT$', " +
						"                'LOGMNR_RESTART_CKPT_TXINFO$', 'LOGMNR_SESSION_ACTIONS$', " +
						"                'LOGMNR_SESSION_EVOLVE$', 'LOGMNR_SPILL$', " +
						"                'LOGMNR_UID$', 'LOGSTDBY$APPLY_MILESTONE', " +
						"                'LOGSTDBY$FLASHBACK_SCN', 'LOGSTDBY$EVENTS', " +
						"                'LOGMNR_ERROR$', 'LOGMNR_FILTER$', " +
						"                'LOGMNR_GLOBAL$', 'LOGMNR_LOG$', " +
						"                'LOGMNR_PROFILE_PLSQL_STATS$', 'LOGMNR_PROFILE_TABLE_STATS$', " +
						"                'LOGSTDBY$HISTORY', 'LOGSTDBY$EDS_TABLES', " +
						"                'LOGSTDBY$PLSQL', 'LOGSTDBY$SCN', " +
						"                'LOGSTDBY$SKIP', 'LOGSTDBY$SKIP_TRANSACTION', 'LOGMNR_USER$') " +
						"and tablespace_name = 'SYSAUX' and owner='SYSTEM' group by segment_name;";
			else if (tablespaceName.equalsIgnoreCase("SYSTEM"))
				query = "select max(sum(bytes)/1024) tablespace_size from dba_segments where " +
						"(segment_type='TABLE' or segment_type = 'TABLE PARTITION') " +
						"and segment_name IN ('LOGMNRGGC_GTCS', 'LOGMNRGGC_GTLO', " +
						"                'LOGMNR_PARAMETER$', 'LOGMNR_SESSION$', " +
						"                'LOGSTDBY$PARAMETERS', 'REPL_SUPPORT_MATRIX', " +
						"                'ROLLING$CONNECTIONS', 'ROLLING$DATABASES', " +
						"                'ROLLING$DIRECTIVES', 'ROLLING$EVENTS', " +
						"                'ROLLING$PARAMETERS', 'ROLLING$PLAN', " +
						"                'ROLLING$STATISTICS', 'ROLLING$STATUS') and tablespace_name = 'SYSTEM' and owner='SYSTEM' group by segment_name;";
			if (query != null) {
				List<String> ret = this.sql.quickSQL(this.conName, query);
				if ((ret != null) && (!ret.isEmpty())) {
					delta_logminer_kbytes = (int) Double.parseDouble(ret.get(0));
					return delta_logminer_kbytes;
				}
			}
		}

		return 0;
	}

	/**
	 * Hint placed in the ts_qresult select: it is empty when QUERY_HINT_PARALLEL is NO_HINT and
	 * MATERIALIZE otherwise.
	 */
	private String excludeMaterialize() {
		Optional<String> degreeOpc = this.config.getTuneSetting(TuneSetting.QUERY_HINT_PARALLEL);
		if (degreeOpc.isPresent()) {
			String degree = degreeOpc.get();
			if (degree.equalsIgnoreCase("NO_HINT")) {
				return "";
			}
		}
		return "/*+ MATERIALIZE */";
	}

	/**
	 * Hint for the segments CTE. NO_HINT gives no hint. Without a RAC source cluster in a CDB, the
	 * result is MATERIALIZE plus PARALLEL(degree) when a degree is set. A RAC CDB with containers
	 * not open on all nodes gets no hint, and any error is logged as a warning and also gives no
	 * hint.
	 */
	private String tableSpacesHint() {
		Optional<String> degreeOpc = this.config.getTuneSetting(TuneSetting.QUERY_HINT_PARALLEL);

		if (degreeOpc.isPresent()) {
			String degree = degreeOpc.get();
			if (degree.equalsIgnoreCase("NO_HINT")) {
				return "";
			}
		}

		try {
			if ((this.config.getSourceCluster() == null) ||
					(this.config.getSourceCluster().getDbType() != DBType.RAC) ||
					(!this.config.isCdb())) {
				return (String) degreeOpc.map(s -> "/*+ MATERIALIZE PARALLEL(" + s + ") */").orElse("/*+ MATERIALIZE  */");
			}

			List<String> nonOpenContainers = ClusterwareUtils.getContainersNotOpenInAllNodes(this.config, this.logger, ((StageMethods) this.stage).isPre());
			if (nonOpenContainers.size() > 0) {
				return "";
			}

			return (String) degreeOpc.map(degree -> "/*+ MATERIALIZE PARALLEL(" + degree + ") */").orElse("/*+ MATERIALIZE  */");
		}
		catch (Exception e) {
			this.logger.warn(e.getMessage(), e);
		}
		return "";
	}

	/**
	 * True when any row comes back, meaning SYS's temporary tablespace is exactly tsName.
	 */
	private boolean tableSpaceIsSysTemporary(String tsName, String conName) throws SQLException {
		String tempTSQuery = "SELECT NULL FROM sys.dba_users WHERE username = 'SYS' AND temporary_tablespace = '" + tsName + "';";
		List<String> tempRet = sql.quickSQL(conName, tempTSQuery);

		if (tempRet != null && !tempRet.isEmpty()) {
			return true;
		}
		return false;
	}
	
	/**
	 * True when the group count is anything but 0, so tsName is the name of a tablespace group.
	 */
	private boolean sysTempTablespaceIsAGroup(String tsName, String conName) throws SQLException {
		String query = "SELECT count(1) FROM SYS.DBA_TABLESPACE_GROUPS WHERE GROUP_NAME = '" + tsName + "';";
		List<String> sysTempIsgroup = this.sql.quickSQL(conName, query);
		if (sysTempIsgroup != null && !sysTempIsgroup.isEmpty() && !sysTempIsgroup.get(0).trim().equals("0")) {
			return true;
		}
		return false;
	}
}
