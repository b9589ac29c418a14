/*
 * Applies the datapatch step by launching a separate autoupgrade.jar in deploy mode with the
 * target home's bundled Java. createConfigFile writes autoupgrade.cfg once per job directory,
 * returns an existing file unchanged and may stop the job for a RAC rolling run with PATCH112.
 * runAutoUpgrade then starts the jar with -noconsole and sends each output line to
 * updateMessageFromLsj. That method turns status lines for this job's SID into progress messages.
 * A non-zero result from the child process also raises PATCH112, which points at
 * autoupgrade-jar.log.
 */
package oracle.patch.dispatcher.actions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.Utility;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.progress.pojos.CommonProgressStatus;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.patch.config.PatchConfig;
import oracle.patch.dispatcher.def.ProcessPatchJobAction;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchDirectory;
import oracle.patch.pojo.PatchJob;
import oracle.patch.utils.errors.PATCH112;
import oracle.upgrade.autoupgrade.utils.pojos.RacRollingOptions;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordGroup;

/**
 * This action is responsible for running auto upgrade jar with the 'deploy' option to apply the
 * datapatches.
 *
 */
public class DBPatching extends ProcessPatchJobAction {

  /**
   * Log and config directory for the child run; used as global.autoupg_log_dir and as the location
   * of autoupgrade.cfg.
   */
  private final Path autoUpgradeDir;

  /**
   * @param config the patch configuration
   * @param job the current job
   * @param jobLogger the logger to be used for the current job
   */
  public DBPatching(PatchConfig config, PatchJob job, UpgLogger jobLogger) {
    super(config, job, jobLogger, ExecutionEnv.SelectDB.TARGET);
    this.autoUpgradeDir = config.getPath(PatchDirectory.DB_PATCHING_DIR);
  }

  @Override
  public boolean executePatchStage() throws CommonException {
    this.runAutoUpgrade();
    return true;
  }

  private void runAutoUpgrade() throws CommonException {
    this.updateMessage(lang.txt("DB_PATCHING_MSG"));
    Path targetHome = Paths.get(config.getTargetHome());
    Path javaExecutable = targetHome.resolve(Paths.get("jdk", "bin", "java"));
    // The jar this program is running from is preferred when there is one; otherwise the copy
    // under the target home's rdbms/admin is used.
    Path autoUpgradeJar =
        PatchUtilities.runningInsideAU()
            .orElse(targetHome.resolve(Paths.get("rdbms", "admin", "autoupgrade.jar")));
    Path configFile = createConfigFile(autoUpgradeJar);
    List<String> commandLine = new ArrayList<>();
    commandLine.add(javaExecutable.toString());
    commandLine.add("-jar");
    commandLine.add(autoUpgradeJar.toString());
    commandLine.add("-config");
    commandLine.add(configFile.toString());
    commandLine.add("-mode");
    // Produces the literal "deploy" expected by -mode.
    commandLine.add(DeployMode.DEPLOY.name().toLowerCase());
    commandLine.add("-noconsole");
    progress.updateProgressPercentage(10);
    progress.addProgressEvent(CommonProgressStatus.FINISHED,
        lang.entxt("COMMANDLINE_CREATION"), commandLine.toString());

    Path outputDest = autoUpgradeDir.resolve("autoupgrade-jar.log");
    /*
     * Backup output file if already exists
     * 
     */
    Utilities.backupFile(outputDest, logger);
    // Fixed progress marks: 10 after building the command, 30 after the backup.
    progress.updateProgressPercentage(30);
    progress.addProgressEvent(CommonProgressStatus.FINISHED, lang.entxt("BACKUP"), "");
    logger.infoBoth("DB_PATCHING_RUN", configFile);

    ExecuteProcess.ProcessResult result =
        process.doCmds(commandLine, null, outputDest.toString(),
            Collections.singletonList((Consumer<String>) this::updateMessageFromLsj));
    if (!result.wasSuccessful())
      throw new PATCH112(outputDest);
  }


  /**
   * Only lines that match LSJ_PATTERN and whose group 2 equals this SID, ignoring case, change the
   * message; group 3 becomes the message alone, or "<stage> - <msg>" when group 11 is non-empty.
   */
  void updateMessageFromLsj(String lsjOutput) {
    Matcher lsjMatcher = Constants.LSJ_PATTERN.matcher(lsjOutput);
    if (lsjMatcher.find() && lsjMatcher.group(2).equalsIgnoreCase(config.getSid())) {
      String msg = lsjMatcher.group(11);
      String stage = lsjMatcher.group(3);
      if (msg != null && !msg.isEmpty())
        updateMessage(String.format("%s - %s", stage, msg));
      else
        updateMessage(stage);
    }
  }

  private Path createConfigFile(Path autoUpgradeJar) throws CommonException {
    Path configFile = autoUpgradeDir.resolve("autoupgrade.cfg");
    // An existing file is reused as is, so config changes after the first write do not reach it
    // while the file remains.
    if (Files.exists(configFile)) {
      return configFile;
    }
    List<String> content = new ArrayList<>();
    content.add(String.format("global.autoupg_log_dir=%s", autoUpgradeDir));

    // Every per-database key uses this prefix; with no utility configured the prefix is the
    // literal N/A.
    String prefix = BootSettings.getOptions().getUtility().map(Utility::getPrefix).orElse("N/A");

    content.add(String.format("%s.sid=%s", prefix, config.getSid()));
    content.add(String.format("%s.source_home=%s", prefix, config.getSourceHome()));
    content.add(String.format("%s.target_home=%s", prefix, config.getTargetHome()));
    /*
     * Defaulting restoration to "NO" so no GRP is generated.
     */
    content.add(String.format("%s.restoration=%S", prefix, "NO"));

    if (config.isCdb()) {
      List<Container> pdbs = config.getContainerList();
      // Root and seed are dropped, so CDB$ROOT, PDB$SEED, PDB1, PDB2 gives pdbs=PDB1,PDB2; a CDB
      // with only root and seed gets an empty pdbs value.
      String pdbNames = pdbs.stream().map(Container::getName)
          .filter(name -> !name.equalsIgnoreCase("PDB$SEED"))
          .filter(name -> !name.equalsIgnoreCase("CDB$ROOT"))
          .collect(Collectors.joining(","));
      content.add(String.format("%s.pdbs=%s", prefix, pdbNames));
    }

    /*
     * Checking EMCLI Config to create an EMCLI section in case one is provided.
     */
    if (!config.getEmcliPath().equalsIgnoreCase("N/A")) {
      content.add(String.format("%s.emcli_path=%s", prefix, config.getEmcliPath()));
      if (!config.getEmTargetName().equalsIgnoreCase("N/A")) {
        content.add(String.format("%s.em_target_name=%s", prefix, config.getEmTargetName()));
        content.add(String.format("%s.em_blackout_suffix=%s", prefix, config.getEmBlackoutSuffix()));
      }
    }

    if (!config.getRacRollingOption().equals(RacRollingOptions.DISABLED)) {
      // Same log path runAutoUpgrade uses, so a rejection here points the user at that log.
      Path outputDest = autoUpgradeDir.resolve("autoupgrade-jar.log");
      try {
        Optional<String> downloadedJarVersion = PatchUtilities.getJarVersion(autoUpgradeJar);
        logger.info(lang.txt("LOG_ONE_VALUE", downloadedJarVersion));

        if (downloadedJarVersion.isPresent()
            && Utilities.cmpVersions("26.1", downloadedJarVersion.get(), 1) > 0) {
          logger.infoBoth("DBPATCHING_RAC_ROLLING_JAR_VERSION", Utility.AUTOUPGRADE.getJarFileName(),
              autoUpgradeJar);
          throw new PATCH112(outputDest);
        }
      } catch (IOException e) {
        logger.warnBoth(e, "DBPATCHING_JAR_VERSION_IO_ERROR", autoUpgradeJar);
        throw new PATCH112(outputDest);
      }

      // Under AUTO, an earlier readiness flag in the job context that is present but not YES turns
      // rolling off; a missing flag keeps auto.
      if (config.getRacRollingOption() == RacRollingOptions.AUTO
          && this.getJobContext(PatchContext.rac_rolling_ready).isPresent()
          && !this.getJobContext(PatchContext.rac_rolling_ready).get().equals("YES"))
        content.add(String.format("%s.rac_rolling=%s", prefix,
            RacRollingOptions.DISABLED.name().toLowerCase()));
      else
        content.add(String.format("%s.rac_rolling=%s", prefix,
            config.getRacRollingOption().name().toLowerCase()));

      if (config.getDrainTimeOut().isPresent())
        content.add(String.format("%s.drain_timeout=%s", prefix,
            config.getDrainTimeOut().get().toLowerCase()));
    }

    /*
     * Tag wincredential, delete_wincredential_file values if present.
     */
    Optional<String> winCredentialO = config.getWinCredentialO();
    if (winCredentialO.isPresent()) {
      // Only the credential file's parent directory is written, not the file itself.
      Path winCredentialPath = Paths.get(winCredentialO.get()).toAbsolutePath();
      String winCredentialDir = winCredentialPath.getParent().toAbsolutePath().toString();
      String deleteWinCredValue = config.isDeleteWinCredentialFile() ? "YES" : "NO";

      if (Utilities.isWinCredLocal(config)) {/* local credential file */
        content.add(String.format("%s.wincredential=%s", prefix, winCredentialDir));
        content.add(String.format("%s.delete_wincredential_file=%s", prefix, deleteWinCredValue));
      } else {/* non-local credential file, set globally and never deleted */
        // A non-local credential goes to the global section and is always marked not to be
        // deleted, whatever the config says.
        content.add(String.format("global.wincredential=%s", winCredentialDir));
        content.add(String.format("global.delete_wincredential_file=%s", "NO"));
      }
    }

    /*
     * Tag createListener if present.
     */
    Optional<String> listenerO = config.getCreateListener();
    listenerO.ifPresent(listener -> content.add(String.format("%s.create_listener=%s", prefix, listener)));

    String killSwitchStr = config.isTerminateBlockingSessions() ? "YES" : "NO";
    content.add(String.format("%s.datapatch_terminate_blocking_sessions=%s", prefix, killSwitchStr));

    /*
     * Writing DB patch config.
     */
    Utilities.writeAryToFile(content, configFile.toString());
    return configFile;
  }

  /**
   * True when any alias is outside the internal prefixes ARU_MAP, PKEY1, PKEY2 and the SECRET
   * password group name; an empty keystore gives false.
   */
  boolean isKeyStoreRequired() throws CommonException {
    /* check if the keystore holds aliases other than the internal ones */
    return KeyStore.getInstance().getAllAliases().stream().anyMatch(alias -> !(alias.startsWith("ARU_MAP")
        || alias.startsWith(PasswordGroup.SECRET.name()) || alias.startsWith("PKEY1")
        || alias.startsWith("PKEY2")));
  }
}
