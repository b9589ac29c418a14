package oracle.patch.dispatcher.helper;

import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.WIN100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.schema.CommonDatabase;
import oracle.patch.config.PatchConfig;
import oracle.patch.dispatcher.PatchBackBone;
import oracle.patch.pojo.PatchJob;
import oracle.upgrade.commons.io.pfile.PFileLocation;

/**
 * This class contains the actions required for dispatcher phases of Patching.
 *
 */
public class PatchDispatcherAction extends PatchBackBone {

  // config object.
  private final PatchConfig config;

  private final UpgLogger logger;

  // language object.
  private final Language lang = Language.getInstance();

  public PatchDispatcherAction(final PatchJob job, final PatchConfig config,
      final UpgLogger logger) {
    super(job, logger);
    this.config = config;
    this.logger = logger;
  }

  /**
   * This method creates/deletes the windows service.
   *
   * @param create - whether to create a service or a delete a service.
   * @throws CommonException - thrown incase of any issues.
   */
  public void windowsServiceChanges(final boolean create)
      throws CommonException {

    final String serviceName = "OracleServiceAutoUpgrade" + this.config.getSid()
        .toUpperCase();
    final CommonDatabase<?> db = CommonDatabase.useTarget(this.config, logger);
    final ExecutionEnv env = db.getExecuteSql().getEnv();
    final List<String> netCmd;

    if (create) {
      // create service
      netCmd = Arrays.asList("echo", "off", "&&",
          "sc.exe",
          "create",
          "\"" + serviceName + "\"",
          "binPath=",
          String.format("\"%s %s\"", Paths.get(env.getOracleHome(), "bin",
              "ORACLE.EXE"), this.config.getSid()),
          "&&",
          "net",
          "start",
          serviceName);

    } else {
      // stop and delete service
      netCmd = Arrays.asList(
          "net", "stop", serviceName,
          "&", "sc", "delete", serviceName);
      db.shutDownDatabase();
    } // if(!create)

    final ExecuteProcess exProc = new ExecuteProcess(env, this.logger);
    final ExecuteProcess.ProcessResult pResult = exProc.doCmds(netCmd, null, null, true);

    if (!pResult.wasSuccessful()) {
      throw new WIN100(serviceName, (create ? "create" : "delete"));
    } // if(!pResult.wasSuccessful())

    if (create) {
      // Post start of service, we need to ensure all PDBs are open.
      final ExecuteSql sql = db.getExecuteSql();

      final List<String> commands = new ArrayList<>();
      commands.add(String.format("startup pfile=%s",
          PFileLocation.getDuringPFileLocation(this.config)));

      if (this.config.isCdb()) {
        commands.add("alter pluggable database all open;");
      } // if(this.config.isCdb())

      try {
        sql.doSqlCmds(commands, null, null, true);
      } catch (final SQLException se) {
        this.logger.error(se.getLocalizedMessage(), se);
        throw new WIN100(se, serviceName, "start");
      } // catch(SQLException se)

    } // if(create)

    return;
  } // public void windowsServiceChanges(boolean create)

}
