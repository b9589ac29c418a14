package oracle.patch.dispatcher.actions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.dispatcher.def.PatchJobStage;
import oracle.patch.dispatcher.def.SimplePatchJobAction;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchJob;

/**
 * Works out which root scripts of the new Oracle home must be run by the
 * super user: root.sh of the target home, and orainstRoot.sh of the
 * inventory when the installer asked for it.
 *
 * The patch utility does not run with root privileges, so the scripts are
 * not run here; the job records them, and they are listed to the user when
 * the utility exits. For a cluster the need is recorded per node.
 */
public class RootScript extends SimplePatchJobAction {

  private final Path rootScript;

  /**
   * Create the job stage that records the root scripts to run.
   *
   * @param config The patch configuration
   * @param job The patch job
   * @param jobLogger The job logger
   *
   * @see PatchJobStage#run()
   */
  public RootScript(PatchConfig config, PatchJob job, UpgLogger jobLogger) {
    super(config, job, jobLogger);
    this.rootScript = Paths.get(config.getTargetHome(), "root.sh");
  }

  @Override
  public boolean executePatchStage() throws CommonException {
    progress.updateProgressPercentage(10);

    // root.sh comes with every new home
    boolean rootScriptNeeded = Files.exists(rootScript);
    logger.info(lang.entxt("LOG_TWO_VALUES", rootScript, rootScriptNeeded));

    // the installer tells whether the inventory was created and needs orainstRoot.sh
    Optional<Object> inventoryCache = getFromCache(PatchContext.need_inventory_root_script_execution);
    boolean inventoryScriptNeeded = inventoryCache.map(String::valueOf).map("YES"::equals).orElse(false);
    logger.info(lang.entxt("LOG_TWO_VALUES", PatchUtilities.getInventoryRootScript(config), inventoryScriptNeeded));

    progress.updateProgressPercentage(50);

    record(PatchContext.need_root_script_execution, rootScriptNeeded);
    record(PatchContext.need_inventory_root_script_execution, inventoryScriptNeeded);

    progress.updateProgressPercentage(100);
    return true;
  }

  /**
   * Records whether a script must be run; on a cluster the home is installed on every node,
   * so each node needs it.
   */
  private void record(PatchContext context, boolean needed) {
    String value = needed ? "YES" : "NO";
    if (config.isTargetDbRac()) {
      List<String> nodes = new ArrayList<>(config.getClusterNodeList());
      if (nodes.isEmpty() && !config.getLocalNode().equals("N/A")) {
        nodes.add(config.getLocalNode());
      }
      HashMap<String, String> statusPerHost = new HashMap<>();
      nodes.forEach(node -> statusPerHost.put(node, value));
      saveToCache(context, statusPerHost);
    }
    addJobContext(context, value);
  }

  @Override
  public void stopNow() {
    // nothing runs in the background
  }
}
