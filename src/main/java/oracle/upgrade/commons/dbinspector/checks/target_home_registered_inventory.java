/*
 * Decides whether the target home is missing from, or marked removed in, the inventory.xml of any
 * cluster node during the prechecks stage, as an error-severity check. checkCode first skips
 * databases not registered with srvctl, upgrades that are not in place, and target homes that are
 * "N/A" or absent. targetOnInventory then resolves the inventory.xml path: on Windows from a
 * registry value read through PowerShell, elsewhere from inventory_loc in oraInst.loc.
 * isTargetOnInventory reads that path on each node, and the helpers record flagged hosts and scp
 * command text in shared lists that checkCode turns into the result.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.BootSettings;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.CLU100;
import oracle.commons.utils.errors.COM125;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

/**
 *
 * Checks that the target home is registered on the Oracle Inventory of every
 * node and is not marked as removed there.
 *
 */
@CheckInfo (
        contact = "checkowner"
        , fixable = false
        , lastModified = "06/13/22"
)
public class target_home_registered_inventory<CONFIG extends CommonConfig, STAGE extends Enum<STAGE>
        & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends
        CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {
    // Maps a platform family to the location of its inventory pointer; getLocation picks POSIX or
    // OTHER_POSIX from the OS flags.
    private enum OS {

        POSIX("/etc/oraInst.loc"), OTHER_POSIX("/var/opt/oracle/oraInst.loc"), WINDOWS(
                "HKEY_LOCAL_MACHINE/Software/Oracle/inst.loc");
        final String path;

        OS(final String path) {
            this.path = path;
        }
    }

    public target_home_registered_inventory(final CommonChecksEngine <CONFIG, STAGE, CONTEXT,
            JOB> au) {
        super(au);
        PDBCompatible = false;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        stage = StageMapper.CommonStage.PRECHECKS;
        severity = Severity.ERROR;
        runScope = CommonRunScope.AUTOPATCH;
    }

    // Suffix added to the inventory directory, so with FILE_SEP "/" the directory
    // "/u01/app/oraInventory" becomes "/u01/app/oraInventory/ContentsXML/inventory.xml".
    private final String inventoryXml = Constants.FILE_SEP + "ContentsXML" + Constants.FILE_SEP +
            "inventory.xml";
    // Hosts whose inventory could not be read, lacked the target home, or marked it removed; one
    // host can appear more than once if several lines mark it removed.
    final List<String> hostnames = new ArrayList<>();
    // Copies of currentCommand taken at the moment a host is flagged, later listed in the
    // attachhome hint.
    final List<String> executedCommands = new ArrayList<>();
    // Last scp command text built by fileContentRemote; it stays "" on Windows and until a remote
    // node is read, and it is not reset between nodes, so it holds whatever the latest remote read
    // set.
    private String currentCommand = "";
    private final String utilityName = BootSettings.utilityName.get();

    // Returns "SUCCESS" unless a node is flagged; with a flag on a non-Windows clusterware
    // resource the result is "[node2]#<attachhome hint>#<remote access hint>", otherwise
    // "#[node2]#", whose third part is empty.
    @Override
    public Action checkCode(final String name, final String vDBT) throws
            CommonException {
        final String targetHome = config.getTargetHome();
        if (!config.getSourceCluster().isRegisteredOnSrvctl()) {
            return Action.newJavaResult("SUCCESS");
        }
        if (!engine.getWorkOption().isInPlaceUpgrade()) {
            return Action.newJavaResult("SUCCESS");
        }
        if (targetHome.equals("N/A") || !Files.exists(Paths.get(targetHome))) {
            return Action.newJavaResult("SUCCESS");
        }
        // Environment holding only the target home, used to run the PowerShell registry query on
        // Windows.
        final ExecutionEnv env = ExecutionEnv.getOracleHomeOnlyEnv(targetHome);
        final ExecuteProcess executeProcess = new ExecuteProcess(env, logger);
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("PAOIR_M4", config.getSid(), targetHome));
        final List<Instance> instances = config.getSourceCluster().getNodes();
        if (targetOnInventory(executeProcess, instances)) {
            logger.info(lang.txt("PAOIR_M8", config.getDbName()));
            logger.info(lang.entxt("PAOIR_M8", config.getDbName()));

            // return the affected hostnames and the attachhome verification hint as action
            if (!Constants.IS_WINDOWS && config.getSourceCluster().isClusterwareResource()) {
                return Action.newJavaResult(hostnames.toString() + "#" + lang.txt(
                        "INVENTORY_ATTACHHOME_VERIFICATION", executedCommands.toString()
                ) + "#" + lang.txt("REMOTE_INVENTORY_ACCESS_FAILURE", utilityName));
            }
            return Action.newJavaResult("#" + hostnames.toString() + "#" + "");
        } else {
            logger.info(lang.entxt("PAOIR_M8", config.getSid()));
        }
        logger.info(lang.entxt("END"));
        return Action.newJavaResult("SUCCESS");
    }

    // A target home equal to the source home (ignoring case) is not checked and yields false, so
    // checkCode reports success.
    private boolean targetOnInventory(final ExecuteProcess executeProcess, final List <Instance>
            instances) throws CommonException {
        String oraInst;
        if (Constants.IS_WINDOWS) {
            final List <String> commands = Arrays
                    .asList(
                            "C:\\Windows\\System32\\WindowsPowerShell\\v1.0\\powershell",
                            "\"&{(New-Object",
                            "-ComObject",
                            "WScript.Shell).RegRead(\\\"HKEY_LOCAL_MACHINE\\Software\\Oracle\\inst_loc\\\")}\""

                    );
            // If the PowerShell query fails, the helper returns "", so the path becomes just the
            // ContentsXML suffix and every read of it is expected to fail.
            oraInst = getInventoryXmlInformation(
                    commands, executeProcess, logger
            ) + inventoryXml;
        } else {
            oraInst = getLocation();
        }
        if (!config.getTargetHome().equalsIgnoreCase("N/A") && !config.getTargetHome()
                .equalsIgnoreCase(config.getSourceHome())) {
            return isTargetOnInventory(instances, oraInst);
        } else {
            logger.info(lang.entxt("OH_INVENTORY_INFO_NOT_FOUND", "localhost"));
        }
        return false;
    }

    // Builds a per-call buffer with one "N/A" per failure and returns true if any entry exists;
    // for nodes node1 and node2 where only node2 lacks the home, buffer is ["N/A"], hostnames
    // gains node2, and the result is true.
    private boolean isTargetOnInventory(final List <Instance> instances, final String oraInst) {
        logger.info(lang.entxt("START"));
        List<String> buffer = new ArrayList <>();
        for (final Instance instance : instances) {
            final String inventoryContent;
            // The local node, decided by the SID, is read from disk; other nodes go through
            // ClusterwareUtils.
            if (instance.isLocalNode(config.getSid())) {
                inventoryContent = fileContent(oraInst, logger);
            } else {
                inventoryContent = fileContentRemote(oraInst, instance.getHostName(), logger);
            }
            logger.info(lang.entxt(
                    "OH_IN_N5", instance.getHostName(), inventoryContent
            ));
            try {
                boolean inventoryContainsTargetHome;
                // Windows paths are compared ignoring case; elsewhere the match is exact. This is
                // a plain substring search of the whole file, so the quoted line check below is
                // the stricter one.
                if (Constants.IS_WINDOWS) {
                    inventoryContainsTargetHome = inventoryContent.toLowerCase()
                            .contains(config.getTargetHome().toLowerCase());
                } else {
                    inventoryContainsTargetHome = inventoryContent.contains(config.getTargetHome());
                }
                // An unreadable inventory gives "", which cannot contain a non-empty target home,
                // so read failures are flagged here too.
                if (!inventoryContainsTargetHome) {
                    logger.info(lang.entxt(
                            "OH_IN_N1", config.getTargetHome(), instance.getHostName()
                    ));
                    buffer.add("N/A");
                    hostnames.add(instance.getHostName());
                    if (!currentCommand.isEmpty()) {
                        executedCommands.add(currentCommand);
                    }
                    continue;
                }
                List<String> content;
                try (final BufferedReader reader = new BufferedReader(new StringReader(
                        inventoryContent))) {
                    content = reader.lines().collect(Collectors.toList());
                } catch (final IOException ioe) {
                    logger.errorBoth("COULD_NOT_OPEN_INVENTORY_FILE");
                    logger.errorBoth(ioe, "CONF_OH_INVENTORY_ERROR", oraInst);
                    buffer.add("N/A");
                    hostnames.add(instance.getHostName());
                    if (!currentCommand.isEmpty()) {
                        executedCommands.add(currentCommand);
                    }
                    continue;
                }

                // Logged before the removal scan, so it shows only entries added for earlier
                // nodes.
                logger.info(lang.entxt("OH_IN_N4", instance.getHostName(), buffer.toString()));

                targetHomeIsMarkedRemoved(content, buffer, instance.getHostName());
            } catch (CommonException e) {
                logger.errorBoth(e, "CONF_OH_INVENTORY_ERROR", oraInst);
                buffer.add("N/A");
                hostnames.add(instance.getHostName());
                if (!currentCommand.isEmpty()) {
                    executedCommands.add(currentCommand);
                }
            }
            logger.info(lang.txt(
                    "OH_INVENTORY_INFO", inventoryContent, instance.getHostName()
            ));
            logger.info(lang.entxt(
                    "OH_INVENTORY_INFO", inventoryContent, instance.getHostName()
            ));
        }
        logger.info(buffer.toString());

        logger.info(lang.entxt("END"));
        return buffer.stream().anyMatch(l -> l.contains("N/A"));
    }

    // The temporary file serves only to produce an absolute path while building the scp command
    // text, and it is deleted at once; the content returned comes from ClusterwareUtils.readFile,
    // and a CLU100 or IOException yields "".
    private String fileContentRemote(final String oraInst, final String hostName,
                                     final UpgLogger logger) {
        try {
            File localFile = File.createTempFile("au-tmp-file", ".file");
            if (!Constants.IS_WINDOWS) {
                currentCommand = buildScpCommand(oraInst, localFile.getAbsolutePath(), hostName);
            }
            localFile.delete();
            return ClusterwareUtils.readFile(oraInst, hostName, logger, config, true);
        } catch (CLU100 | IOException e) {
            logger.errorBoth(e, "CONF_OH_INVENTORY_ERROR", oraInst);
            return "";
        }
    }

    // Joins the lines with NEW_LINE so that the substring and line checks see the same text; an
    // IOException is logged and yields "".
    private String fileContent(final String oraInst, final UpgLogger logger) {
        try {
            final Path path = Paths.get(oraInst);
            final List<String> allLines = Files.readAllLines(path);
            return String.join(Constants.NEW_LINE, allLines);
        } catch (final IOException e) {
            logger.errorBoth(e, "CONF_OH_INVENTORY_ERROR", oraInst);
            return "";
        }
    }

    // Flags one entry per line that holds the target home in double quotes together with
    // REMOVED="T"; for target "/u01/db19", the line <HOME LOC="/u01/db19" REMOVED="T"/> adds "N/A"
    // and the hostname. The comparison is case-sensitive on every platform.
    private void targetHomeIsMarkedRemoved(final List <String> invInformation, final List <String>
            buffer,
                                           final String hostname) throws CommonException {
        logger.info(lang.entxt("START"));
        logger.info(hostname);
        String removedTag = "REMOVED=\"T\"";
        boolean containsTargetButRemoved;
        for (String line : invInformation) {
            String ln = line.trim();

            if (!ln.contains("\"" + config.getTargetHome() + "\"")) {
                continue;
            }
            logger.info(lang.entxt("OH_IN_N2", ln));

            containsTargetButRemoved = ln.contains(removedTag);

            if (containsTargetButRemoved) {
                logger.info(lang.entxt("OH_IN_N3", ln));
                buffer.add("N/A");
                hostnames.add(hostname);
                if (!currentCommand.isEmpty()) {
                    executedCommands.add(currentCommand);
                }
            }

        }
        logger.info(lang.entxt("END"));
    }

    // Runs the command without extra input; a failed run or empty output is logged and gives "",
    // and any exception is wrapped in COM125 together with the commands.
    private String getInventoryXmlInformation(final List <String> commands, final ExecuteProcess
            executeProcess,
                                              final UpgLogger logger) throws CommonException {
        logger.info(lang.entxt("START"));

        final ExecuteProcess.ProcessResult pResult;
        logger.info(lang.entxt("RUNNING_CMD", commands));
        try {
            pResult = executeProcess.doCmds(commands, null, null, false);
            if (!pResult.wasSuccessful() || pResult.hadNoOutput()) {
                logger.errorBoth("ERROR_OH_INVENTORY", commands, pResult.getErrorCode());
                return "";
            }
            logger.info(lang.txt("OUTPUT_COMMAND", pResult.getRawOutput()));
            logger.info(lang.entxt("END"));
            // The trimmed output is the inventory directory, to which the caller appends the
            // inventory.xml suffix.
            return pResult.getRawOutput().trim();
        } catch (final Exception ioe) {
            throw new COM125(ioe, commands);
        }
    }

    // Solaris, HP-UX and z/OS read /var/opt/oracle/oraInst.loc, while Linux and AIX read
    // /etc/oraInst.loc; any other OS, or a failed read, throws ConfigurationError, which is not a
    // CommonException and leaves checkCode uncaught.
    private String getLocation() {
        logger.info(lang.txt("OPERATIVE_SYSTEM_REGISTERED_INVENTORY", Constants.OS_NAME));
        final String path;
        if (Constants.IS_SOLARIS || Constants.IS_HPUX || Constants.IS_ZOS) {
            path = OS.OTHER_POSIX.path;
        } else if (Constants.IS_LINUX || Constants.IS_AIX) {
            path = OS.POSIX.path;
        } else {
            throw new ConfigurationError(lang.entxt("OH_INVENTORY_PATH_NOT_FOUND"));
        }
        try {
            return getInventoryLoc(Paths.get(path));
        } catch (final IOException e) {
            throw new ConfigurationError(lang.entxt("COULD_NOT_OPEN_INVENTORY", path));
        }
    }

    // Reads inventory_loc from oraInst.loc and appends the inventory.xml location
    String getInventoryLoc(final Path path) throws IOException {
        // Group 1 keeps everything after "=" as written, so "inventory_loc=/u01/app/oraInventory"
        // gives "/u01/app/oraInventory"; with no matching line the result is only the suffix.
        final Pattern pattern = Pattern.compile("^\\s*inventory_loc\\s*=(.+)$");
        try (final Stream <String> stream = Files.lines(path)) {
            final String inventoryLocDir = stream.map(pattern::matcher)
                    .filter(Matcher::matches)
                    .map((Matcher matcher) -> matcher.group(1))
                    .findAny()
                    .orElse("");
            return inventoryLocDir + inventoryXml;
        }
    }

    // Returns one space-joined string such as "ksh -c scp -o StrictHostKeyChecking=no -o
    // BatchMode=yes user@node2:/inv/ContentsXML/inventory.xml au-tmp-file-inventory.file"; this
    // class only stores it for the hint text and does not run it.
    private String buildScpCommand(final String remotePath, final String localPath,
                                   final String hostname) {
        String user = Constants.USERNAME;
        return String.join(
                " "
                , "ksh"
                , "-c"
                , "scp"
                , "-o StrictHostKeyChecking=no"
                , "-o BatchMode=yes"
                , user + "@" + hostname + ":" + remotePath
                , "au-tmp-file-inventory.file"
        );
    }
}
