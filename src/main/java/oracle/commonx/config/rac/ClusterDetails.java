/*
 * Builds a RACPojo describing a database's cluster setup by parsing text and row lists returned by
 * the SrvctlScannable. buildPojo is the only public entry point: it first loads the configuration
 * output (setStrDetails), then the environment-variable text and instance status, and derives each
 * field by matching "Key: value" lines with regexInfo and findWhat. The three cached strings
 * srvctlConfigOut, instanceRunning and strEnvVars are filled by the set methods and read by the
 * parsing helpers, so those helpers only give meaningful results after the matching setter has
 * run. Missing values fall back to "N/A", to a second query, or to a ConfigurationError.
 */
package oracle.commonx.config.rac;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.boot.BootSettings;
import oracle.commons.pojo.RacConfigInfo;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.utils.pojos.DBType;
import oracle.commonx.utils.pojos.Instance;
import oracle.commonx.utils.pojos.RACPojo;

public class ClusterDetails {
    private final Language lang = Language.getInstance();
    /**
     * Source of every raw string and row list parsed here; CommonException from its config, status
     * and environment calls is caught in the set methods and turned into a null field.
     */
    private final SrvctlScannable srvctlConfig;
    private final UpgLogger logger;
    /**
     * May be null; only diskGroups consults it, as a fallback when the configuration output names
     * no disk groups.
     */
    private final RacConfigInfo validator;
    /**
     * Null means no configuration output was obtained; getDBType then reports STANDALONE and
     * buildPojo either takes the non-cluster branch or fails.
     */
    private String srvctlConfigOut = null;
    private String instanceRunning;
    private String strEnvVars;

    public ClusterDetails(final UpgLogger logger, final SrvctlScannable srvctlConfig,
                          final RacConfigInfo validator) {
        this.logger = logger;
        this.srvctlConfig = srvctlConfig;
        this.validator = validator;
    }

    /**
     * Logs and swallows CommonException, leaving the field null, so buildPojo decides whether
     * missing output is acceptable.
     */
    private void setStrDetails() {
        logger.info(lang.entxt("START"));
        try {
            this.srvctlConfigOut = this.srvctlConfig.getSrvctlConfigOutput();
        } catch (final CommonException e) {
            this.srvctlConfigOut = null;
            logger.info(lang.entxt("UCM_52", e), e);
        }

        logger.info(lang.entxt("END"));
    }

    private void setInstancesRunning() {
        try {
            this.instanceRunning = this.srvctlConfig.getInstancesStatus();
        } catch (final CommonException e) {
            this.instanceRunning = null;
            logger.info(lang.entxt("UCM_62", e), e);
        }
    }

    private void setStrEnvVars() {
        try {
            this.strEnvVars = this.srvctlConfig.getEnvVarsInSrvctl();
        } catch (final CommonException e) {
            this.strEnvVars = null;
            logger.info(lang.entxt("UCM_53", e), e);
        }
    }

    /**
     * MULTILINE lets ^ anchor at the start of every line of the multi-line command output, not
     * only at the start of the whole text.
     */
    private Matcher regexInfo(final String regex, final String what) {
        final Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
        return pattern.matcher(what);
    }

    /**
     * Returns the first matching line with the key prefix stripped and trimmed, or null when
     * nothing matches or the value is blank. Example: line "Type: RAC" with prefix "^Type:\\s"
     * yields "RAC". Each caller passes a fresh matcher, so only the first occurrence is ever read.
     */
    private String findWhat(final Matcher m, final String regex) {
        if (!m.find()) {
            return null;
        }
        final String clean = m.group(0).replaceAll(regex, "").trim();
        if (clean.length() == 0) {
            return null;
        }
        return clean;
    }

    /**
     * Three fallbacks: no output gives STANDALONE, output without a Type line gives SINGLE, and a
     * Type value that is not an exact enum constant name (valueOf is case-sensitive) is logged and
     * treated as RAC.
     */
    private DBType getDBType() {
        if (this.srvctlConfigOut == null) {
            return DBType.STANDALONE;
        }

        final Matcher m = this.regexInfo("^Type:\\s.*", this.srvctlConfigOut);
        final String clusterType = this.findWhat(m, "^Type:\\s");

        if (clusterType == null) {
            return DBType.SINGLE;
        } else {
            try {
                return DBType.valueOf(clusterType);
            } catch (final IllegalArgumentException iae) {
                logger.warn("clusterType " + clusterType + "->" + iae.getMessage());
                return DBType.RAC;
            }
        }
    }

    /**
     * Non-cluster databases count as all running without any query. For a cluster, a missing
     * status is a ConfigurationError, and one "not running" anywhere in the status text makes the
     * result false.
     */
    private boolean allInstancesRunning(final boolean clusterDatabase) {
        if (!clusterDatabase) {
            return true;
        }
        setInstancesRunning();
        if (this.instanceRunning == null) {
            throw new ConfigurationError(lang.entxt("RD_M18"));
        }

        return !this.instanceRunning.contains("not running");
    }

    /**
     * Needs srvctlConfigOut to be non-null; buildPojo only calls it after ruling out null output.
     */
    private String mountPoints() {
        final Matcher m = this.regexInfo("^Mount\\s+point\\s+paths:\\s.*", this.srvctlConfigOut);

        final String mountPoints = this.findWhat(m, "^Mount\\s+point\\s+paths:\\s");

        if (mountPoints == null) {
            return null;
        }

        final String mountPointsClean = mountPoints.trim();

        if (mountPointsClean.length() == 0) {
            return null;
        }

        return mountPointsClean;
    }

    /**
     * Prefers the srvctl "Disk Groups:" value; otherwise joins the validator's ASM disk groups
     * with commas, e.g. ["DATA","RECO"] gives "DATA,RECO". A null result makes buildPojo detect
     * the storage type instead of assuming ASM.
     */
    private String diskGroups() {
        logger.info(lang.entxt("DISK_GROUPS_START"));
        final Matcher m = this.regexInfo("^Disk\\s+Groups:\\s.*", this.srvctlConfigOut);
        final String diskGroups = this.findWhat(m, "^Disk\\s+Groups:\\s");
        if (diskGroups != null && !diskGroups.trim().isEmpty()) {
            logger.info(lang.entxt("DISK_GROUPS_RESULT", diskGroups));
            return diskGroups.trim();
        }
        logger.info(lang.entxt("DISK_GROUPS_SRVCTL_EMPTY"));
        if (validator != null) {
            final List<String> diskGroupsQuery = validator.getASMDiskGroups();
            if (diskGroupsQuery != null && !diskGroupsQuery.isEmpty()) {
                final String diskGroupsFromQuery = String.join(",", diskGroupsQuery);
                logger.info(lang.entxt("DISK_GROUPS_RESULT", diskGroupsFromQuery));
                return diskGroupsFromQuery;
            }
        }
        logger.info(lang.entxt("DISK_GROUPS_NOT_PRESENT"));
        return null;
    }

    private String getPwFile() {
        final Matcher m = this.regexInfo("^Password\\sfile:.*", this.srvctlConfigOut);
        final String pwfile = this.findWhat(m, "^Password\\sfile:\\s");
        logger.info("Password file: " + pwfile);
        return pwfile;
    }

    /**
     * Takes the "Spfile:" value from the configuration output and, only if absent, asks the
     * scannable's query; both missing raises ConfigurationError. In buildPojo it can run twice
     * (directly and via getStorageTypeOptional), repeating the query and logging.
     */
    private String getSpfileLoc() {
        logger.info(lang.entxt("START"));

        final Matcher matcher = this.regexInfo("^Spfile:.*", this.srvctlConfigOut);
        final String spfileSrvctl = this.findWhat(matcher, "^Spfile:\\s");
        logger.info(lang.entxt("RACD_M2", spfileSrvctl));

        if (spfileSrvctl == null) {
            final String spfileGVInstance = this.srvctlConfig.getSpfileLocationFromQuery();
            logger.info(lang.entxt("RACD_M3", spfileGVInstance));
            if (spfileGVInstance == null) {
                throw new ConfigurationError(lang.entxt("SPFILE_ERROR", BootSettings.utilityName.get()));
            } else {
                return spfileGVInstance;
            }
        }
        logger.info(lang.entxt("END"));
        return spfileSrvctl;
    }

    /**
     * Read the instance-specific SPFILE and perform comparison
     */
    private String getSpfileDetails(final String spfileLocation) {
        logger.info(lang.entxt("SPFILE_QUERY"));
        logger.info(lang.entxt("RACD_M1", spfileLocation));
        // Rows look like "INSTANCE_2@/path/spfile.ora"; a row without '@' is taken to use the
        // common spfileLocation.
        final List<String> list = srvctlConfig.getSpfileLocation();
        final List<String> processedRows = new ArrayList<>();
        for (final String row : list) {
            logger.info("row " + row);
            // e.g. INSTANCE_2@/path/to/dbs/spfile.ora
            final String[] parts = row.split("@");
            final String instanceID = parts[0];
            final String spfile;
            if (parts.length == 1) {
                spfile = spfileLocation;
            } else {
                spfile = parts[1];
            }
            // Rows whose spfile equals the common location ignoring case are rewritten with
            // spfileLocation's spelling; others are kept verbatim. Example: common
            // "+DATA/db/spfile.ora", row "I2@+data/db/spfile.ora" becomes
            // "I2@+DATA/db/spfile.ora"; the rows are then joined with commas.
            if (spfile.equalsIgnoreCase(spfileLocation)) {
                processedRows.add(String.join("@", instanceID, spfileLocation));
            } else {
                processedRows.add(row);
            }
        }
        return String.join(",", processedRows);
    }

    /**
     * Returns the value of an ORACLE_UNQNAME= line, or null when the environment text was
     * unavailable or has no such line.
     */
    private String getEnvUnqName() {
        if (this.strEnvVars == null) {
            return null;
        }
        final Matcher m = this.regexInfo("^ORACLE_UNQNAME=.*", this.strEnvVars);
        final String unqName = this.findWhat(m, "^ORACLE_UNQNAME=");
        logger.info(lang.entxt("UCM_58", unqName));
        return unqName;
    }

    private String getEnvTnsAdmin() {
        if (this.strEnvVars == null) {
            return null;
        }
        final Matcher m = this.regexInfo("^TNS_ADMIN=.*", this.strEnvVars);
        final String tnsAdmin = this.findWhat(m, "^TNS_ADMIN=");
        logger.info(lang.entxt("UCM_59", tnsAdmin));
        return tnsAdmin;
    }

    /**
     * Each node row must be "instance@host@spfile" with at least three '@'-separated parts,
     * otherwise the indexing throws ArrayIndexOutOfBoundsException.
     */
    private List<Instance> getNodeInstanceInfos(final String spfileLocationFromSrvctl) {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("RD_M1", spfileLocationFromSrvctl));
        final List<Instance> instanceList = new ArrayList<>();
        final List<String> nodeInfo = this.srvctlConfig.getNodeInstanceInfo();
        if (nodeInfo == null || nodeInfo.isEmpty()) {
            logger.error(lang.entxt("UCM_54"));
            // A placeholder instance is returned instead of an empty list, so callers always get
            // at least one node.
            return Collections.singletonList(new Instance("N/A", "N/A", "null"));
        }

        logger.info(lang.entxt("RD_M2", nodeInfo.toString()));
        logger.info(lang.entxt("RD_M3"));
        for (final String row : nodeInfo) {
            logger.info(lang.entxt("RD_M4", row));
            final String[] part = row.split("@");
            final String instanceName = part[0];
            final String hostName = part[1];
            final String spfile = part[2];
            // All three branches keep the row's instance and host; the matching branch only
            // differs by storing the srvctl spelling of an spfile path that equals the row's
            // ignoring case.
            if (spfileLocationFromSrvctl == null) {
                logger.info("Creating Instance A[" + instanceName + "|" + hostName + "|" + spfile + "]");
                instanceList.add(new Instance(instanceName, hostName, spfile));
            } else if (spfile.equalsIgnoreCase(spfileLocationFromSrvctl)) {
                logger.info("Creating Instance B[" + instanceName + "|" + hostName + "|" + spfileLocationFromSrvctl
                        + "]");
                instanceList.add(new Instance(instanceName, hostName, spfileLocationFromSrvctl));
            } else {
                logger.info("Creating Instance C[" + instanceName + "|" + hostName + "|" + spfile + "]");
                instanceList.add(new Instance(instanceName, hostName, spfile));
            }
        }
        logger.info(lang.entxt("RD_M5"));
        // getDBType reads srvctlConfigOut, so a RACOneNode type is only possible when
        // configuration output exists.
        if (this.getDBType() != DBType.RACOneNode) {
            return instanceList;
        } else {
            return this.generateRacOneList(instanceList);
        }
    }

    /**
     * For RAC One Node, the list is returned unchanged when there are no candidate servers or as
     * many candidates as instances; otherwise the instance found on a candidate host is kept and
     * one synthesized instance is added for every other candidate.
     */
    private List<Instance> generateRacOneList(final List<Instance> instanceList) {
        logger.info(lang.entxt("RD_M6"));
        final List<String> candidates = this.getCandidateServers();
        logger.info(lang.entxt("RD_M7", candidates.toString()));
        if (candidates.isEmpty()) {
            logger.info(lang.entxt("RD_M17", instanceList.toString()));
            return instanceList;
        }

        final List<Instance> finalInstances = new ArrayList<>();
        if (candidates.size() == instanceList.size()) {
            return instanceList;
        }
        final Instance currentInstance = findCurrentInstance(candidates, instanceList);
        logger.info(lang.entxt("RD_M8",
                currentInstance.getInstanceName(), currentInstance.getHostName(), currentInstance.getSpfile()));
        finalInstances.add(currentInstance);

        for (final String candidate : candidates) {
            if (candidate.compareTo(currentInstance.getHostName()) == 0) {
                logger.info(lang.entxt("RD_M9", candidate));
            } else {
                logger.info(lang.entxt("RD_M10", candidate));
                final String spfile = currentInstance.getSpfile();
                final String candidateInstanceName;
                final String iName = currentInstance.getInstanceName().toLowerCase(Locale.ENGLISH).trim();
                // Compares the last two characters; a name shorter than two characters makes
                // substring throw.
                final int startIdx = iName.length() - 2;

                logger.info(lang.entxt("RD_M11", iName));

                // Example: current "orcl_1" gives candidate name "orcl_2"; any name not ending in
                // "_1" has "_2" replaced by "_1". String.replace changes every occurrence, not
                // just the suffix.
                if (iName.substring(startIdx).compareToIgnoreCase("_1") == 0) {
                    logger.info(lang.entxt("RD_M12"));
                    candidateInstanceName = currentInstance.getInstanceName().replace("_1", "_2");
                } else {
                    logger.info(lang.entxt("RD_M13"));
                    candidateInstanceName = currentInstance.getInstanceName().replace("_2", "_1");
                }

                logger.info(lang.entxt("RD_M14", candidateInstanceName));
                final String candidateSpFile;
                // ASM paths start with '+' and are shared by instances, so they stay unchanged;
                // other paths get the instance name swapped, e.g. "/u01/dbs/spfileorcl_1.ora"
                // becomes "/u01/dbs/spfileorcl_2.ora".
                if (spfile.startsWith("+")) {
                    // ASM
                    candidateSpFile = spfile;
                } else {
                    candidateSpFile = spfile.replace(currentInstance.getInstanceName(), candidateInstanceName);
                }
                logger.info(lang.entxt("RD_M15", candidateInstanceName, candidate, candidateSpFile));
                finalInstances.add(new Instance(candidateInstanceName, candidate, candidateSpFile));
            }
        }
        logger.info(lang.entxt("RD_M16", finalInstances.toString()));
        logger.info(lang.entxt("END"));
        return finalInstances;
    }

    /**
     * Scans candidates in order and returns the first instance whose host equals the candidate
     * ignoring case or starts with candidate plus "." (short name of a qualified host); the result
     * uses the candidate's spelling as host. No match raises IllegalStateException.
     */
    private Instance findCurrentInstance(final List<String> candidates, final List<Instance> instanceList) {
        Instance currentInstance = null;
        boolean found = false;
        for (final String candidate : candidates) {
            for (final Instance instance : instanceList) {
                if (instance.getHostName().equalsIgnoreCase(candidate)
                        || instance.getHostName().toLowerCase().startsWith(candidate.toLowerCase() + ".")) {
                    currentInstance = new Instance(instance.getInstanceName(), candidate, instance.getSpfile());
                    found = true;
                    break;
                }
            } // end inner for loop
            if (found) {
                break;
            }
        } // end outer for loop

        if (currentInstance == null) {
            throw new IllegalStateException();
        }
        return currentInstance;
    }

    /**
     * Splits the "Candidate servers:" value on commas without trimming entries; a missing line
     * gives an empty list.
     */
    private List<String> getCandidateServers() {
        logger.info(lang.entxt("START"));
        final Matcher candidatesMatcher = this.regexInfo("^Candidate\\s+servers:.*", this.srvctlConfigOut);
        final String candidateServers = this.findWhat(candidatesMatcher, "^Candidate\\s+servers:\\s+");
        logger.info(lang.entxt("UCM_61", candidateServers));
        if (candidateServers != null) {
            return Arrays.asList(candidateServers.split(","));
        }
        return Collections.emptyList();
    }

    /**
     * Storage is detected from the spfile location, which getSpfileLoc fetches again here.
     */
    private Optional<StorageType> getStorageTypeOptional() throws CommonException {
        final Optional<StorageType> storageType;
        storageType = ClusterwareUtils.detectStorageType(getSpfileLoc(), logger);
        return storageType;
    }

    public RACPojo buildPojo() {
        this.setStrDetails();

        final boolean isClusterDatabase = this.srvctlConfig.isClusterDatabase();
        // A non-cluster database without configuration output gets a minimal pojo whose type is
        // STANDALONE (because the output is null); a cluster database without output is a
        // configuration error.
        if (this.srvctlConfigOut == null && !isClusterDatabase) {
            this.logger.info(lang.entxt("DBV_M2"));
            final List<Instance> instance = this.getNodeInstanceInfos(null);
            return new RACPojo.RACPojoBuilder()
                    .nodes(instance)
                    .dbType(this.getDBType())
                    .tnsRAC("N/A")
                    .oracleUnqName("N/A")
                    .build();
        } else if (this.srvctlConfigOut == null) {
            throw new ConfigurationError(lang.entxt("RD_M18"));
        }
        // Must run before getEnvUnqName, getEnvTnsAdmin and the crsUpgrade check, which all read
        // strEnvVars.
        this.setStrEnvVars();
        final boolean instRunning = this.allInstancesRunning(isClusterDatabase);

        final String unqName = this.getEnvUnqName();
        final String tnsAdmin = this.getEnvTnsAdmin();

        final String spfileLocation = this.getSpfileLoc();
        final List<Instance> instance = this.getNodeInstanceInfos(spfileLocation);
        final String tnsRAC = tnsAdmin != null ? tnsAdmin : "N/A";
        final String oracleName = unqName != null ? unqName : "N/A";

        final String mountPoints = this.mountPoints();
        final String diskGroups = this.diskGroups();

        final DBType type = this.getDBType();
        final String spFileDetails = this.getSpfileDetails(spfileLocation);
        // True whenever environment text was retrieved, even if it holds no ORACLE_UNQNAME or
        // TNS_ADMIN line.
        final boolean crsUpgrade = !Objects.isNull(this.strEnvVars);
        final StorageType storageType;
        // Disk groups present means ASM storage
        if (diskGroups != null) {
            storageType = StorageType.ASM;
        } else {
            // Without disk groups the type comes from ClusterwareUtils; a CommonException or an
            // empty result both end in ConfigurationError.
            final Optional<StorageType> storageTypeOpt;
            try {
                storageTypeOpt = this.getStorageTypeOptional();
            } catch (final CommonException e) {
                throw new ConfigurationError(e.getMessage(), e);
            }
            if (!storageTypeOpt.isPresent()) {
                throw new ConfigurationError(lang.txt("RD_M19"));
            }
            storageType = storageTypeOpt.get();
            logger.info(lang.entxt("RD_M20", storageType.name()));
        }
        return new oracle.commonx.utils.pojos.RACPojo.RACPojoBuilder()
                .storageType(storageType)
                .nodes(instance)
                .pwFile(this.getPwFile())
                .mountPointPaths(mountPoints)
                .diskGroups(diskGroups)
                .spfile(spfileLocation)
                .dbType(type)
                .isClusterwareResource(isClusterDatabase)
                .crsUpgrade(crsUpgrade)
                .spfileDetails(spFileDetails)
                .tnsRAC(tnsRAC)
                .oracleUnqName(oracleName)
                .instancesRunnng(instRunning)
                .build();
    }
}
