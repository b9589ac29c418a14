/*
 * Shared helpers behind the file steps: they seed and finalize the per-instance status, walk the
 * cluster nodes, and render report text. execute passes each node to a local or remote consumer
 * and then logs the recorded undo actions. evaluateExceptions turns the keys of the exception map
 * into SUCCESS or FAILURE. getLangDetails and getLineDetails render one line per node through a
 * language lookup passed in by the caller.
 */
package oracle.upgrade.autoupgrade.postupgrade.fssteps;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.commonx.utils.rollback.pojos.Undoable;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.postupgrade.PostActions;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

public class FsStepsUtils {
    
    private FsStepsUtils() {}

	static void initStatusMap(UpgradeConfig uc, Map<String, PostActions.PostStatus> statusMap) {
		// Every node from the cluster info starts as PENDING, keyed by instance name.
		uc.getRACInfo().getNodes()
		.forEach(e -> statusMap.put(e.getInstanceName(), PostActions.PostStatus.PENDING));                
	}
	
	static String getLangDetails(Language.LangChoice langFunc, Map<String, PostActions.PostStatus> statusMap, Map<String, ? extends Exception> exceptionMap, UpgradeConfig uc, NetworkFile networkFile) {
		StringBuilder sb = new StringBuilder();
		uc.getRACInfo().getNodes()
		.forEach(i -> sb.append(langFunc.choice("NETWORKFILES_DETAILS", uc.getDbName(), getLineDetails(i, langFunc, statusMap, exceptionMap, networkFile))));
		return sb.toString();
	}
	
	static String getLineDetails(Instance instance, Language.LangChoice langFunc, Map<String, PostActions.PostStatus> statusMap, Map<String, ? extends Exception> exceptionMap, NetworkFile networkFile) {
		String iName = instance.getInstanceName();
		// Relies on initStatusMap having added this instance name. A missing key would leave
		// status null and make name() throw.
		PostActions.PostStatus status = statusMap.get(iName);
		String statusText = langFunc.choice(status.name());
		String details;
		// A FAILURE line includes the exception's toString, so the exception map must hold this
		// instance. evaluateExceptions sets FAILURE only when it does.
		if(status == PostActions.PostStatus.FAILURE) {
			details = langFunc.choice("NETWORKFILES_DETAILS_LINE", statusText, exceptionMap.get(iName).toString(), networkFile.val());
		} else {
			details = langFunc.choice("NETWORKFILES_DETAILS_LINE_NONE", statusText, networkFile.val());
		}
		return details;
	}
	
	static void evaluateExceptions(UpgradeConfig uc, Map<String, PostActions.PostStatus> statusMap, Map<String, ? extends Exception> exceptionMap) {
		// Every node is reassigned a status, for example nodes A and B with exceptions only for B
		// give A SUCCESS and B FAILURE.
		for(Instance instance : uc.getRACInfo().getNodes()) {
			if(exceptionMap.containsKey(instance.getInstanceName())) {
				statusMap.put(instance.getInstanceName(), PostActions.PostStatus.FAILURE);
			} else { 
				statusMap.put(instance.getInstanceName(), PostActions.PostStatus.SUCCESS);
			}
		}
	}
	
	static void execute(UpgradeConfig uc, UpgLogger logger, UpgradeJob job, String filter, Consumer<Instance> localConsumer, Consumer<Instance> remoteConsumer) {
            Language lang = Language.getInstance();
            for(Instance instance : uc.getRACInfo().getNodes()) {
                // A node counts as local when it matches the configured SID; every other node
                // takes the remote path.
                if (instance.isLocalNode(uc.getSID())){
                    localConsumer.accept(instance);
                } else{
                    remoteConsumer.accept(instance);
                }
                // With a shared target base config, the loop stops after the first node. For three
                // nodes, only the first node listed is processed.
                if (uc.isTargetBaseConfigShared()){
                    logger.info(lang.entxt("ORANFS_M1"));
                    break;
                }
            }
            // For each undo key, only the actions whose fileId matches the filter, ignoring case,
            // are printed. A key with no match prints "[]".
            for(Map.Entry<String, List<Undoable>> entry : job.getUndoContainer().undoActions().entrySet()) {
                logger.info(lang.entxt("ORANFS_M2", entry.getKey()));
                String text = entry.getValue().stream()
                    .filter(x -> x.fileId().equalsIgnoreCase(filter))
                    .collect(Collectors.toList())
                    .toString();
                logger.info(text);
            }
	}
    
}
