package oracle.upgrade.commons.dbinspector.orchestration.threads.sync;

import java.util.Map;
import java.util.concurrent.Semaphore;

import oracle.commons.boot.BootSettings;
import oracle.commons.pojo.CommonConfig;
import oracle.commonx.pojos.Container;

/**
 * Each mutex have a counter. if we acquire it, then the counter minus 1. So we only need to put 1 item in the map.
 * If we acquire it, the counter is zero so we auto-lock it.
 */
public class CompleteMutex implements IMutexMaker {
    @Override
    public void prepareMutexes(Map<String, Semaphore> mutexes, CommonConfig config) {
        for (Container container : config.getContainerList()) {
            String conName = BootSettings.getOptions().getPdbNameBasedOnCurrentStage(config, container);
            mutexes.put(conName, new Semaphore(1));
        }
    }
}
