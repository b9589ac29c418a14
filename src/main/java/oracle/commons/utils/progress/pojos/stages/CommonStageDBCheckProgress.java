/*
 * Tracks a database-check stage as a set of per-container check lists built from progress events,
 * and converts it to and from JSON. pdbConsumeEvent finds or creates the container for each event
 * and lets that container move the check between its running, finished, failed and execution-error
 * lists. It then calls update to recompute the stage totals and percentage from every container.
 * Changes to the container map, the totals and JSON output are all synchronized on the stage
 * object.
 */
package oracle.commons.utils.progress.pojos.stages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.progress.pojos.CommonProgressEvent;
import oracle.commons.utils.progress.pojos.CommonProgressEventType;
import oracle.commons.utils.progress.pojos.CommonStageProgress;

public class CommonStageDBCheckProgress<STAGE extends Enum<STAGE>> extends CommonStageProgress<STAGE> {

    /**
     * Keyed by container name as first seen, and kept in insertion order for JSON output.
     */
    protected final LinkedHashMap<String, StagePrecheckPDBProgress>   pdbsProgress                    = new LinkedHashMap<>();
    /**
     * Recomputed from scratch by update. It is not adjusted per event.
     */
    private int                                                      totalChecks               = 0;

    private int totalCompletedChecks = 0;

    /**
     * Starts with no containers and 0 percent. Containers are added as their events arrive.
     */
    public CommonStageDBCheckProgress(final CommonConfig config, final STAGE stage) {
        this.stage = stage;
        isCDB = config.isCdb();
        percentCompleted = 0;
    }

    /**
     * Reads "percentCompleted" as a string and parses it, so a non-numeric value throws
     * NumberFormatException. The succeeded and failed counts that getJson writes are not read
     * back, because they are derived from the lists.
     */
    public CommonStageDBCheckProgress(final Class<STAGE> stageT, final JsonObject jsonObject) throws IOException {
        stage = Enum.valueOf(stageT, jsonObject.getString("stage"));
        percentCompleted = Integer.parseInt(jsonObject.getString("percentCompleted"));
        totalChecks = jsonObject.getInt("totalChecks");
        totalCompletedChecks = jsonObject.getInt("totalCompletedChecks");
        additionalInfo = jsonObject.getString("additionalInfo");
        lastUpdateTime = jsonObject.getString("lastUpdateTime");

        final JsonArray containers = jsonObject.getJsonArray("containers");
        for (int i = 0; i < containers.size(); i++) {
            final JsonObject container = containers.getJsonObject(i);
            final String cName = container.getString("container");
            final StagePrecheckPDBProgress pdbProgress = new StagePrecheckPDBProgress(cName);
            pdbProgress.totalChecks = container.getInt("totalChecks");
            pdbProgress.completedChecks = container.getInt("completedChecks");
            pdbProgress.runningChecks = new Vector<>();
            JsonArray array = container.getJsonArray("runningChecks");
            for (int j = 0; j < array.size(); j++) {
                pdbProgress.runningChecks.add(array.getString(j));
            }
            pdbProgress.finishedChecks = new Vector<>();
            array = container.getJsonArray("finishedChecks");
            for (int j = 0; j < array.size(); j++) {
                pdbProgress.finishedChecks.add(array.getString(j));
            }
            pdbProgress.checksWithExecutionError = new Vector<>();
            array = container.getJsonArray("checksWithExecutionError");
            for (int j = 0; j < array.size(); j++) {
                pdbProgress.checksWithExecutionError.add(array.getString(j));
            }
            pdbProgress.checksFailed = new Vector<>();
            array = container.getJsonArray("checksFailed");
            for (int j = 0; j < array.size(); j++) {
                pdbProgress.checksFailed.add(array.getString(j));
            }
            pdbProgress.additionalInfo = container.getString("additionalInfo");
            pdbProgress.lastUpdateTime = container.getString("lastUpdateTime");
            pdbsProgress.put(cName, pdbProgress);
        }

    }

    @Override
    public JsonObject getJson() {
        final JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add("stage", stage.name());
        builder.add("percentCompleted", getPercentCompleted());
        builder.add("totalChecks", totalChecks);
        builder.add("totalCompletedChecks", totalCompletedChecks);
        builder.add("additionalInfo", getAdditionalInfo());
        builder.add("lastUpdateTime", getLastUpdateTime());
        final JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        // Holds the same lock as pdbConsumeEvent, so no container is added during this loop.
        synchronized (this) {
            for (final StagePrecheckPDBProgress progress : pdbsProgress.values()) {
                arrayBuilder.add(progress.getJson());
            }
        }
        builder.add("containers", arrayBuilder.build());
        return builder.build();
    }

    /**
     * Looks up the container by the exact name first, then in upper case, then in lower case. If
     * none matches, a new container is stored under the event's name. The event is then applied
     * and all totals are recomputed. The container is returned, and it is never null.
     */
    protected synchronized StagePrecheckPDBProgress pdbConsumeEvent(final CommonProgressEvent<STAGE> event) {

        StagePrecheckPDBProgress pdb = pdbsProgress.get(event.getConName());
        if (pdb == null) {
            // Locale.ENGLISH keeps the case mapping the same whatever the default locale is.
            pdb = pdbsProgress.get(event.getConName().toUpperCase(Locale.ENGLISH));
            if (pdb == null) {
                pdb = pdbsProgress.get(event.getConName().toLowerCase(Locale.ENGLISH));
            }
            if (pdb == null) {
                pdb = new StagePrecheckPDBProgress(event.getConName());
                pdbsProgress.put(event.getConName(), pdb);
            }
        }
        if (pdb != null) {
            final String ret = pdb.consumeEvents(event);
            // Only an execution-error event that carries info returns non-null. The stage-level
            // info is therefore the latest execution-error info.
            if (ret != null) {
                additionalInfo = ret;
            }
            update();
        }
        return pdb;
    }

    /**
     * Sums every container's totals before deriving the percentage. Re-entering the lock it
     * already holds is allowed in Java.
     */
    private synchronized void update() {
        totalChecks = 0;
        totalCompletedChecks = 0;

        synchronized (this) {
            for (final StagePrecheckPDBProgress pdbProgress : pdbsProgress.values()) {
                totalChecks += pdbProgress.totalChecks;
                totalCompletedChecks += pdbProgress.completedChecks;
            }
        }
        if (totalChecks != 0) {
            // Integer division rounds down. For example, 7 completed of 9 total gives 700 / 9 =
            // 77.
            percentCompleted = totalCompletedChecks * 100 / totalChecks;
        } else {
            // With no checks at all, the stage counts as fully complete.
            percentCompleted = 100;
        }
    }

    /**
     * Holds one container's check names, grouped by state. Its counts are derived from the sizes
     * of those lists.
     */
    protected class StagePrecheckPDBProgress {
        String container = "";
        /**
         * Until its first event is applied, a new container reports 1 total and 0 completed.
         */
        int totalChecks = 1;
        int completedChecks = 0;
        /**
         * Each Vector synchronizes its own operations. The getters below return these live lists.
         */
        private Vector<String>  runningChecks              = new Vector<>();
        private Vector<String>  finishedChecks             = new Vector<>();
        private Vector<String>  checksWithExecutionError   = new Vector<>();
        private Vector<String>  checksFailed               = new Vector<>();

        String additionalInfo = "";

        String lastUpdateTime = "";

        public StagePrecheckPDBProgress(final String container) {
            this.container = container;
        }

        /**
         * Each event moves one check name between lists and then recomputes the counts. The
         * returned info is non-null only for an execution error that carries info.
         */
        public synchronized String consumeEvents(final CommonProgressEvent<STAGE> event) {

            String checkName = event.getEventName();
            String ret = null;

            if (event.getEventType() == CommonProgressEventType.CHECKSTART) {
                // A name started twice is listed twice. Each finish, failure or error removes one
                // occurrence.
                runningChecks.add(checkName);
            } else if (event.getEventType() == CommonProgressEventType.CHECKFINSH) {
                // A finish for a check that is not running is ignored and is not counted.
                if (runningChecks.indexOf(checkName) > -1) {
                    runningChecks.remove(checkName);
                    finishedChecks.add(checkName);
                }
            } else if (event.getEventType() == CommonProgressEventType.CHECKFAILED) {
                if (runningChecks.indexOf(checkName) > -1) {
                    runningChecks.remove(checkName);
                }
                // Failures and execution errors are recorded even if the check never started.
                checksFailed.add(checkName);
            } else if (event.getEventType() == CommonProgressEventType.CHECKEXECUTIONERROR) {
                if (runningChecks.indexOf(checkName) > -1) {
                    runningChecks.remove(checkName);
                }
                checksWithExecutionError.add(checkName);
                if (event.getAditionalInfo() != null) {                    
                    ret =String.join(",", event.getAditionalInfo());
                }
            }

            // Completed counts every check in a final state. For example, 3 finished, 1 failed and
            // 2 running give completed 4 and total 6.
            completedChecks = finishedChecks.size() + checksFailed.size() + checksWithExecutionError.size();
            totalChecks = completedChecks + runningChecks.size();

            // Any event with info replaces this container's info, including start and finish
            // events.
            if (event.getAditionalInfo() != null) {
                additionalInfo = String.join(",", event.getAditionalInfo());
            }

            lastUpdateTime = event.getUpdatedTime();
            return ret;
        }

        public String getContainer() {
            return container;
        }

        public int getTotalChecks() {
            return totalChecks;
        }

        public int getCompletedChecks() {
            return completedChecks;
        }

        /**
         * Subtracting failures and errors from completed leaves the number of finished checks.
         */
        public int getSucceededChecks() {
            return completedChecks - getFailedChecks() - checksWithExecutionError.size();
        }

        public int getFailedChecks() {
            return checksFailed.size();
        }

        public Vector<String> getRunningChecks() {
            return runningChecks;
        }

        public Vector<String> getFinishedChecks() {
            return finishedChecks;
        }

        public Vector<String> getChecksWithExecutionError() {
            return checksWithExecutionError;
        }

        public Vector<String> getChecksFailed() {
            return checksFailed;
        }

        public String getAdditionalInfo() {
            return additionalInfo;
        }

        public String getLastUpdateTime() {
            return lastUpdateTime;
        }

        public JsonObject getJson() {
            final JsonObjectBuilder builder = Json.createObjectBuilder();
            builder.add("container", getContainer());
            builder.add("totalChecks", totalChecks);
            builder.add("completedChecks", getCompletedChecks());
            builder.add("succeededChecks", getSucceededChecks());
            builder.add("failedChecks", getFailedChecks());
            JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
            // ArrayList's copy constructor takes a snapshot of the Vector. Events added during
            // this loop therefore cannot disturb the iteration.
            ArrayList<String> tempVec = new ArrayList<>(runningChecks);

            for ( String runningCheck : tempVec) {
                arrayBuilder.add(runningCheck);
            }
            builder.add("runningChecks", arrayBuilder.build());
            
            arrayBuilder = Json.createArrayBuilder();
            tempVec = new ArrayList<>(finishedChecks);
            for ( String runningCheck : tempVec) {
                arrayBuilder.add(runningCheck);
            }
            builder.add("finishedChecks", arrayBuilder.build());

            arrayBuilder = Json.createArrayBuilder();
            tempVec = new ArrayList<>(checksWithExecutionError);
            for ( String runningCheck : tempVec) {
                arrayBuilder.add(runningCheck);
            }
            builder.add("checksWithExecutionError", arrayBuilder.build());

            arrayBuilder = Json.createArrayBuilder();
            tempVec = new ArrayList<>(checksFailed);
            for ( String runningCheck : tempVec) {
                arrayBuilder.add(runningCheck);
            }            
            builder.add("checksFailed", arrayBuilder.build());
        
            builder.add("additionalInfo", getAdditionalInfo());
            builder.add("lastUpdateTime", getLastUpdateTime());
            return builder.build();
        }

    }


}
