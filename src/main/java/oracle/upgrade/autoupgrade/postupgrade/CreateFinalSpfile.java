package oracle.upgrade.autoupgrade.postupgrade;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.context.Constants;
import oracle.commons.utils.errors.CLU100;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.IO102;
import oracle.commonx.config.rac.StorageType;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.errors.CheckForErrors;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac.ASMUtils;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1009;
import oracle.upgrade.autoupgrade.utils.errors.UPG1517;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.io.DbCreateSpFile;
import oracle.upgrade.commons.io.pfile.PFileLocation;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.rac.SpFileUtils;

/**
 * Notes:
 * In this step the after-upgrade pfile is used to recreate a final spfile.
 * If there is more than one instance the step is more complicated.
 */

public class CreateFinalSpfile extends BackBone implements PostUpgradeStep {

    //Language
    private final Language lang = Language.getInstance();

    // AutoUpgrade parameters that control the behavior
    private final UpgradeConfig uc;
    // Logger
    private final UpgLogger logger;

    //Stage and target
    private final DbCreateSpFile dbCreateSpFile;
    private final String dbs;
    private final Database db;
    private final Stage stage;
    private final ExecuteSql executeSql;
    private final String home;
    private final boolean isSource;
    private final Map<String, PostActions.PostStatus> spfileStatusMap = new HashMap<>();
    private final Map<String, Exception> spfileExceptionMap = new HashMap<>();

    public CreateFinalSpfile(UpgradeConfig uc, UpgLogger logger, int jobId) {
        this(uc, logger, jobId, uc.isPatchingInNormalMode());
    }

    public CreateFinalSpfile(UpgradeConfig uc, UpgLogger logger, int jobId,
                                boolean isSource) {
        super(jobId);
        this.uc = uc;
        this.logger = logger;
        this.isSource = isSource;
        this.stage = getJob().getStage();
        this.executeSql = isSource ? ExecuteSql.execFromSource(logger, uc) : ExecuteSql.execFromTarget(logger, uc);

        db = isSource ? Database.useSource(logger, uc, stage.toString()) : Database.useTarget(logger, uc, stage.toString());

        this.home = isSource ? uc.getSourceHome() : uc.getTargetHome();

        CheckForErrors checkForErrors = new CheckForErrors(home, uc.getSID(), logger, uc.getIgnoreErrorsAry(), getJob());
        this.dbCreateSpFile = new DbCreateSpFile(uc, logger, this.executeSql, checkForErrors);

        uc.getRACInfo().getNodes().forEach(instance -> {
            spfileStatusMap.put(instance.getInstanceName(), PostActions.PostStatus.PENDING);
        });
        if (Constants.IS_WINDOWS) {
            dbs = "database";
        } else {
            dbs = "dbs";
        }
    }

    /**
     * Recreates the spfile locally from the after-upgrade pfile.
     */
    private void recreateSpfileLocally() {

        String dbname = uc.getSID();
        try {
            logger.info(lang.entxt("START", dbname));
            dbCreateSpFile.createSpfileFromAfterPfile();
            spfileStatusMap.put(uc.getInstanceName(), PostActions.PostStatus.SUCCESS);
        } catch (AutoUpgException e) {
            logger.error(lang.entxt("FINAL_SPFILE_CREATION_FAIL", e), e, lang.txt("FINAL_SPFILE_CREATION_FAIL", e));
            spfileStatusMap.put(uc.getInstanceName(), PostActions.PostStatus.FAILURE);
            AutoUpgException exception = new UPG1517(e);
            spfileExceptionMap.put(uc.getInstanceName(), exception);
        }

        logger.info(lang.entxt("STOP"));
    }

    /**
     * Recreates the spfile for RAC or ASM, either in ASM or on the filesystem of the nodes.
     */
    private void recreateSpfileOuterNodes() throws IO102, UPG1009 {

        logger.info(lang.entxt("START"));

        Instance myInstance = SpFileUtils.getCurrentInstance(uc);
        boolean isASM = SpFileUtils.isASM(myInstance);
        if (isASM) {
            ASMWork(myInstance);

        } else {
            filesystemWork(myInstance);
        }
        addJobContext(RollBackList.RAC_CREATED_SPFILE_IN_TARGET.name(), ":)");

        logger.info(lang.entxt("END"));
    }


    /**
     * Considers three scenarios of FileSystem file:
     * a)- A single file is shared among nodes (spfile not in local storage: NFS, ACFS, OCFS2)
     * b)- A single file is install in a shared dir (but it does not match SID) (NFS, ACFS, OCFS2)
     * c)- Multiple copies of spfile_[SID] in the same dir (GI managed)
     */
    private void filesystemWork(Instance myInstance) throws IO102, UPG1009 {

        logger.info(lang.entxt("START"));

        if (SpFileUtils.allNodesShareFilesystemSPfile(uc)) {
            //conditions a) and b)

            StorageType storageType = uc.getRACInfo().getStorageType();
            logger.info(storageType.name());

            if (storageType == StorageType.NFS) {
                singleSpFileOnNFS(myInstance);
            } else {
                singleSPFileOnFilesystem(myInstance);
            }
        } else {
            //scenario multiple.
            multipleSPFilesOnFilesystem(myInstance);
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * Special case for NFS shared spfile
     */
    private void singleSpFileOnNFS(Instance myInstance) {
        logger.info(lang.entxt("START"));
        try {

            String afterPfile = PFileLocation.getAfterPFileLocation(uc);
            String spfile = myInstance.getSpfile();
            Path oSpfile = Paths.get(spfile);

            logger.info(lang.entxt("CFS_M29", spfile));
            String suffix = oSpfile.getFileName().toString() + UpgradeUtilities.genUUID();
            Path bakSpfile = Paths.get(uc.path(UpgradeDirectory.TEMP_DIR).toString(), suffix);

            logger.info(lang.entxt("CFS_M30", oSpfile.toString(), bakSpfile.toString()));
            Files.copy(oSpfile, bakSpfile);

            SpFileUtils.createSPfileForNFS(uc, logger, afterPfile);

            spfileStatusMap.put(myInstance.getInstanceName(), PostActions.PostStatus.SUCCESS);
        } catch (IOException | SQLException sqlE) {
            logger.error(sqlE.getMessage(), sqlE);
            spfileStatusMap.put(myInstance.getInstanceName(), PostActions.PostStatus.FAILURE);
            spfileExceptionMap.put(myInstance.getInstanceName(), sqlE);
            return;
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * Takes care of cases a) and b) of a single SPfile shared across nodes using non local
     * storage
     */
    private void singleSPFileOnFilesystem(Instance myInstance) throws UPG1009 {
        logger.info(lang.entxt("START"));
        try {
            SpFileUtils.createSPfileOnce(uc, logger,
                    PFileLocation.getAfterPFileLocation(uc), uc.isPatchingInNormalMode());
            spfileStatusMap.put(myInstance.getInstanceName(), PostActions.PostStatus.SUCCESS);
        } catch (SQLException sqlE) {
            logger.error(sqlE.getMessage(), sqlE);
            spfileStatusMap.put(myInstance.getInstanceName(), PostActions.PostStatus.FAILURE);
            spfileExceptionMap.put(myInstance.getInstanceName(), sqlE);
            return;
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * Handles c) with multiple spfiles per server and distributes all spfile_sid
     */
    private void multipleSPFilesOnFilesystem(Instance myInstance) throws IO102 {

        logger.info(lang.entxt("START"));
        String afterUpgradePfile = PFileLocation.getAfterPFileLocation(uc);
        String spfileName = "spfile" + myInstance.getInstanceName() + ".ora";
        Path spfileDestinyFSF = Paths.get(uc.getTargetOracleBaseConfig(), dbs, spfileName);
        try {
            if (Files.exists(spfileDestinyFSF)) {
                logger.info(lang.entxt("CFS_M13", myInstance.getHostName(), spfileDestinyFSF.toString(), "spfile"));
                Files.delete(spfileDestinyFSF);
            }
        } catch (IOException e) {
            throw new IO102(e);
        }
        String spfileDestinyFS = spfileDestinyFSF.toString();
        String sqlCode = SpFileUtils.spfileCreation(spfileDestinyFS, afterUpgradePfile);
        ExecuteSql sql = ExecuteSql.execFromTarget(logger, uc);
        try {
            logger.info(lang.entxt("CFS_M1", myInstance.getHostName(), sqlCode));
            logger.info(lang.entxt("CFS_M2",
                    myInstance.getHostName(),
                    String.join(Constants.NEW_LINE, sql.quickSQL(sqlCode))));
            spfileStatusMap.put(myInstance.getInstanceName(), PostActions.PostStatus.SUCCESS);
        } catch (SQLException sqlE) {
            logger.error(sqlE.getMessage(), sqlE);
            spfileStatusMap.put(myInstance.getInstanceName(), PostActions.PostStatus.FAILURE);
            spfileExceptionMap.put(myInstance.getInstanceName(), sqlE);
            return;
        }

        //local fix done.
        //remote if cluster
        for (Instance instance : uc.getRACInfo().getNodes()) {

            if (instance.equals(myInstance)) {
                logger.info(lang.entxt("CFS_M11", instance.getHostName()));
                continue;
            }
            String spfileNameO = "spfile" + instance.getInstanceName() + ".ora";
            Path spfileDestinyFSFO = Paths.get(uc.getTargetOracleBaseConfig(), dbs, spfileNameO);
            try {
                ClusterwareUtils.copyTo(spfileDestinyFS,
                        spfileDestinyFSFO.toString(),
                        instance.getHostName(), logger, uc);
                spfileStatusMap.put(instance.getInstanceName(), PostActions.PostStatus.SUCCESS);
            } catch (CLU100 | IOException e) {
                logger.error(e.getMessage(), e);
                spfileStatusMap.put(instance.getInstanceName(), PostActions.PostStatus.FAILURE);
                spfileExceptionMap.put(instance.getInstanceName(), e);
            }
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * Points the default pfile to the ASM diskgroup
     * Remove existing pfile (if exists) and create a new one
     * <p>
     * 1.- spfileDestinyASM = The destiny name of the spfile, either an alias or a location derived from the spfile
     * 2.- createSPfileOnce ask the sqlplus or jdbc engine to execute the spfile creation
     *
     */
    private void ASMWork(Instance myInstance) throws IO102, UPG1009 {

        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("CFS_M3", myInstance.getHostName()));
        logger.info(lang.entxt("CFS_M5", myInstance.getHostName(), myInstance.getSpfile()));
        String suffix = "spfile" + uc.getDbName() + ".ora";
        logger.info(lang.entxt("CFS_M1", myInstance.getHostName(), "suffix=" + suffix));
        boolean spfileCanBeAnAlias = myInstance.getSpfile().endsWith(suffix);
        logger.info(lang.entxt("CFS_M1", myInstance.getHostName(), "spfileCanBeAnAlias=" + spfileCanBeAnAlias));
        String spfileDestinyASM;

        //Case 1. Alias on spfile. ASM.
        // CASE 1a
        // an alias is placed in the directory of the current spfile
        if (spfileCanBeAnAlias) {
            spfileDestinyASM = SpFileUtils.getSpfileDirLocation(myInstance.getSpfile()) + "/" + suffix;
        } else {
            spfileDestinyASM = myInstance.getSpfile().substring(0, myInstance.getSpfile().indexOf("/"));
        }
        String afterUpgradePfile = PFileLocation.getAfterPFileLocation(uc);
        try {
            SpFileUtils.createSPfileOnce(uc, logger, afterUpgradePfile, isSource);
            spfileStatusMap.put(myInstance.getInstanceName(), PostActions.PostStatus.SUCCESS);
        } catch (SQLException sqlE) {
            logger.error(sqlE.getMessage(), sqlE);
            spfileStatusMap.put(myInstance.getInstanceName(), PostActions.PostStatus.FAILURE);
            spfileExceptionMap.put(myInstance.getInstanceName(), sqlE);
            return;
        }

        if (spfileCanBeAnAlias) {

            // CASE 1b
            // will create the file pfile for the first server and will distribute to all the others.
            logger.info(lang.entxt("CFS_M6", myInstance.getHostName(), afterUpgradePfile));
            String existingPointerInFile = findASMPointer(myInstance.getHostName(), afterUpgradePfile);
            if (existingPointerInFile != null) {
                makePfilePointer(myInstance, spfileDestinyASM, existingPointerInFile);
            }
        }

        if (!uc.getRACInfo().isCrsUpgrade()) {
            String existingPointerInFile = findASMPointer(myInstance.getHostName(), afterUpgradePfile);
            makePfilePointer(myInstance, myInstance.getSpfile(), existingPointerInFile);
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * <p>
     * 1. Locates local copy and removes it
     * 2. Configures pfiles (in the right filesystem) pointing to ASM pool for all instances of the cluster (clean
     * before)
     * 3. Copies to all servers
     *
     * @param pointer if the pointer (a value not Spfile) it will use the pointer in all pfiles, irrespective of the
     *                destiny
     */
    private void makePfilePointer(Instance myInstance, String spfileDestinyASM, String pointer)
    throws IO102 {
        logger.info(lang.entxt("START"));
        final String dbs;
        if (Constants.IS_WINDOWS) {
            dbs = "database";
        } else {
            dbs = "dbs";
        }
        String pfileName = "init" + myInstance.getInstanceName() + ".ora";
        Path pfileLocation = Paths.get(uc.getTargetOracleBaseConfig(), dbs, pfileName);
        //remove pfile

        try {
            if (Files.exists(pfileLocation)) {
                logger.info(lang.entxt("CFS_M13", myInstance.getHostName(), pfileLocation, "pfile"));
                Files.delete(pfileLocation);
            }
        } catch (IOException e) {
            throw new IO102(e);
        }

        String pointerValue;
        if (pointer == null || spfileDestinyASM.equalsIgnoreCase(pointer)) {
            pointerValue = spfileDestinyASM;
        } else {
            pointerValue = pointer;
        }

        List<String> lines = Arrays.asList(
                "# created by AutoUpgrade " + LocalDateTime.now().toString(),
                "spfile='" + pointerValue + "'");

        StandardOpenOption[] options = new StandardOpenOption[]{
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE
        };
        try {
            logger.info(lang.entxt("CFS_M9", myInstance.getHostName(), pfileLocation.toString()));

            Files.write(pfileLocation, lines, options);
        } catch (IOException e) {
            throw new IO102(e);
        }

        // Copy pfile to other nodes
        for (Instance instance : uc.getRACInfo().getNodes()) {
            if (instance.equals(myInstance)) {
                logger.info(lang.entxt("CFS_M11", instance.getHostName()));
                continue;
            }
            logger.info(lang.entxt("CFS_M12", instance.getHostName()));
            String oPfileName = "init" + instance.getInstanceName() + ".ora";
            Path oPfileLocation = Paths.get(uc.getTargetOracleBaseConfig(), dbs, oPfileName);
            logger.info(lang.entxt("CFS_M10", instance.getHostName(), oPfileLocation.toString()));
            try {
                ClusterwareUtils.copyTo(pfileLocation.toString(), oPfileLocation.toString(), instance.getHostName(), logger, uc);
                spfileStatusMap.put(instance.getInstanceName(), PostActions.PostStatus.SUCCESS);
            } catch (CLU100 | IOException e) {
                logger.error(e.getMessage(), e);
                spfileStatusMap.put(instance.getInstanceName(), PostActions.PostStatus.FAILURE);
                spfileExceptionMap.put(instance.getInstanceName(), e);
            }
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * Scans the afterUG file to find the +ASM pointers
     */
    private String findASMPointer(String hostname, String afterUpgradePfile) throws IO102 {
        logger.info(lang.entxt("START"));
        try {
            //#ignored[*.spfile='+DATA/UG121/spfileug121.ora']
            //#ignoredig.spfile=+DATA/DG1/spfileUG121.ora
            Pattern pfilePointer = Pattern.compile("#ignored\\[*.spfile=(.*)]", Pattern.CASE_INSENSITIVE);
            String pointerOnOldInitFile = findPointer(pfilePointer, afterUpgradePfile, hostname);

            logger.info(lang.entxt("CFS_M20", hostname, pointerOnOldInitFile));

            Pattern existingPointer = Pattern.compile(".*spfile=(.*)", Pattern.CASE_INSENSITIVE);
            String initFile = String.join(Constants.FILE_SEP, uc.getTargetOracleBaseConfig(),
                    this.dbs, "init" + uc.getSID() + ".ora");
            final String existingPointerInInitFileOnTarget = findPointer(existingPointer, initFile, hostname);


            String finalValue;
            //check if the existing spfile= is an ASM file (new) or an alias
            logger.info(lang.entxt("CFS_M20", hostname, existingPointerInInitFileOnTarget));
            if (existingPointerInInitFileOnTarget == null) {
                return pointerOnOldInitFile;
            }
            Pattern pointerIsNotAnAlias = Pattern.compile("\\+.*spfile\\.\\d+\\.\\d+");
            Matcher m = pointerIsNotAnAlias.matcher(existingPointerInInitFileOnTarget);
            //not an ASM generated name: keep the pointer of the old init file
            if (!m.find()) {
                logger.info(lang.entxt("CFS_M19", hostname, pointerOnOldInitFile));
                return pointerOnOldInitFile;
            }
            //all other cases.
            //means DG is present and i can get the new name
            String posixSep = "/";
            String diskGroup = existingPointerInInitFileOnTarget.substring(0, existingPointerInInitFileOnTarget.indexOf(posixSep));
            String spfileDir = String.join(posixSep, diskGroup, uc.getDbName(), "PARAMETERFILE").toUpperCase(Locale.ENGLISH);
            List<String> listOfSpfiles = ASMUtils.listFilesInASM(spfileDir, uc, logger);
            String latestRow = listOfSpfiles.get(listOfSpfiles.size() - 1);
            final Pattern pattern = Pattern.compile(".*(spfile.*)\\s*");//spfile.251.96238765332
            final Matcher m2 = pattern.matcher(latestRow);
            if (m2.find()) {
                finalValue = spfileDir + posixSep + m2.group(1).trim(); //+DG1/ug121/parameterfile/spfile.251.96238765332
                logger.info(lang.entxt("CFS_M18", hostname, finalValue));

            } else {
                return pointerOnOldInitFile;
            }
            return finalValue;
        } catch (IOException e) {
            throw new IO102(e);
        }
    }


    /**
     * Searches a line in a text file and returns the value "pattern[(.*)]"
     * See #ignoredig.spfile=+DATA/DG1/spfileUG121.ora
     *
     * @param pattern    Pattern to match
     * @param path       File location
     * @param hostname   server name
     * @return part of the line where the pattern as the value returned
     */
    private String findPointer(Pattern pattern, String path, String hostname) throws IOException {
        if (!Files.exists(Paths.get(path))) {
            return null;
        }
        List<String> lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
        for (String line : lines) {
            Matcher m = pattern.matcher(line);
            if (m.find()) {
                String tempPointer = m.group(1).replace("'", "").trim();
                logger.info(lang.entxt("CFS_M7", hostname, tempPointer));
                return tempPointer;
            }
        }
        return null;
    }

     /**
     * Will shutdown local database if **not ASM**
     */
    private void databaseShutdownAndCleanup() throws AutoUpgException, IO102 {
        logger.info(lang.entxt("START"));

        boolean isFilesystem = !SpFileUtils.isASM(uc, logger);
        if (!isFilesystem) {
            return; //not needed. Nothing to stop.
        }
        //just down the database.
        logger.info(lang.entxt("CFS_M16", UpgradeSettings.getInstance().getHostname()));

        db.shutDownDatabase();
        UpgradeUtilities.deleteSpfile(logger, uc);
        logger.info(lang.entxt("STOP"));
    }


    @Override
    public void executeStep() throws CommonException {
        logger.info(lang.entxt("START"));
        //a) shutdown and cleanup
        // If you are not in ASM, I will shutdown the database.
        databaseShutdownAndCleanup();

        //b) recreate SPFILE
        if (!uc.getRACInfo().isRegisteredOnSrvctl() && !SpFileUtils.isASM(uc, logger)) {
            recreateSpfileLocally();
        } else {     //only executed at this place in RAC or isASM
            recreateSpfileOuterNodes();
        }
        logger.info(lang.entxt("STOP"));
    }

    @Override
    public String getMessage() {
        return lang.entxt("FINAL_SPFILE_CREATION");
    }

    @Override
    public String getDetails() {
        StringBuilder sb = new StringBuilder();
        for (Instance instance : uc.getRACInfo().getNodes()) {
            final String iName = instance.getInstanceName();
            if (spfileStatusMap.get(iName) == PostActions.PostStatus.FAILURE) {
                sb.append(lang.txt("FINAL_SPFILE_CREATION_DETAILS", uc.getSID(), lang.txt(spfileStatusMap.get(iName).name()), spfileExceptionMap.get(iName).toString()));
            } else {
                sb.append(lang.txt("FINAL_SPFILE_CREATION_DETAILS_NONE", uc.getSID(), lang.txt(spfileStatusMap.get(iName).name())));
            }
        }
        return sb.toString();
    }

    @Override
    public String getENDetails() {
        StringBuilder sb = new StringBuilder();
        for (Instance instance : uc.getRACInfo().getNodes()) {
            final String iName = instance.getInstanceName();
            if (spfileStatusMap.get(iName) == PostActions.PostStatus.FAILURE) {
                sb.append(lang.entxt("FINAL_SPFILE_CREATION_DETAILS", uc.getSID(), lang.entxt(spfileStatusMap.get(iName).name()), spfileExceptionMap.get(iName).toString()));
            } else {
                sb.append(lang.entxt("FINAL_SPFILE_CREATION_DETAILS_NONE", uc.getSID(), lang.entxt(spfileStatusMap.get(iName).name())));
            }
        }
        return sb.toString();
    }
}
