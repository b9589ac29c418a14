/*
 * Blocks the caller until none of the given thread ids belongs to a live thread in this JVM,
 * polling the ThreadMXBean every five seconds. Ids are compared as decimal strings, so callers
 * pass thread ids rendered with String.valueOf. While any id is still live, the names of all live
 * threads are logged each round.
 */
package oracle.upgrade.autoupgrade.utils.threads;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * Class containing methods to check threads
 * 
 */
public class CheckThreads {

    private static final Language lang = Language.getInstance();

    /**
     * Method that waits until the DB upgrade threads are no longer alive
     * 
     * @param listThreadsIds Threads ID of former Threads
     * 
     * @param logger Logger for logging
     * 
     * @return true once the former Threads are dead, false if interrupted
     */
    public static boolean areDbUpgradThreadsDead(List<String> listThreadsIds, UpgLogger logger) {
        int sleepTime = 5000;
        boolean match = true;
        while (match) {
            ThreadMXBean bean = ManagementFactory.getThreadMXBean();
            try {
                // Sleeps before each check, including the first, so a normal return takes at least
                // five seconds.
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that callers further up can still see it.
                Thread.currentThread().interrupt();
                return false;
            }
            long[] ids = bean.getAllThreadIds();
            List<String> list = new ArrayList<String>();
            for (long id : ids) {
                list.add(String.valueOf(id));
            }
            // disjoint is true when no requested id appears among the live ids, e.g. ["41"]
            // against ["1", "2"].
            boolean threads = Collections.disjoint(listThreadsIds, list);
            if (threads) {
                logger.errorBoth("NO_THREADS_CHECK_THREADS");
                match = false;
            } else {
                Thread.getAllStackTraces().keySet().iterator().forEachRemaining(c -> logger.info(lang.entxt("THREAD_ALIVE", c.getName())));
            }
        }
        return true;
    }
}
