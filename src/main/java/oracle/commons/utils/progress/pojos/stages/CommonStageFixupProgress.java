/*
 * Tracks the fixups of one stage, container by container, and exposes them as JSON. Each event
 * goes through pdbConsumeEvent, which finds or creates the entry of the event's container and lets
 * that entry update its lists of running, finished and failed fixups. It then calls update, which
 * sums the counts of all containers into the stage totals and the percentage. The constructor that
 * takes a JsonObject rebuilds the entries from the same keys that getJson writes. The container
 * map is guarded by the lock of this object, and each container's lists are Vectors.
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

/**
 * Progress of a fixups stage: the fixups running, finished and failed to run in each container.
 *
 * @param <STAGE> the stage enum
 */
public class CommonStageFixupProgress<STAGE extends Enum<STAGE>> extends CommonStageProgress<STAGE> {

    /**
     * Entries are keyed by container name, as spelled in the first event that named the container;
     * insertion order fixes the order of "containers" in the JSON.
     */
    protected final LinkedHashMap<String, StageFixupPDBProgress> pdbsProgress = new LinkedHashMap<>();
    /**
     * Both totals are recomputed from all containers by update on every event, never incremented.
     */
    private int totalFixups = 0;

    private int totalCompletedFixups = 0;

    /**
     * Starts with no containers and 0 percent; entries appear as events arrive.
     */
    public CommonStageFixupProgress(final CommonConfig config, final STAGE stage) {
        this.stage = stage;
        isCDB = config.isCdb();
        percentCompleted = 0;
    }

    /**
     * Totals and percentage are taken as stored, not recomputed, so they stay as read until the
     * next event calls update.
     */
    public CommonStageFixupProgress(final Class<STAGE> stageT, final JsonObject jsonObject) throws IOException {
        stage = Enum.valueOf(stageT, jsonObject.getString("stage"));
        percentCompleted = Integer.parseInt(jsonObject.getString("percentCompleted"));
        totalFixups = jsonObject.getInt("totalFixups");
        totalCompletedFixups = jsonObject.getInt("totalCompletedFixups");
        additionalInfo = jsonObject.getString("additionalInfo");
        lastUpdateTime = jsonObject.getString("lastUpdateTime");

        final JsonArray containers = jsonObject.getJsonArray("containers");
        for (int i = 0; i < containers.size(); i++) {
            final JsonObject container = containers.getJsonObject(i);
            final String cName = container.getString("container");
            final StageFixupPDBProgress pdbProgress = new StageFixupPDBProgress(cName);
            pdbProgress.totalFixups = container.getInt("totalFixups");
            pdbProgress.completedFixups = container.getInt("completedFixups");
            readArray(container.getJsonArray("runningFixups"), pdbProgress.runningFixups);
            readArray(container.getJsonArray("finishedFixups"), pdbProgress.finishedFixups);
            readArray(container.getJsonArray("fixupsWithExecutionError"), pdbProgress.fixupsWithExecutionError);
            pdbProgress.additionalInfo = container.getString("additionalInfo");
            pdbProgress.lastUpdateTime = container.getString("lastUpdateTime");
            pdbsProgress.put(cName, pdbProgress);
        }
    }

    /**
     * Appends in array order without clearing the target.
     */
    private static void readArray(final JsonArray array, final Vector<String> target) {
        for (int j = 0; j < array.size(); j++) {
            target.add(array.getString(j));
        }
    }

    /**
     * The ArrayList copy snapshots the Vector through its synchronized toArray, so the loop cannot
     * fail if another thread adds a fixup meanwhile.
     */
    private static JsonArray toJsonArray(final Vector<String> source) {
        final JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        for (final String name : new ArrayList<>(source)) {
            arrayBuilder.add(name);
        }
        return arrayBuilder.build();
    }

    @Override
    public JsonObject getJson() {
        final JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add("stage", stage.name());
        builder.add("percentCompleted", getPercentCompleted());
        builder.add("totalFixups", totalFixups);
        builder.add("totalCompletedFixups", totalCompletedFixups);
        builder.add("additionalInfo", getAdditionalInfo());
        builder.add("lastUpdateTime", getLastUpdateTime());
        final JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        // Iterates under the same lock that pdbConsumeEvent and update hold, so a container added
        // concurrently cannot break the loop.
        synchronized (this) {
            for (final StageFixupPDBProgress progress : pdbsProgress.values()) {
                arrayBuilder.add(progress.getJson());
            }
        }
        builder.add("containers", arrayBuilder.build());
        return builder.build();
    }

    protected synchronized StageFixupPDBProgress pdbConsumeEvent(final CommonProgressEvent<STAGE> event) {

        // Tries the exact name, then upper case, then lower case, with English rules so a locale
        // cannot alter the mapping. An event for "pdb1" finds a stored "PDB1", but an event for
        // "PDB1" misses a stored "Pdb1" and creates a second entry.
        StageFixupPDBProgress pdb = pdbsProgress.get(event.getConName());
        if (pdb == null) {
            pdb = pdbsProgress.get(event.getConName().toUpperCase(Locale.ENGLISH));
            if (pdb == null) {
                pdb = pdbsProgress.get(event.getConName().toLowerCase(Locale.ENGLISH));
            }
            if (pdb == null) {
                pdb = new StageFixupPDBProgress(event.getConName());
                pdbsProgress.put(event.getConName(), pdb);
            }
        }
        // The stage text is replaced only when an execution error carries information; other
        // events keep the previous text.
        final String ret = pdb.consumeEvents(event);
        if (ret != null) {
            additionalInfo = ret;
        }
        update();
        return pdb;
    }

    private synchronized void update() {
        totalFixups = 0;
        totalCompletedFixups = 0;
        for (final StageFixupPDBProgress pdbProgress : pdbsProgress.values()) {
            totalFixups += pdbProgress.totalFixups;
            totalCompletedFixups += pdbProgress.completedFixups;
        }
        // Integer division truncates: 3 of 7 completed gives 300 / 7 = 42. No containers, or
        // containers with no fixups seen, count as 100.
        if (totalFixups != 0) {
            percentCompleted = totalCompletedFixups * 100 / totalFixups;
        } else {
            percentCompleted = 100;
        }
    }

    /**
     * Progress of the fixups of one container.
     */
    public class StageFixupPDBProgress {
        String container = "";
        /**
         * Both paths shown replace this 1 at once: pdbConsumeEvent calls consumeEvents right after
         * creating an entry, and the JSON constructor sets it from the stored value.
         */
        int totalFixups = 1;
        int completedFixups = 0;
        private final Vector<String> runningFixups = new Vector<>();
        private final Vector<String> finishedFixups = new Vector<>();
        private final Vector<String> fixupsWithExecutionError = new Vector<>();

        String additionalInfo = "";

        String lastUpdateTime = "";

        public StageFixupPDBProgress(final String container) {
            this.container = container;
        }

        /**
         * @param event a fixup event of the container
         * @return the additional information of a fixup that failed to run, null otherwise
         */
        public synchronized String consumeEvents(final CommonProgressEvent<STAGE> event) {

            final String fixupName = event.getEventName();
            String ret = null;

            // A finish counts only for a fixup in the running list, so a finish without a start,
            // or a repeated finish, is ignored. An error is always recorded, even without a start,
            // so repeated error events add duplicates.
            if (event.getEventType() == CommonProgressEventType.FIXUPSTART) {
                runningFixups.add(fixupName);
            } else if (event.getEventType() == CommonProgressEventType.FIXUPFINSH) {
                if (runningFixups.remove(fixupName)) {
                    finishedFixups.add(fixupName);
                }
            } else if (event.getEventType() == CommonProgressEventType.FIXUPEXECUTIONERROR) {
                runningFixups.remove(fixupName);
                fixupsWithExecutionError.add(fixupName);
                if (event.getAditionalInfo() != null) {
                    ret = String.join(",", event.getAditionalInfo());
                }
            }

            // Counts come from the list sizes, so the total covers only fixups seen so far. With 2
            // finished, 1 failed and 1 running, completed is 3 and the total is 4, and the stage
            // percentage can fall when new starts arrive.
            completedFixups = finishedFixups.size() + fixupsWithExecutionError.size();
            totalFixups = completedFixups + runningFixups.size();

            // Unlike the stage text, the container text takes the information of any event type
            // that carries it.
            if (event.getAditionalInfo() != null) {
                additionalInfo = String.join(",", event.getAditionalInfo());
            }

            // Taken from the event as it is, with no ordering check.
            lastUpdateTime = event.getUpdatedTime();
            return ret;
        }

        public String getContainer() {
            return container;
        }

        public int getTotalFixups() {
            return totalFixups;
        }

        public int getCompletedFixups() {
            return completedFixups;
        }

        public int getFailedFixups() {
            return fixupsWithExecutionError.size();
        }

        /**
         * Returns the live Vector, so a caller that changes it changes the tracked state and the
         * next count.
         */
        public Vector<String> getRunningFixups() {
            return runningFixups;
        }

        public Vector<String> getFinishedFixups() {
            return finishedFixups;
        }

        public Vector<String> getFixupsWithExecutionError() {
            return fixupsWithExecutionError;
        }

        public String getAdditionalInfo() {
            return additionalInfo;
        }

        public String getLastUpdateTime() {
            return lastUpdateTime;
        }

        /**
         * Adds failedFixups, which the JSON constructor does not read back.
         */
        public JsonObject getJson() {
            final JsonObjectBuilder builder = Json.createObjectBuilder();
            builder.add("container", getContainer());
            builder.add("totalFixups", totalFixups);
            builder.add("completedFixups", getCompletedFixups());
            builder.add("failedFixups", getFailedFixups());
            builder.add("runningFixups", toJsonArray(runningFixups));
            builder.add("finishedFixups", toJsonArray(finishedFixups));
            builder.add("fixupsWithExecutionError", toJsonArray(fixupsWithExecutionError));
            builder.add("additionalInfo", getAdditionalInfo());
            builder.add("lastUpdateTime", getLastUpdateTime());
            return builder.build();
        }
    }
}
