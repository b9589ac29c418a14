package oracle.commonx.rac;

import static java.lang.Long.parseLong;
import static java.util.Arrays.asList;
import static oracle.commons.context.Constants.FILE_SEP;
import static oracle.commons.context.Constants.NEW_LINE;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CLU100;
import oracle.commons.utils.errors.CLU101;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.config.rac.StorageType;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.pojos.DBType;
import oracle.commonx.utils.pojos.Instance;

/**
 * A general class containing utilities to execute various commands against
 * remote computers in the cluster.
 *
 */
public class ClusterwareUtils {

    private static final String windowsCmd = Constants.WINDOWS_CMD_PTH;
    private static final String windowsCmdPar = "/C";
    private static final String shell = Constants.IS_WINDOWS ? windowsCmd : "ksh";
    private static final String cmdPar = Constants.IS_WINDOWS ? "/C" : "-c";
    private static final String cmdExt = Constants.IS_WINDOWS ? ".bat" : ".sh";
    private static final String options = "-o StrictHostKeyChecking=no -o BatchMode=yes";
    private static final String auTag = "AutoUpgrade";
    private static final String controlString = "AutoUpgradeImSur3Th3Fil3IsH3r3BOY" + auTag;
    private static final String SHARED_FS_TEST_FILE_NAME = "au.witness";
    private static final Language lang = Language.getInstance();
    private static RunSrvm runSrvm = null;
    private static Class<?> loadClass = null;
    private static boolean isTestEnv = false;
    private static boolean isWindows = Constants.IS_WINDOWS;
    private static boolean isSolaris = Constants.IS_SOLARIS;

    protected ClusterwareUtils() {
    }

    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Checks whether the given path is on a file system shared by all the
     * nodes in the cluster. It first writes a file in the path location and
     * then checks if all the nodes can see this file.
     *
     * @param instances A list of all nodes in the cluster on which to check for
     *                  the file.
     * @param oracleSid The current instance
     * @param path      The path to check (no error checking is done on the
     *                  path so this needs to be valid).
     * @param logger    the logger
     * @param oracleHome The ORACLE_HOME for windows
     * @return true if the file is visible on all the nodes or false otherwise.
     * @throws CLU100 when one of the underlying windows RPC commands fail.
     * @throws IOException When one of the POSIX copies or commands fail.
     */
    public static synchronized boolean checkSharedFs(List<Instance> instances, String oracleSid, String path, final UpgLogger logger,
            String oracleHome) throws CLU100, IOException {

        Language lang = Language.getInstance();
        logger.info(lang.entxt("START"));
        String fileStr = SHARED_FS_TEST_FILE_NAME;
        Path testFile = Paths.get(path, fileStr);
        logger.info(lang.entxt("CLU_M4", testFile.toString()));
        int nodes = 0;

        try {
            if (instances.size() == 1) {
                return true;
            }

            if (!Files.isWritable(Paths.get(path))) {
                // find any dir to write
                Optional<Path> writableSubDir
                        = Utilities.findWritableSubdirectory(path, 1);
                if (!writableSubDir.isPresent()) {
                    throw new IOException(lang.txt("CLU_M3", path));
                }

                testFile = writableSubDir.get().resolve(fileStr);
            }

            logger.info(lang.entxt("CLU_M4", testFile.toString()));
            Files.write(testFile, new byte[0]);
            for (Instance instance : instances) {
                if (instance.isLocalNode(oracleSid)) {
                    nodes++;
                    continue;
                }

                if (fileExists(testFile.toString(), instance.getHostName(), logger, oracleHome)) {
                    nodes++;
                } else {
                    return false;
                }
            }
        } finally {
            Files.deleteIfExists(testFile);
        }

        logger.info(lang.entxt("CLU_M5", testFile.toString(), nodes, instances.size()));
        return nodes == instances.size();
    }

    /**
     * Checks whether orabase_config is on a shared filesystem.
     *
     * @param config  a configuration object
     * @param logger  the logger
     * @return true if ORACLE_BASE_CONFIG is shared.
     * @throws CLU100 when one of the underlying windows RPC commands fail.
     * @throws IOException When one of the POSIX copies or commands fail.
     */
    public static boolean isSourceOrabaseConfigSharedFileSystem(
            CommonConfig config, final UpgLogger logger)
            throws CLU100, IOException {

        // Same configration is used in restore
        boolean isRestoration = config.isRestoration();
        String oracleHome = isRestoration
                ? config.getSourceHome() : config.getTargetHome();

        return checkSharedFs(config.getSourceCluster().getNodes(), 
            config.getSid(),
            config.getSourceOracleBaseConfig(), logger, oracleHome);
    }

    /**
     * Checks whether orabase_config is on a shared filesystem.
     *
     * @param config  a configuration object
     * @param logger  the logger
     * @return true if ORACLE_BASE_CONFIG is shared.
     * @throws CLU100 when one of the underlying windows RPC commands fail.
     * @throws IOException When one of the POSIX copies or commands fail.
     */
    public static boolean isTargetOrabaseConfigSharedFileSystem(
            CommonConfig config, final UpgLogger logger)
            throws CLU100, IOException {

        // Same configration is used in restore
        boolean isRestoration = config.isRestoration();
        String oracleHome = isRestoration
                ? config.getSourceHome() : config.getTargetHome();

        return checkSharedFs(config.getSourceCluster().getNodes(), 
            config.getSid(),
            config.getTargetOracleBaseConfig(), logger, oracleHome);
    }
    
    /**
     * Obtains the containers that are in status different than 'OPEN' in all nodes of the RAC
     * Source or target binaries are used depending on the parameter
     * 
     * @param config the source configuration
     * @param logger the logger
     * @param isPre true if source binaries need to be used
     * @return list of containers that are not open in all nodes
     */
    public static List<String> getContainersNotOpenInAllNodes(
            CommonConfig config, final UpgLogger logger, boolean isPre) {
        Language lang = Language.getInstance();
        logger.info(lang.entxt("START"));

        if (config.getSourceCluster().getDbType() != DBType.STANDALONE && config.isCdb()) {
            String query
                    = "SELECT NAME FROM (\n"
                    + "SELECT COUNT(1),NAME\n"
                    + "FROM GV$PDBS\n"
                    + "WHERE UPPER(OPEN_MODE)=UPPER('READ WRITE') OR UPPER(OPEN_MODE)=UPPER('READ ONLY')\n"
                    + "GROUP BY NAME\n"
                    + "HAVING COUNT(1) != (SELECT COUNT(1) FROM GV$INSTANCE));";

            ExecuteSql sql;
            if (isPre) {
                sql = ExecuteSql.execFromSource(logger, config);
            } else {
                sql = ExecuteSql.execFromTarget(logger, config);
            }

            try {
                return sql.quickSQL(query);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage());
            }
        }
        throw new IllegalArgumentException("No Containers");
    }

    public static boolean isDatabaseInstanceOpenSQL(CommonConfig config, final UpgLogger logger, boolean runOnTarget) {

        logger.info(lang.entxt("START"));
        String query = "SELECT instance_name, status FROM GV$INSTANCE;";
        ExecuteSql sql;
        if (runOnTarget) {
            sql = ExecuteSql.execFromTarget(logger, config);
        } else {
            sql = ExecuteSql.execFromSource(logger, config);
        }

        try {
            List<String> instances = sql.quickSQL(query);
            logger.info(instances.toString());
            for (String instance : instances) {
                if (instance.contains(config.getDbName()) && instance.contains("OPEN")) {
                    logger.info(lang.entxt("STOP"));
                    return true;
                }
            }
        } catch (SQLException ignore) {
            logger.info(lang.entxt("STOP"));
            return false;
        }

        logger.info(lang.entxt("STOP"));
        return false;
    }

    private static String getClusterErrMsg(Exception e) {
        String retStr = null;
        if (e.getCause() != null) {
            retStr = e.getCause().toString(); 
            if (retStr == null) {
                retStr = e.getCause().getCause().toString(); 
            }
        }
        
        if (retStr == null) {
            retStr = e.getMessage();
        } else {
            retStr += Constants.NEW_LINE + e.getMessage();
        }
        return retStr;
    }
    
    /**
     * Copies a remote file to a local location.
     * @param remotePath The remote location - the file you want to get. You need
     *                   to make sure you have read privilege on the file.
     * @param localPath The local path where you want to copy the file. Password
     *                  is assumed to be set up so that it's not asked for
     *                  password. Also you need to make sure you have write
     *                  permission on the file.
     * @param hostname The hostname of the remote host.
     * @param logger
     * @param config
     * @throws CLU100 When an error happens during windows RPC calls.
     * @throws IOException When file operations fail on local disk.
     */
    public static void copyFrom(String remotePath, String localPath,
            String hostname, final UpgLogger logger, CommonConfig config)
            throws IOException, CLU100 {
        copyFrom(remotePath, localPath, hostname, logger, config, false);
    }
    
    // remote copy may fail as the file is not there so just log an error but
    // keep running normally.
    public static void copyFrom(String remotePath, String localPath,
            String hostname, final UpgLogger logger, CommonConfig config, 
                    boolean isReportError)
            throws IOException, CLU100 {
        logger.info(lang.entxt("START"));

        if (isWindows) {
            copyFromWindows(remotePath, localPath, hostname, logger, config);
        } else {
            copyFromPosix(remotePath, localPath, hostname, logger, isReportError);
        }

        logger.info(lang.entxt("STOP"));
    }

    public static void copyFromPosix(String remotePath, String localPath,
            String hostname, final UpgLogger logger) throws IOException {
        copyFromPosix(remotePath, localPath, hostname, logger, false);
    }
    
    public static void copyFromPosix(String remotePath, String localPath,
            String hostname, final UpgLogger logger, boolean isReportError) 
            throws IOException {
        String user = Constants.USERNAME;
        execute(logger, asList(shell, "-c",
                "scp " + options + " "
                + shellQuote(user + "@" + hostname + ":" + shellQuote(remotePath))
                + " " + shellQuote(localPath)), isReportError);
    }
    
    /**
     * Copies the file(remotePath) from node (hostname) to local (localPath)
     * @param remotePath
     * @param localPath
     * @param hostname
     * @param logger
     * @param config
     * @return boolean
     */
    public static boolean copyFromWindows(String remotePath, String localPath,
            String hostname, final UpgLogger logger, CommonConfig config)
            throws CLU100 {
        boolean isSuccess;
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("CLU_M6", hostname, remotePath, localPath));

        try {
            boolean isRestoration = config.isRestoration();
            String oracleHome
                    = isRestoration ? config.getSourceHome() : config.getTargetHome();
            Object clusterCmd
                    = initWindowsSrvm("oracle.ops.mgmt.cluster.ClusterCmd",
                            logger, oracleHome);
            Class classTypes[]
                    = {String.class, String.class, String.class};
            Method method = runSrvm.getMethod(clusterCmd,
                    "copyFileFromNode", classTypes, logger);
            logger.info(lang.entxt("CLU_M26", "copyFileFromNode",
                    String.join(",", hostname, remotePath, localPath)));
            isSuccess = (boolean) method.invoke(clusterCmd,
                    hostname, remotePath, localPath);
        } catch (Exception e) {
            logger.errorBoth(e, "CLU_M6A", hostname, remotePath,
                localPath, getClusterErrMsg(e));
            throw new CLU100(e, getClusterErrMsg(e));
        }

        logger.info(lang.entxt("CLU_M1", isSuccess));

        if (!isSuccess) {
            logger.infoBoth("CLU_M6A", hostname, remotePath, localPath, "");
        }

        logger.info(lang.entxt("STOP"));
        return isSuccess;
    }

    /**
     * Copies a local file to a remote location.
     * @param localPath The local path of the file that you want to copy.
     * @param remotePath The remote location where you want to copy the file.
     * @param hostname The hostname of the remote host.
     * @param logger
     * @param config
     * @throws CLU100 When an error happens during windows RPC calls.
     * @throws IOException When file operations fail on local disk.
     */
    public static void copyTo(String localPath,
            String remotePath, String hostname, final UpgLogger logger, CommonConfig config)
            throws CLU100, IOException {
        logger.info(lang.entxt("START"));

        if (isWindows) {
            copyToWindows(localPath, remotePath, hostname, logger, config);
        } else {
            copyToPosix(localPath, remotePath, hostname, logger);
        }

        logger.info(lang.entxt("STOP"));
    }
    
    public static void copyToPosix(String localPath, String remotePath,
            String hostname, final UpgLogger logger) throws IOException {
        String user = Constants.USERNAME;
        execute(logger, asList(shell, "-c",
                "scp " + options + " " + shellQuote(localPath) + " "
                + shellQuote(user + "@" + hostname + ":" + shellQuote(remotePath))));
    }
    
    /**
     * Copies the file(localPath) to the node(hostname) in destination location
     * @param localPath
     * @param remotePath
     * @param hostname
     * @param logger
     * @param config
     * @return boolean
     */
    public static boolean copyToWindows(String localPath, String remotePath,
            String hostname, final UpgLogger logger, CommonConfig config)
            throws CLU100 {
        logger.info(lang.entxt("START"));
        boolean isSuccess;
        logger.info(lang.entxt("CLU_M7", localPath, hostname, remotePath));

        if (Files.notExists(Paths.get(localPath))) {
            logger.info(lang.entxt("CLU_M27A", localPath, config.getInstanceName()));
        }

        try {
            boolean isRestoration = config.isRestoration();
            String oracleHome
                    = isRestoration ? config.getSourceHome() : config.getTargetHome();
            Object clusterCmd
                    = initWindowsSrvm("oracle.ops.mgmt.cluster.ClusterCmd",
                            logger, oracleHome);
            Class classTypes[]
                    = {String.class, String.class, String.class};
            Method method = runSrvm.getMethod(clusterCmd,
                    "copyFileToNode", classTypes, logger);
            logger.info(lang.entxt("CLU_M26", "copyFileToNode",
                    String.join(",", localPath, hostname, remotePath)));
            isSuccess = (boolean) method.invoke(clusterCmd,
                    localPath, hostname, remotePath);
        } catch (Exception e) {
            logger.errorBoth(e, "CLU_M7A", hostname, remotePath,
                    localPath, getClusterErrMsg(e));
            throw new CLU100(e, getClusterErrMsg(e));
        }

        logger.info(lang.entxt("CLU_M1", isSuccess));

        if (!isSuccess) {
            logger.infoBoth("CLU_M7A", hostname, remotePath, localPath, "");
        }

        logger.info(lang.entxt("STOP"));
        return isSuccess;
    }

    /**
     * Performs a remote local copy on the specified node of the source path
     * to the target path.This is the same as running ssh cp.
     *
     * @param remoteLocalSource    The source( also the remote path) of the
     *                             file you want to copy.
     * @param remoteLocalTarget    The target( also the remote path) of the
     *                             destination you want to copy to.
     * @param hostname             The hostname which runs the actual command.
     * @param logger               The logger for the application
     * @param config               The common configuration
     * @return The result of the ssh operation, or the exception string if
     * status code was not zero.
     * @throws CLU100 When an error happens during the windows RPCs.
     * @throws IOException When POSIX commands fail.
     */
    public static String remoteLocalCopy(String remoteLocalSource,
            String remoteLocalTarget, final String hostname, final UpgLogger logger, CommonConfig config)
            throws CLU100, IOException {
        logger.info(lang.entxt("START"));

        String retStr;
        if (isWindows) {
            retStr = remoteLocalCopyWindows(remoteLocalSource, remoteLocalTarget,
                    hostname, logger, config);
        } else {
            retStr = remoteLocalCopyPosix(remoteLocalSource, remoteLocalTarget,
                    hostname, logger);
        }

        logger.info(lang.entxt("STOP"));
        return retStr;
    }

    /**
     *
     * @param remoteLocalSource The source( also the remote path) of the
     *                          file you want to copy.
     * @param remoteLocalTarget The target( also the remote path) of the
     *                          destination you want to copy to.
     * @param hostname The hostname which runs the actual command.
     * @param logger
     * @return The result of the ssh operation, or the exception string if
     * status code was not zero.
     * @throws IOException When POSIX commands fail.
     */
    public static String remoteLocalCopyPosix(String remoteLocalSource,
            String remoteLocalTarget, String hostname, final UpgLogger logger)
            throws IOException {
        return execute(logger,
                asList(shell, "-c",
                        String.format("ssh %s %s cp %s %s",
                                options, shellQuote(hostname),
                                shellQuote(shellQuote(remoteLocalSource)),
                                shellQuote(shellQuote(remoteLocalTarget))))).trim();
    }
    
    /**
     * Performs a remote local copy on the specified node of the source path
     * to the target path. This is the same as running scp between remote
     * computers.
     * @param remoteLocalSource The source( also the remote path) of the
     *                          file you want to copy.
     * @param remoteLocalTarget The target( also the remote path) of the
     *                          destination you want to copy to.
     * @param hostname The hostname which runs the actual command.
     * @param logger
     * @param config
     * @throws CLU100 When an error happens during the windows RPCs.
     */
    // TODO: Rename method - "local" is confusing
    public static String remoteLocalCopyWindows(String remoteLocalSource,
            String remoteLocalTarget, String hostname, final UpgLogger logger,
            CommonConfig config)
            throws CLU100 {
        logger.info(lang.entxt("START"));
        boolean isSuccess;
        logger.info(lang.entxt("CLU_M8", hostname, remoteLocalSource,
                hostname, remoteLocalTarget));

        try {
            boolean isRestoration = config.isRestoration();
            String oracleHome
                    = isRestoration ? config.getSourceHome() : config.getTargetHome();
            Object clusterCmd
                    = initWindowsSrvm("oracle.ops.mgmt.cluster.ClusterCmd",
                            logger, oracleHome);
            Class classTypes[]
                    = {String.class, String.class, String.class, String.class};
            Method method = runSrvm.getMethod(clusterCmd,
                    "copyFileBetweenNodes", classTypes, logger);
            logger.info(lang.entxt("CLU_M26", "copyFileBetweenNodes",
                    String.join(",", hostname, remoteLocalSource,
                            hostname, remoteLocalTarget)));
            isSuccess = (boolean) method.invoke(clusterCmd, hostname,
                    remoteLocalSource, hostname, remoteLocalTarget);
        } catch (Exception e) {
            logger.errorBoth(e, "CLU_M8A", hostname, remoteLocalSource,
                hostname, remoteLocalTarget, getClusterErrMsg(e));
            throw new CLU100(e, getClusterErrMsg(e));
        }

        logger.info(lang.entxt("CLU_M1", isSuccess));

        if (!isSuccess) {
            logger.infoBoth("CLU_M8A", hostname, remoteLocalSource,
                    hostname, remoteLocalTarget, "");
        }

        logger.info(lang.entxt("STOP"));
        return isSuccess ? lang.entxt("CLU_SUCCESS") : lang.entxt("CLU_ERROR");
    }
    
    /**
     * Performs a remote file delete on the specified node of the target path.
     * This is the same as running ssh rm.
     * @param remoteLocalTarget The target( also the remote path) of the
     *                          destination you want to delete.
     * @param hostname The hostname which runs the actual command.
     * @param logger
     * @param config
     * @throws CLU100 When an error happens during the windows RPCs.
     * @throws IOException When POSIX commands fail.
     */
    public static String remoteDelete(String remoteLocalTarget,
            String hostname, final UpgLogger logger, CommonConfig config)
            throws CLU100, IOException {
        logger.info(lang.entxt("START"));

        String retStr;
        if (isWindows) {
            retStr = remoteDeleteWindows(remoteLocalTarget, hostname, logger, config);
        } else {
            retStr = remoteDeletePosix(remoteLocalTarget, hostname, logger);
        }

        logger.info(lang.entxt("STOP"));
        return retStr;
    }

    /**
     *
     * @param remoteLocalTarget The target( also the remote path) of the
     *                          destination you want to delete.
     * @param hostname The hostname which runs the actual command.
     * @param logger
     * @return The output of the ssh operation.
     * @throws IOException When POSIX commands fail.
     */
    public static String remoteDeletePosix(String remoteLocalTarget,
            String hostname, final UpgLogger logger)
            throws IOException {
        return execute(logger,
                asList(shell, "-c",
                        String.format("ssh %s %s rm -rf %s", options,
                                shellQuote(hostname),
                                shellQuote(shellQuote(remoteLocalTarget))))).trim();
    }
    
    /**
     * Performs a remote file delete on the specified node of the target path.
     * This is the same as running ssh rm -f.
     * @param remoteLocalTarget The target( also the remote path) of the
     *                          destination you want to delete.
     * @param hostname The hostname which runs the actual command.
     * @param logger
     * @param config
     * @throws CLU100 When an error happens during the windows RPCs.
     * @throws IOException When POSIX commands fail.
     */
    public static String remoteDeleteWindows(String remoteLocalTarget,
            String hostname, final UpgLogger logger, CommonConfig config)
            throws CLU100, IOException {
        logger.info(lang.entxt("START"));
        boolean isFileExists;
        boolean isSuccess;

        try {
            isFileExists = fileExists(remoteLocalTarget, hostname, logger, config);
        } catch (Exception e) {
            throw e;
        }

        try {
            Class classTypes[] = {String.class, String.class};
            boolean isRestoration = config.isRestoration();
            String oracleHome
                    = isRestoration ? config.getSourceHome() : config.getTargetHome();
            Object clusterCmd
                    = initWindowsSrvm("oracle.ops.mgmt.cluster.ClusterCmd",
                            logger, oracleHome);
            String methodName;
            Method method;
            if (isFileExists) {
                methodName = "removeFileFromNode";
                logger.info(lang.entxt("CLU_M9", hostname, remoteLocalTarget));
                method = runSrvm.getMethod(clusterCmd,
                        "removeFileFromNode", classTypes, logger);
            } else {
                methodName = "removeDirectory";
                logger.info(lang.entxt("CLU_M10", hostname, remoteLocalTarget));
                method = runSrvm.getMethod(clusterCmd,
                        "removeDirectory", classTypes, logger);
            }
            logger.info(lang.entxt("CLU_M26", methodName, String.join(",",
                    hostname, remoteLocalTarget)));
            isSuccess = (boolean) method.invoke(clusterCmd,
                    hostname, remoteLocalTarget);
        } catch (Exception e) {
            String msg = isFileExists ? "CLU_M9A" : "CLU_M10A";
            logger.infoBoth(e, msg, hostname, remoteLocalTarget, getClusterErrMsg(e));
            throw new CLU100(e, getClusterErrMsg(e));
        }

        logger.info(lang.entxt("CLU_M1", isSuccess));
        logger.info(lang.entxt("STOP"));
        return isSuccess ? lang.entxt("CLU_SUCCESS") : lang.entxt("CLU_ERROR");
    }
    
    /**
     * Reads a file as a string.
     * @param remotePath The path of the remote file you want to read.
     * @param hostname The hostname of the remote file you want to read.
     * @param logger
     * @param config
     * @return The contents of the file as a string.
     * @throws CLU100 When an error happens during the windows RPCs.
     * @throws IOException When POSIX commands or local file operations fail.
     */
    public static String readFile(String remotePath, String hostname, final UpgLogger logger,
            CommonConfig config) throws CLU100, IOException {
        return readFile(remotePath, hostname, logger, config, false);
    }
    
    // Separate out this method because some times a route operation may not be 
    // be successfully performed ( error condition is ok) and we can continue execution
    public static String readFile(String remotePath, String hostname, final UpgLogger logger,
            CommonConfig config, boolean isReportError) 
            throws CLU100, IOException {
        logger.info(lang.entxt("START"));
        File file = File.createTempFile("au-tmp-file", ".file");
        logger.info(file.getAbsolutePath());
        try {
            copyFrom(remotePath, file.getAbsolutePath(), hostname, logger, config, isReportError);
            return new String(Files.readAllBytes(file.toPath()));
        } finally {
            Files.delete(file.toPath());
            logger.info(lang.entxt("STOP"));
        }
    }
    
    /**
     * Gets a temporary file location on the remote host (that you can write).
     * @param hostname The hostname of the remote host computer.
     * @param logger
     * @param config
     * @throws CLU100 When an error happens during the windows RPCs (gets temp
     * location).
     * @throws IOException When POSIX commands fail.
     */
    public static String getTempLocation(String hostname, final UpgLogger logger, 
            CommonConfig config) throws CLU100, IOException {
        logger.info(lang.entxt("START"));

        String retStr;
        if (isWindows) {
            retStr = getTempLocationWindows(hostname, logger, config);
        } else {
            retStr = getTempLocationPosix(hostname, logger);
        }

        logger.info(lang.entxt("STOP"));
        return retStr;
    }

    public static String getTempLocationPosix(String hostname, final UpgLogger logger)
            throws IOException {
        // TODO: use java.nio.Files.createTempDirectory("au-tmp-dir");
        // if hostname is the local one
        String outputPath = execute(logger,
                asList(shell, "-c",
                        "ssh " + options + " " + shellQuote(hostname) + " "
                        + "mktemp" + " " + "-d --suffix=" + "AU"
                )).trim();

        remoteMkDirsPosix(outputPath, hostname, logger);
        return outputPath;
    }

    public static String getTempLocationWindows(String hostname, final UpgLogger logger,
            CommonConfig config)
            throws CLU100 {

        // TODO: use java.nio.Files.createTempDirectory("au-tmp-dir");
        String winTmpDir = config.getSourceBase() + FILE_SEP
                + "cfgtoollogs" + FILE_SEP + auTag.toLowerCase();

        logger.info(lang.entxt("START"));
        boolean isSuccess = remoteMkDirsWindows(winTmpDir, hostname, logger, config);

        if (!isSuccess) {
            logger.errorBoth("MKDIRS_ERROR", winTmpDir);
            throw new CLU100(null, lang.txt("MKDIRS_ERROR", winTmpDir));
        }
        logger.info(lang.entxt("STOP"));
        return winTmpDir;
    }

    /**
     * Copies the whole file content and flushes it to the remote host.
     * @param source The source( also the remote path) of the
     *               file you want to copy.
     * @param target The target( also the remote path) of the
     *               destination you want to copy to.
     * @param   hostname The hostname which runs the actual command.
     * @param   logger
     * @param   config
     * @return The result of the ssh operation, or the exception string if
     * status code was not zero.
     * @throws CLU100 When a remote copy fails (windows RPC call)
     * @throws IOException When POSIX commands fail.
     */
    public static String flushFileContent(String source, String target,
            String hostname, final UpgLogger logger, CommonConfig config)
            throws CLU100, IOException {
        logger.info(lang.entxt("START"));

        String retStr;
        if (isWindows) {
            retStr = flushFileContentWindows(source, target, hostname, logger, config);
        } else {
            retStr = flushFileContentPosix(source, target, hostname, logger);
        }

        logger.info(lang.entxt("STOP"));
        return retStr;
    }

    /**
     * Copies the whole file content and flushes it to the remote host.
     * @param source The source( also the remote path) of the
     *               file you want to copy.
     * @param target The target( also the remote path) of the
     *               destination you want to copy to.
     * @param hostname The hostname which runs the actual command.
     * @param logger
     * @return The result of the ssh operation, or the exception string if
     * status code was not zero.
     * @throws IOException If POSIX commands fail.
     */
    public static String flushFileContentPosix(String source, String target,
            String hostname, final UpgLogger logger)
            throws IOException {
        return execute(logger,
                asList(shell, "-c",
                        String.format("ssh %s %s %s", options,
                                shellQuote(hostname),
                                shellQuote("cat " + shellQuote(source) + " > "
                                        + shellQuote(target))))).trim();
    }

    /**
     * Copies the whole file content and flushes it to the remote host.
     * @param source The source( also the remote path) of the
     *               file you want to copy.
     * @param target The target( also the remote path) of the
     *               destination you want to copy to.
     * @param   hostname The hostname which runs the actual command.
     * @param   logger
     * @param   config
     * @return The result of the ssh operation, or the exception string if
     * status code was not zero.
     * @throws CLU100 When a remote copy fails (windows RPC call)
     */
    public static String flushFileContentWindows(String source, String target,
            String hostname, final UpgLogger logger, CommonConfig config)
            throws CLU100 {
        logger.info(lang.entxt("START"));
        String retStatus = remoteLocalCopyWindows(source, target, hostname, logger, config);
        logger.info(lang.entxt("STOP"));
        return retStatus;
    }
    
    /**
     * Checks if a remote file exists.
     * @param remotePath The path of the remote file to check.
     * @param hostname The hostname of the remote computer.
     * @param logger
     * @param config
     * @return true if the remote file exists, false otherwise.
     * @throws CLU100 When windows RPCs fail.
     * @throws IOException When POSIX commands fail.
     */
    public static boolean fileExists(String remotePath, String hostname,
            final UpgLogger logger, CommonConfig config) throws CLU100, IOException {

        boolean isRestoration = config.isRestoration();
        String oracleHome
                = isRestoration ? config.getSourceHome() : config.getTargetHome();
        return fileExists(remotePath, hostname, logger, oracleHome);
    }
    
    /**
     * Checks if a remote file exists.
     * @param remotePath The path of the remote file to check.
     * @param hostname The hostname of the remote computer.
     * @param logger
     * @param oracleHome
     * @return true if the remote file exists, false otherwise.
     * @throws CLU100 When windows RPCs fail.
     * @throws IOException When POSIX commands fail.
     */
    public static boolean fileExists(String remotePath, String hostname,
            final UpgLogger logger, String oracleHome) throws CLU100, IOException {

        logger.info(lang.entxt("START"));
        boolean isFileExists;

        if (isWindows) {
            isFileExists = fileExistsWindows(remotePath, hostname, logger, oracleHome);
        } else {
            isFileExists = fileExistsPosix(remotePath, hostname, logger);
        }

        logger.info(lang.entxt("STOP"));
        return isFileExists;
    }

    /**
     * Checks if a remote file exists.
     * @param remotePath The path of the file to check.
     * @param hostname The hostname of the remote computer.
     * @param logger
     * @return true if the file exists, false otherwise.
     * @throws IOException When POSIX commands fail.
     */
    public static boolean fileExistsPosix(String remotePath, String hostname,
            final UpgLogger logger)
            throws IOException {
        return execute(logger,
                asList(shell, "-c",
                        String.format("ssh %s %s test -f %s && echo \"%s\"",
                                options, shellQuote(hostname),
                                shellQuote(shellQuote(remotePath)), controlString))).trim().
                contains(controlString);
    }

    public static boolean isfileExecutablePosix(String remotePath,
            String hostname, final UpgLogger logger)
            throws IOException {
        return execute(logger,
                asList(shell, "-c",
                        String.format("ssh %s %s test -x %s && echo \"%s\"",
                                options, shellQuote(hostname),
                                shellQuote(shellQuote(remotePath)), controlString)))
                .trim().contains(controlString);
    }

    /**
     * Checks if a remote file exists.
     * @param remotePath The remote file path to check.
     * @param hostname The hostname of the remote computer where the file
     *                 resides.
     * @param logger
     * @param oracleHome
     * @return true if the remote file exists, false otherwise.
     * @throws CLU100 When windows RPCs fail.
     */
    public static boolean fileExistsWindows(String remotePath, String hostname,
            final UpgLogger logger, String oracleHome)
            throws CLU100 {
        boolean isFileExists;
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("CLU_M12", hostname, remotePath));

        try {
            Object clusterCmd
                    = initWindowsSrvm("oracle.ops.mgmt.cluster.ClusterCmd",
                            logger, oracleHome);
            Class classTypes[] = {String.class, String.class};
            Method method = runSrvm.getMethod(clusterCmd,
                    "fileExists", classTypes, logger);
            logger.info(lang.entxt("CLU_M26", "fileExists",
                    String.join(",", hostname, remotePath)));
            isFileExists = (boolean) method.invoke(clusterCmd,
                    hostname, remotePath);
        } catch (Exception e) {
            logger.errorBoth(e, "CLU_M12A", hostname, remotePath, getClusterErrMsg(e));
            throw new CLU100(e, getClusterErrMsg(e));
        }

        logger.info(lang.entxt("CLU_M1", isFileExists));
        logger.info(lang.entxt("STOP"));
        return isFileExists;
    }
    
    /**
     * Gets the size of the remote file. Warning: in Windows the file is copied
     * to a local temporary directory, never use this on large files.
     * @param remotePath The path of the remote file.
     * @param hostname The hostname of the remote computer.
     * @param logger
     * @param config
     * @return The size of the file or -1 if the file cannot be read.
     * @throws CLU100 When windows RPCs fail.
     * @throws IOException When POSIX commands fail.
     */
    public static long fileSize(String remotePath, String hostname, final UpgLogger logger,
            CommonConfig config) throws CLU100, IOException {
        logger.info(lang.entxt("START"));
        long retFileSize;

        if (isWindows) {
            retFileSize = fileSizeWindows(remotePath, hostname, logger, config);
        } else {
            retFileSize = fileSizePosix(remotePath, hostname, logger);
        }

        logger.info(lang.entxt("STOP"));
        return retFileSize;
    }

    /**
     * Gets the size of the remote file.
     * @param remotePath The path of the remote file.
     * @param hostname The hostname of the remote computer.
     * @param logger
     * @return The size of the file or 0 if the output cannot be parsed.
     * @throws IOException When POSIX commands fail.
     */
    public static long fileSizePosix(String remotePath, String hostname,
            final UpgLogger logger)
            throws IOException {
        try {
            return parseLong(execute(logger,
                    asList(shell, "-c",
                            String.format("ssh %s %s stat --format=\"%%s\" %s",
                                    options, shellQuote(hostname),
                                    shellQuote(shellQuote(remotePath))))).trim());
        } catch (NumberFormatException e) {
            logger.warn(e.getMessage(), e);
            return 0;
        }
    }

    public static String getWindowsTmpDir(final UpgLogger logger, CommonConfig config)
            throws CLU100 {

        try {
            InetAddress.getLocalHost();
            String localNode = InetAddress.getLocalHost().getHostName();
            String tmpDir = getTempLocationWindows(localNode, logger, config);
            return tmpDir;
        } catch (CLU100 c) {
            logger.errorBoth(c, "CLU_M23", getClusterErrMsg(c));
            throw c;
        } catch (Exception e) {
            logger.errorBoth(e, "CLU_M23", getClusterErrMsg(e));
            throw new CLU100(e, getClusterErrMsg(e));
        }
    }
    
    /**
     * 
     * @param remotePath
     * @param hostname
     * @param logger
     * @return The size of the file or -1 if the copy failed.
     * @throws CLU100 When copyFrom fails.
     */
    public static long fileSizeWindows(String remotePath, String hostname,
            final UpgLogger logger, CommonConfig config) throws CLU100 {
        logger.info(lang.entxt("START"));

        String tmpDir = getWindowsTmpDir(logger, config);
        boolean isSuccess = copyFromWindows(remotePath, tmpDir, hostname,
                logger, config);
        logger.info(lang.entxt("CLU_M1", isSuccess));
        long filesize = -1;

        if (isSuccess) {
            File fileRemotePath = new File(remotePath);
            File f = new File(tmpDir + FILE_SEP + fileRemotePath.getName());
            filesize = f.length();
            f.delete();
            logger.info(lang.entxt("CLU_M13", filesize));
            logger.info(lang.entxt("STOP"));
        }

        return filesize;
    }

    /**
     * Checks if a remote directory exists.
     * @param remotePath The path of the remote directory.
     * @param hostname The hostname of the remote computer.
     * @param logger
     * @param config
     * @return true if the remote path is a directory or false otherwise.
     * @throws CLU100 When windows RPCs fail.
     * @throws IOException When POSIX commands fail.
     */
    public static boolean directoryExists(String remotePath, String hostname, 
            final UpgLogger logger, CommonConfig config)
            throws CLU100, IOException {
        logger.info(lang.entxt("START"));
        boolean isDirExists;

        if (isWindows) {
            isDirExists = directoryExistsWindows(remotePath, hostname, logger, config);
        } else {
            isDirExists = directoryExistsPosix(remotePath, hostname, logger);
        }

        logger.info(lang.entxt("STOP"));
        return isDirExists;
    }

    /**
     * Checks if a remote directory exists.
     * @param remotePath The path of the remote directory.
     * @param hostname The hostname of the remote computer.
     * @param logger
     * @return true if the remote path is a directory or false otherwise.
     * @throws IOException When POSIX commands fail.
     */
    public static boolean directoryExistsPosix(String remotePath,
            String hostname, final UpgLogger logger)
            throws IOException {
        return execute(logger,
                asList(shell, "-c",
                        String.format("ssh %s %s test -d %s && echo \"%s\"",
                                options, shellQuote(hostname),
                                shellQuote(shellQuote(remotePath)), controlString)))
                .trim().contains(controlString);

    }
    
    /**
     * Checks if a remote directory exists.
     * @param remotePath The path of the remote directory.
     * @param hostname The hostname of the remote computer.
     * @param logger
     * @param config
     * @return true if the remote path is a directory or false otherwise.
     * @throws CLU100 When windows RPCs fail.
     */
    public static boolean directoryExistsWindows(String remotePath, String hostname, 
            final UpgLogger logger, CommonConfig config)
            throws CLU100 {
        boolean isDirExists;
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("CLU_M14", hostname, remotePath));

        try {
            boolean isRestoration = config.isRestoration();
            String oracleHome
                    = isRestoration ? config.getSourceHome() : config.getTargetHome();
            Object clusterCmd
                    = initWindowsSrvm("oracle.ops.mgmt.cluster.ClusterCmd",
                            logger, oracleHome);
            Class classTypes[] = {String.class, String.class};
            Method method = runSrvm.getMethod(clusterCmd,
                    "dirExists", classTypes, logger);
            logger.info(lang.entxt("CLU_M26", "dirExists",
                    String.join(",", hostname, remotePath)));
            isDirExists = (boolean) method.invoke(clusterCmd,
                    hostname, remotePath);
        } catch (Exception e) {
            logger.errorBoth(e, "CLU_M14A", hostname, remotePath, getClusterErrMsg(e));
            throw new CLU100(e, getClusterErrMsg(e));
        }

        logger.info(lang.entxt("CLU_M1", isDirExists));
        logger.info(lang.entxt("STOP"));
        return isDirExists;
    }

    /**
     * Tests if the current user can read the file path.
     * @param remotePath The path of the file you want to test.
     * @param hostname The hostname of the remote computer.
     * @param logger
     * @param config
     * @return true if the path is readable, and false otherwise. This will include
     * missing file paths, as you cannot read a non-existing file.
     * @throws CLU100 When windows RPCs fail.
     * @throws IOException When POSIX commands fail.
     */
    public static boolean remoteFileIsReadable(String remotePath, String hostname,
            final UpgLogger logger, CommonConfig config) throws CLU100, IOException {
        logger.info(lang.entxt("START"));
        boolean isRemoteFileReadable;

        if (isWindows) {
            isRemoteFileReadable = remoteFileIsReadableWindows(remotePath, hostname, logger, config);
        } else {
            isRemoteFileReadable = remoteFileIsReadablePosix(remotePath, hostname, logger);
        }

        logger.info(lang.entxt("STOP"));
        return isRemoteFileReadable;
    }

    /**
     * Tests if the current user can read the file path.
     * @param remotePath The path of the file you want to test.
     * @param hostname The hostname of the remote computer.
     * @param logger 
     * @return true if the path is readable, and false otherwise. This will include
     * missing file paths, as you cannot read a non-existing file.
     * @throws IOException When POSIX commands fail.
     */
    public static boolean remoteFileIsReadablePosix(String remotePath,
            String hostname, final UpgLogger logger)
            throws IOException {
        String safeWord = auTag + "readable" + auTag;
        return execute(logger,
                asList(shell, "-c",
                        String.format("ssh %s %s test -r %s && echo \"%s\"",
                                options, shellQuote(hostname),
                                shellQuote(shellQuote(remotePath)), safeWord))).trim()
                .contains(safeWord);
    }

    /**
     * Tests if the current user can read the file path.
     * @param remotePath The path of the file you want to test.
     * @param hostname The hostname of the remote computer.
     * @param logger
     * @param config
     * @return true if the path is readable, and false otherwise. This will include
     * missing file paths, as you cannot read a non-existing file.
     */
    public static boolean remoteFileIsReadableWindows(String remotePath,
            String hostname, final UpgLogger logger, CommonConfig config) throws CLU100 {
        logger.info(lang.entxt("START"));
        boolean isSuccess = true;
        String tmpDir = "temp";
        long fileSize = -1;
        try {
            tmpDir = getWindowsTmpDir(logger, config);
            // the file is readable if it can be copied locally
            fileSize = fileSizeWindows(remotePath, hostname, logger, config);
            if (fileSize == -1) {
                isSuccess = false;
            }
        } catch (Exception e) {
            isSuccess = false;
        } finally {
            logger.info(lang.entxt("CLU_M1", isSuccess));
            logger.info(lang.entxt("STOP"));
        }

        return isSuccess;
    }
    
    /**
     * Tests if the current user can write to the file path or directory.
     * @param remotePath The path of the file you want to test.
     * @param hostname The hostname of the remote computer.
     * @param logger
     * @param config
     * @return true if the path is writeable, and false otherwise.
     * @throws CLU100 When windows RPCs fail.
     * @throws IOException When POSIX commands fail.
     */    
    public static boolean remoteFileIsWriteable(String remotePath, String hostname, 
            final UpgLogger logger, CommonConfig config) throws CLU100, IOException {
        logger.info(lang.entxt("START"));
        boolean isRemoteFileWriteable;
        if (isWindows) {
            isRemoteFileWriteable = remoteFileIsWriteableWindows(remotePath, hostname, logger, config);
        } else {
            isRemoteFileWriteable = remoteFileIsWriteablePosix(remotePath, hostname, logger);
        }

        logger.info(lang.entxt("STOP"));
        return isRemoteFileWriteable;
    }

    /**
     * Tests if the current user can write to the file path or directory.
     * @param remotePath The path of the file you want to test.
     * @param hostname The hostname of the remote computer.
     * @param logger
     * @return true if the path is writeable, and false otherwise. This will include
     * missing file paths, as you cannot write to a non-existing file.
     * @throws IOException When POSIX commands fail.
     */
    public static boolean remoteFileIsWriteablePosix(String remotePath,
            String hostname, final UpgLogger logger)
            throws IOException {
        String safeWord = auTag + "writeable" + auTag;
        return execute(logger,
                asList(shell, "-c",
                        String.format("ssh %s %s test -w %s && echo \"%s\"",
                                options, shellQuote(hostname),
                                shellQuote(shellQuote(remotePath)), safeWord))).trim()
                .contains(safeWord);
    }

    /**
     * Tests if the current user can write to the file path or directory.
     * @param remotePath The path of the file you want to test.
     * @param hostname The hostname of the remote computer.
     * @param logger
     * @param config
     * @return true if the path is writeable, and false otherwise. A missing
     * file is reported as writeable when its directory is writeable.
     * @throws CLU100 When windows RPCs fail.
     */
    public static boolean remoteFileIsWriteableWindows(String remotePath, 
            String hostname, final UpgLogger logger, CommonConfig config) throws CLU100 {
        logger.info(lang.entxt("START"));

        File file = new File(remotePath);
        String path = file.getAbsolutePath();
        String successMsg = lang.entxt("CLU_SUCCESS");
        String dir
                = directoryExistsWindows(remotePath, hostname, logger, config)
                        ? path : path.substring(0, path.lastIndexOf(FILE_SEP));
        boolean isRestoration = config.isRestoration();
        String oracleHome
                = isRestoration ? config.getSourceHome() : config.getTargetHome();
        String cmdToRun = isTestEnv ? "perl"
                : oracleHome + FILE_SEP + "perl" + FILE_SEP + "bin" + FILE_SEP + "perl";
        String cmdArgs[] = new String[2];
        String fileWritable
                = "\"if (-w '" + path + "') {exit 0;} else {exit 1}\"";
        cmdArgs[0] = "-e";
        cmdArgs[1] = fileWritable;
        logger.info(lang.entxt("CLU_M17", hostname, dir));
        boolean isDirWriteable;
        try {
            Object clusterCmd
                    = initWindowsSrvm("oracle.ops.mgmt.cluster.ClusterCmd",
                            logger, oracleHome);
            Class classTypes[] = {String.class, String.class};
            Method method = runSrvm.getMethod(clusterCmd,
                    "isDirWritable", classTypes, logger);
            logger.info(lang.entxt("CLU_M26", "isDirWritable",
                    String.join(",", hostname, dir)));
            isDirWriteable = (boolean) method.invoke(clusterCmd,
                    hostname, dir);
        } catch (Exception e) {
            logger.errorBoth(e, "CLU_M17B", hostname, dir, getClusterErrMsg(e));
            throw new CLU100(e, getClusterErrMsg(e));
        }

        logger.info(lang.entxt("CLU_M1", isDirWriteable));

        if (!isDirWriteable) {
            logger.info(lang.entxt("CLU_M17A", hostname, dir));
            return isDirWriteable;
        }

        boolean isFileExist = fileExistsWindows(remotePath, hostname, logger, oracleHome);
        String retMsg;
        if (isFileExist) {
            logger.info(lang.entxt("CLU_M27", remotePath, hostname));
            retMsg = remoteExecuteWindows(cmdToRun, hostname, logger,
                    cmdArgs, config);
            logger.info(lang.entxt("CLU_M28", remotePath, hostname));
        } else {
            logger.info(lang.entxt("CLU_M27A", remotePath, hostname));
            retMsg = successMsg;
            logger.info(lang.entxt("CLU_M28A", remotePath, hostname));
        }

        logger.info(lang.entxt("CLU_M1", retMsg));
        logger.info(lang.entxt("STOP"));
        return retMsg.equals(successMsg);
    }
    
    /**
     * Creates the given directory which should reside on the 
     * remote node specified using its hostname with the right path specified.
     * @param remotePath The path of the file you want to test.
     * @param hostname The hostname of the remote computer.
     * @param logger
     * @param config
     * @return true if the directory was successfully created.
     * @throws CLU100 When windows RPCs fail.
     * @throws IOException When POSIX commands fail.
     */
    public static boolean remoteMkDirs(String remotePath, String hostname, 
            final UpgLogger logger, CommonConfig config)
            throws CLU100, IOException {
        logger.info(lang.entxt("START"));
        boolean isRemoteMkDirs;

        if (isWindows) {
            isRemoteMkDirs = remoteMkDirsWindows(remotePath, hostname, logger, config);
        } else {
            isRemoteMkDirs = remoteMkDirsPosix(remotePath, hostname, logger);
        }

        logger.info(lang.entxt("STOP"));
        return isRemoteMkDirs;
    }

    public static boolean remoteMkDirsPosix(String remotePath, String hostname,
            final UpgLogger logger)
            throws IOException {
        String safeWord = auTag + "created" + auTag;
        return execute(logger,
                asList(shell, "-c",
                        String.format("ssh %s %s mkdir -p %s && echo \"%s\"",
                                options, shellQuote(hostname),
                                shellQuote(shellQuote(remotePath)), safeWord))).trim()
                .contains(safeWord);
    }

    /***
     * Creates the given directory which should reside on the
     * remote node specified using its hostname with the right path specified.
     * @param remotePath
     * @param hostname
     * @param logger
     * @param config
     * @return boolean
     * @throws CLU100
     */
    public static boolean remoteMkDirsWindows(String remotePath,
            String hostname, final UpgLogger logger, CommonConfig config)
            throws CLU100 {
        logger.info(lang.entxt("START"));
        boolean isSuccess = true;

        try {
            if (!directoryExistsWindows(remotePath, hostname, logger, config)) {
                logger.info(lang.entxt("CLU_M11", hostname, remotePath));
                boolean isRestoration = config.isRestoration();
                String oracleHome
                        = isRestoration ? config.getSourceHome() : config.getTargetHome();
                Object clusterCmd
                        = initWindowsSrvm("oracle.ops.mgmt.cluster.ClusterCmd",
                                logger, oracleHome);
                Class classTypes[] = {String.class, String.class};
                Method method = runSrvm.getMethod(clusterCmd,
                        "createDirInNode", classTypes, logger);
                logger.info(lang.entxt("CLU_M26", "createDirInNode",
                        String.join(",", hostname, remotePath)));
                isSuccess = (boolean) method.invoke(clusterCmd,
                        hostname, remotePath);

                if (!isSuccess) {
                    logger.info(lang.entxt("CLU_M11A", hostname, remotePath, ""));
                }
            }
        } catch (Exception e) {
            logger.errorBoth(e, "CLU_M11A", hostname, remotePath, getClusterErrMsg(e));
            throw new CLU100(e, getClusterErrMsg(e));
        }

        if (isSuccess) {
            logger.info(lang.entxt("CLU_M17", hostname, remotePath));

            try {
                boolean isRestoration = config.isRestoration();
                String oracleHome
                        = isRestoration ? config.getSourceHome() : config.getTargetHome();
                Object clusterCmd
                        = initWindowsSrvm("oracle.ops.mgmt.cluster.ClusterCmd",
                                logger, oracleHome);
                Class classTypes[] = {String.class, String.class};
                Method method = runSrvm.getMethod(clusterCmd,
                        "isDirWritable", classTypes, logger);
                logger.info(lang.entxt("CLU_M26", "isDirWritable",
                        String.join(",", hostname, remotePath)));
                isSuccess = (boolean) method.invoke(clusterCmd,
                        hostname, remotePath);
            } catch (Exception e) {
                logger.errorBoth(e, "CLU_M17B", hostname, remotePath, getClusterErrMsg(e));
                throw new CLU100(e, getClusterErrMsg(e));
            }
            
            if (!isSuccess) {
                logger.infoBoth("CLU_M17A", hostname, remotePath);
            }
        }

        logger.info(lang.entxt("CLU_M1", isSuccess));

        if (!isSuccess) {
            logger.infoBoth("CLU_M11A", hostname, remotePath, "");
        }

        logger.info(lang.entxt("STOP"));
        return isSuccess;
    }

    /**
     * Provide a mechanism for running remote commands.
     * Executes the command on the remote node specified using its hostname,
     * with the given custom command.
     * @param customCmd The command you want to execute. It should be available on
     *                  the remote host's shell.
     * @param hostname The hostname of the remote computer.
     * @param logger
     * @param cmdArgs
     * @param config
     * @return The result of the command (STDOUT). You need to deal with errors or
     * ignore.
     * @throws CLU100 When windows RPCs fail.
     * @throws IOException When POSIX commands fail.
     */
    public static String remoteExecute(String customCmd, String hostname, 
            final UpgLogger logger, String[] cmdArgs, CommonConfig config)
            throws CLU100, IOException {
        logger.info(lang.entxt("START"));
        String retStr;

        if (isWindows) {
            retStr = remoteExecuteWindows(customCmd, hostname, logger, cmdArgs, config);
        } else if (isSolaris) {
            retStr = remoteExecuteSolaris(customCmd, hostname, logger);
        } else {
            retStr = remoteExecutePosix(customCmd, hostname, logger);
        }

        logger.info(lang.entxt("STOP"));
        return retStr;
    }

    /**
     * Provide a mechanism for running remote commands.
     * Executes the command on the remote node specified using its hostname,
     * with the given custom command.
     * @param customCmd The command you want to execute. It should be available on
     *                  the remote host's shell.
     * @param hostname The hostname of the remote computer.
     * @param logger
     * @return The result of the command (STDOUT). You need to deal with errors or
     * ignore.
     * @throws IOException When POSIX commands fail.
     */
    public static String remoteExecutePosix(String customCmd, String hostname,
            final UpgLogger logger)
            throws IOException {
        return execute(logger,
                asList(shell, cmdPar,
                        String.format("ssh %s %s %s",
                                options, shellQuote(hostname),
                                shellQuote(customCmd)))).trim();
    }

    public static String remoteExecuteSolaris(String customCmd, String hostname,
            final UpgLogger logger)
            throws IOException {
        return execute(logger,
                asList(shell, cmdPar,
                        String.format("ssh %s %s \"%s\"",
                                options, shellQuote(hostname), customCmd))).trim();
    }

    /**
     * Provide a mechanism for running remote commands.
     * Executes the command on the remote node specified using its hostname,
     * with the given custom command.
     * @param customCmd The command you want to execute. It should be available on
     *                  the remote host's shell.
     * @param hostname The hostname of the remote computer.
     * @param logger
     * @param cmdArgs
     * @param config
     * @return The success message if the command ran successfully, an empty
     * string otherwise.
     * @throws CLU100 When remote RPC operations fail.
     */
    public static String remoteExecuteWindows(String customCmd, String hostname,
            final UpgLogger logger, String[] cmdArgs, CommonConfig config)
            throws CLU100 {
        logger.info(lang.entxt("START"));
        String localTmpDir;
        String remoteTmpDir;
        String hostName[] = {hostname.toLowerCase()};
        boolean isSuccess;
        String retMsg;
        String commandArgs = cmdArgs != null ? String.join(",", cmdArgs) : lang.entxt("NONE");
        
        String remoteMsg = "remoteTmpDir";
        boolean isRemoteFailed = true;

        logger.info(lang.entxt("CLU_M19", remoteMsg));
        try {
            remoteTmpDir = getTempLocationWindows(hostName[0], logger, config);

            if (isTestEnv) {
                remoteTmpDir = remoteTmpDir.replaceAll("local", "remote");
                remoteMkDirsWindows(remoteTmpDir, hostName[0], logger, config);
            }

            logger.info(lang.entxt("CLU_M19A", remoteTmpDir));

            String localMsg = "localTmpDir";
            logger.info(lang.entxt("CLU_M19", localMsg));
            isRemoteFailed = false;
            localTmpDir = getWindowsTmpDir(logger, config);
            logger.info(lang.entxt("CLU_M19A", localTmpDir));
        } catch (Exception e) {
            String msg = isRemoteFailed ? "CLU_M19B" : "CLU_M19C";
            logger.errorBoth(e, msg, getClusterErrMsg(e));
            throw new CLU100(e, getClusterErrMsg(e));
        }

        long milliSeconds = System.currentTimeMillis();
        String localCmdFile
                = localTmpDir + FILE_SEP + auTag.toLowerCase() + "Cmd" + milliSeconds + cmdExt;
        String remoteCmdFile
                = remoteTmpDir + FILE_SEP + auTag.toLowerCase() + "Cmd" + milliSeconds + cmdExt;

        String cmdFileArgs = (cmdArgs != null) ? String.join(" ", cmdArgs) : "";
        String cmdFileEntries = customCmd + " " + cmdFileArgs;
        List<String> list = Collections.singletonList(cmdFileEntries);

        try {
            logger.info(lang.entxt("CLU_M20", localCmdFile));
            Utilities.writeAryToFile(list, localCmdFile);
        } catch (CommonException e) {
            logger.errorBoth(e, "CLU_M20B", localCmdFile, getClusterErrMsg(e));
            throw new CLU100(e, getClusterErrMsg(e));
        }

        copyToWindows(localCmdFile, remoteCmdFile, hostName[0], logger, config);

        logger.info(lang.entxt("CLU_M15", customCmd, hostName[0], commandArgs));
        try {
            if (isTestEnv) {
                executeShellLocally("chmod 7777 " + shellQuote(remoteCmdFile), logger);
            }

            boolean isRestoration = config.isRestoration();
            String oracleHome
                    = isRestoration ? config.getSourceHome() : config.getTargetHome();
            Object clusterCmd
                    = initWindowsSrvm("oracle.ops.mgmt.cluster.ClusterCmd",
                            logger, oracleHome);
            Class classTypes[] = {String.class, String[].class,
                String[].class, String[].class};
            Method method = runSrvm.getMethod(clusterCmd, "runCmd",
                    classTypes, logger);
            logger.info(lang.entxt("CLU_M26", "runCmd",
                    String.join(",", remoteCmdFile, hostname)));
            isSuccess = (boolean) method.invoke(clusterCmd,
                    remoteCmdFile, null, null, hostName);
        } catch (Exception e) {
            logger.errorBoth(e, "CLU_M15A", remoteCmdFile, customCmd, hostName[0], commandArgs, getClusterErrMsg(e));
            throw new CLU100(e, getClusterErrMsg(e));
        }

        try {
            remoteDeleteWindows(remoteCmdFile, hostName[0], logger, config);
            File file = new File(localCmdFile);
            file.delete();
        } catch (Exception ignore) {
            logger.info(lang.entxt("CLU_M21", hostName[0] + ":" + remoteCmdFile, getClusterErrMsg(ignore)));
        }
        
        if (!isSuccess) {
            retMsg = "";
            logger.info(lang.entxt("CLU_M15A", remoteCmdFile, customCmd, hostName[0], commandArgs, ""));
        } else {
            retMsg = lang.entxt("CLU_SUCCESS");
        }
        
        logger.info(lang.entxt("CLU_M1", retMsg));
        logger.info(lang.entxt("STOP"));
        return retMsg;
    }

    public static Object initWindowsSrvm(String className,
            final UpgLogger logger, String oracleHome)
            throws ClassNotFoundException, SecurityException, InstantiationException,
            IllegalAccessException, IllegalArgumentException, MalformedURLException {
        logger.info(lang.entxt("START"));
        Object clusterCmd;
        synchronized (RunSrvm.class) {
            if (runSrvm == null) {
                runSrvm = new RunSrvm(oracleHome);

                try {
                    loadClass = runSrvm.loadSrvmJarFile(className, logger);
                } catch (Exception e) {
                    runSrvm = null;
                    throw e;
                }
            }
            clusterCmd = runSrvm.getClassInstance(loadClass, logger);
        }

        logger.info(lang.entxt("STOP"));
        return clusterCmd;
    }

    /**
     * Detects the type of the file system holding the given spfile, using the
     * file system type reported by df -T.
     *
     * @param spfileFullPath The obtained asmspfile from crsctl.
     * @param logger         The logger where errors and info messages can be
     *                       appended.
     * @return The storage type, or Optional.empty if df reports no type.
     * @throws CommonException when the file does not exist or the command
     *                         fails.
     */
    public static Optional<StorageType> detectStorageType(String spfileFullPath,
            final UpgLogger logger) throws CommonException {
        logger.info(lang.entxt("START"));
        File file = new File(spfileFullPath);
        String type;

        if (!file.exists()) {
            logger.info(lang.entxt("CLUSTER_CANNOT_DETERMINE_STORAGE_TYPE"));
            logger.info(lang.entxt("STOP"));
            throw new CLU101(null, lang.txt("CLU_M29", spfileFullPath));
        }

        try {
            type = executeShellLocally("df -T " + shellQuote(spfileFullPath) + " | awk "
                    + "'NR>1 {print $2}'", logger).toLowerCase(); 
        } catch (IOException e) {
            throw new CLU101(e, e.getMessage());
        }

        if (type.equals("nfs")) {
            logger.info(lang.entxt("STOP"));
            return Optional.of(StorageType.NFS);
        } else if (type.equals("acfs")) {
            logger.info(lang.entxt("STOP"));
            return Optional.of(StorageType.ACFS);
        }

        // if there is output by awk is another FS type
        if (type.trim().length() > 0) {
            logger.info(lang.entxt("STOP"));
            return Optional.of(StorageType.OTHERS);
        }

        logger.info(lang.entxt("STOP"));
        return Optional.empty();
    }

    public static String executeShellLocally(String customCmd, UpgLogger logger) throws IOException {
        return execute(logger,
                asList(shell, cmdPar,
                        customCmd)).trim();
    }

    /**
     * Sets the "test environment" flag to true.
     * This is used by the internal tester only.
     */
    public static void setTestEnvOn() {
        isTestEnv = true;
        isWindows = true;
    }

    protected static String execute(final UpgLogger logger, List<String> command)
            throws IOException {
        return execute(logger, command, false);
    }

    protected static String execute(final UpgLogger logger, List<String> command,
            boolean isReportError)
            throws IOException {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("CLU_M2", command.toString()));

        ProcessBuilder pb = new ProcessBuilder(command);
        StringBuilder sb = new StringBuilder();

        pb.redirectErrorStream(true);

        try {
            final Process process = pb.start();
            Thread thread = new Thread(() -> {
                try (InputStream stdout = process.getInputStream();
                        BufferedReader br = new BufferedReader(new InputStreamReader(stdout))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append(NEW_LINE);
                    }
                    logger.info(sb.toString());
                } catch (IOException io) {
                    logger.error(io.getMessage(), io);
                }
            });
            thread.setName("clr-cmd");
            thread.start();
            int exitCode = process.waitFor();
            thread.join();
            if (exitCode != 0 && isReportError) {
                logger.warn(lang.entxt("CLU_ME", exitCode, sb.toString()));
            } else {
                logger.info(lang.entxt("CLU_M1", exitCode));
            }
        } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
            Thread.currentThread().interrupt();
        }

        return sb.toString();
    }
}
