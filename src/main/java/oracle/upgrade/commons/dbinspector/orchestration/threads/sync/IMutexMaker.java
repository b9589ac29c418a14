/*
 * Fills a name-to-semaphore map; the shown implementations put one single-permit semaphore per
 * container.
 */
package oracle.upgrade.commons.dbinspector.orchestration.threads.sync;

import java.util.Map;
import java.util.concurrent.Semaphore;

import oracle.commons.pojo.CommonConfig;

public interface IMutexMaker {
    void prepareMutexes(Map<String, Semaphore> mutexes, CommonConfig config);
}
