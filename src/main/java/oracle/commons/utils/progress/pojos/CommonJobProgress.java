/*
 * Holds the progress of one job and turns it into a JSON object. The state is a few identifying
 * fields, a map of per-stage progress objects keyed by stage name, and a summary that subclasses
 * build. Subclasses decide how each incoming event changes this state through consumeEvents, and
 * what getSummary returns. getJson nests each stage's own JSON under "stages" and each Summary's
 * JSON under "summary". The map keeps insertion order, so the "stages" array lists stages in the
 * order they were added.
 */
package oracle.commons.utils.progress.pojos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

public abstract class CommonJobProgress<STAGE extends Enum<STAGE>> {
    protected final Language lang = Language.getInstance();

    protected String sid = "";
    /**
     * Stays -1 until setJobNo is called, and is written to the JSON as is, so a job that was never
     * numbered shows jobNo -1.
     */
    protected int jobNo = -1;
    protected boolean isCdb = false;
    protected int totalPercentCompleted = 0;
    protected int totalContainers = 0;
    protected int totalStages = 0;
    protected String additionalInfo = "";
    protected String lastUpdateTime = "";

    /**
     * Keyed by stage name string. LinkedHashMap keeps the order in which entries were put, and
     * that order becomes the order of the JSON "stages" array.
     */
    protected Map<String, CommonStageProgress<STAGE>> stageProgress = new LinkedHashMap<>();

    protected UpgLogger logger = null;

    /**
     * Called by CommonProgress.consumeEvent for each event whose sid maps to this job; the
     * implementation decides which stage and totals change.
     */
    protected abstract void consumeEvents(CommonProgressEvent<STAGE> event);

    /**
     * Set job number
     *
     * @param jobNo - job number to set
     */
    public void setJobNo(final int jobNo) {
        this.jobNo = jobNo;
    }

    /**
     * Get job number
     *
     * @return - job number
     */
    public int getJobNo() {
        return this.jobNo;
    }

    /**
     * Get total percent completed
     *
     * @return - total percent completed for job
     */
    public int getTotalPercentCompleted() {
        return this.totalPercentCompleted;
    }

    /**
     * Get stage progress
     *
     * @param stageName - stage monitored
     * @return - related StageProgress
     */
    public CommonStageProgress<STAGE> getStageProgress(String stageName) {
        // Returns null when no stage with this exact name has been put in the map.
        return stageProgress.get(stageName);
    }

    /**
     * Get JSON representation
     *
     * @return - JsonObject with representation of object
     */
    public JsonObject getJson() {
        JsonObjectBuilder builder = Json.createObjectBuilder();

        builder.add("sid", sid);
        builder.add("jobNo", jobNo);
        builder.add("isCDB", isCdb);
        builder.add("totalPercentCompleted", totalPercentCompleted);
        builder.add("totalContainers", totalContainers);
        builder.add("totalStages", totalStages);
        builder.add("additionalInfo", additionalInfo);
        builder.add("lastUpdateTime", lastUpdateTime);

        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        // The instance lock is held while walking the map, which keeps out only writers that
        // synchronize on this same job object.
        synchronized (this) {
            for (CommonStageProgress<STAGE> progress : stageProgress.values()) {
                arrayBuilder.add(progress.getJson());
            }
        }
        builder.add("stages", arrayBuilder.build());

        arrayBuilder = Json.createArrayBuilder();
        // getSummary runs outside the lock; each Summary it returns adds one object to the
        // "summary" array.
        for (Summary summary : getSummary()) {
            arrayBuilder.add(summary.getJson());
        }
        builder.add("summary", arrayBuilder.build());
        return builder.build();
    }

    /**
     * Get summary
     *
     * @return - summary of each stage of the job
     */
    public abstract ArrayList<Summary> getSummary();


    /**
     * Summary Inner class contain summary details of
     * each job
     */
    public class Summary {
        public String stage = null;
        public String duration = null;
        public String complete = "NO";

        /**
         * Set stage
         *
         * @param stageName - stage name to set
         */
        public void setStage(String stageName) {
            this.stage = stageName;
        }

        /**
         * Get stage
         *
         * @return - stage
         */
        public String getStage() {
            return stage;
        }

        /**
         * Set stage complete
         *
         * @param complete - YES/NO
         */
        public void setComplete(String complete) {
            this.complete = complete;
        }

        /**
         * Is stage complete
         *
         * @return - YES/NO
         */
        public String getComplete() {
            return complete;
        }

        /**
         * Set duration
         *
         * @param duration - duration of stage
         */
        public void setDuration(String duration) {
            this.duration = duration;
        }

        /**
         * Get duration of stage
         *
         * @return - duration of stage
         */
        public String getDuration() {
            return duration;
        }

        /**
         * Get JSON representation
         *
         * @return - JsonObject with representation of object
         */
        public JsonObject getJson() {
            JsonObjectBuilder builder = Json.createObjectBuilder();

            // JsonObjectBuilder.add throws NullPointerException for a null string value, so stage
            // and duration must both be set before this is called.
            builder.add("stage", this.stage);
            builder.add("complete", this.complete);
            builder.add("duration", this.duration);

            return builder.build();
        }
    }
}
