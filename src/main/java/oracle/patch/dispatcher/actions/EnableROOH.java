package oracle.patch.dispatcher.actions;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.patch.config.PatchConfig;
import oracle.patch.dispatcher.def.ProcessPatchJobAction;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.pojo.PatchDirectory;
import oracle.patch.pojo.PatchJob;
import oracle.patch.utils.errors.PATCH116;

/**
 * Enable Read-Only Oracle Home (ROOH) for the target system.
 */
public class EnableROOH extends ProcessPatchJobAction {

  private final String targetHome ;
  private final Path roohDir;
  private final Path roohCtl;
  
  /**
   * Create the job stage to enable Read-Only Oracle Homes in the patch. 
   *
   * @param config The patch configuration
   * @param job The patch job
   * @param jobLogger The job logger
   *
   * @see PatchJobStage#run()
   */
  public EnableROOH(PatchConfig config, PatchJob job, UpgLogger jobLogger) {
    super(config, job, jobLogger, ExecutionEnv.SelectDB.TARGET);
    this.targetHome = config.getTargetHome();
    this.roohDir = config.getPath(PatchDirectory.ROOH_DIR);
    this.roohCtl = Paths.get(targetHome).resolve(Paths.get("bin", "roohctl"));
  }

  /**
   * Execute the commands to enable ROOH in the target home.
   */

  @Override
  public boolean executePatchStage() throws CommonException {

    updateMessage(lang.txt("ENABLE_ROOH_MSG"));
    logger.infoBoth("ENABLE_ROOH_MSG");
    
    Path outputDest = roohDir.resolve("enable_rooh.log");
    Utilities.backupFile(outputDest, logger);

    List<String> commandLine = Arrays.asList(roohCtl.toString(), "-enable");
    logger.infoBoth("ENABLE_ROOH",targetHome);
 
    ExecuteProcess.ProcessResult result = process.doCmds(commandLine, Collections.emptyList(), outputDest.toString());
    // Copy any log files named in the roohctl output
    PatchUtilities.findAndCopy(job, Pattern.compile("\\s+(\\S+\\.log)\\s+"), result, roohDir, roohCtl, logger);
    
    if (!result.wasSuccessful()) {
      throw new PATCH116(targetHome, outputDest);
    }

    logger.infoBoth("ENABLE_ROOH_SUCCESS",targetHome);
    
    return true;
  }
}
