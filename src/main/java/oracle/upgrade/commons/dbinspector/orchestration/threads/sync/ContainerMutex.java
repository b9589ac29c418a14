package oracle.upgrade.commons.dbinspector.orchestration.threads.sync;

import java.util.Map;
import java.util.concurrent.Semaphore;

import oracle.commons.pojo.CommonConfig;

/**
 * Each mutex have a counter. if we acquire it, then the counter minus 1. So we only need to put 1 item in the map.
 * If we acquire it, the counter is zero so we auto-lock it.
 */
public class ContainerMutex implements IMutexMaker {
    private final String conName;

    public ContainerMutex(String conName) {
        this.conName = conName;
    }

    @Override
    public void prepareMutexes(Map<String, Semaphore> mutexes, CommonConfig config) {
        mutexes.put(conName, new Semaphore(1));
    }
}
