/*
 * Lists an ASM directory by running the target home's asmcmd with "-p ls -l" in the target
 * environment. The command and its raw output are logged between start and end markers. The output
 * is returned one line per entry, without checking whether the command succeeded.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class ASMUtils {

  /**
   * Calls the asmcmd program to list the files in the specified dir on the target node
   *
   * @param directoryToList in asm
   * @return the files in the directory
   */

  public static List<String> listFilesInASM(String directoryToList, UpgradeConfig uc,
                                            UpgLogger logger) {
    Language lang = Language.getInstance();
    logger.info(lang.entxt("START"));
    // Builds targetHome + FILE_SEP + "bin" + FILE_SEP + "asmcmd", so the target home must be set
    // in the config.
    String asmCmdExec =
        uc.getTargetHome() + Constants.FILE_SEP + "bin" +
                                                         Constants.FILE_SEP
                                                         + "asmcmd";
    List<String> commands =
        Arrays.asList(asmCmdExec, "-p", "ls", "-l", directoryToList);
    logger.info(lang.entxt("RAC_COMMAND", commands));
    ExecutionEnv executionEnv = ExecutionEnv.getTargetEnv(uc);
    ExecuteProcess exProc = new ExecuteProcess(ExecutionEnv.getEnv(uc,
                                                                   executionEnv.getSelectDB()),
                                               logger);
    // Failure warnings are suppressed; the caller sees only the returned lines.
    boolean suppressWarningOnErrors = true;
    ExecuteProcess.ProcessResult pResult = exProc.doCmds(commands, null, null,
                                                         suppressWarningOnErrors);
    String rawOutput = pResult.getRawOutput();
    logger.info(rawOutput);
    logger.info(lang.entxt("END"));
    // The lines are copied into an ArrayList so the caller can add or remove entries. Empty output
    // gives a list with one empty string.
    return new ArrayList<>(Arrays.asList(rawOutput.split(Constants.NEW_LINE)));
  }

}
