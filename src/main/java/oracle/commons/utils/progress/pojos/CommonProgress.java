/*
 * Aggregates progress across jobs. It holds a map from sid to job progress, counts of total and
 * finished jobs, and start and last-update times. consumeEvent passes each event to the job whose
 * sid matches, then recounts finished jobs by scanning every job for exactly 100 percent. getJson
 * nests each job's JSON under "jobs". This class never adds entries to jobsProgress and never
 * changes totalJobs itself.
 */
package oracle.commons.utils.progress.pojos;

import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.commons.helpers.Utilities;
import oracle.commonx.logger.UpgLogger;

/**
 * This class holds the progress of all jobs
 * and builds its JSON representation.
 */
public class CommonProgress <STAGE extends Enum<STAGE>> {
    protected int totalJobs = 0; //Total number of jobs executed
    protected int totalFinishedJobs = 0; //Total number of finished jobs
    /**
     * Set once when the object is created, from the UTC date string Utilities returns.
     */
    protected String startTime = Utilities.getUtcDate(); //Start time of the job
    protected String lastUpdateTime = null; //Last update time

    //This is used to hold the progress of each job
    protected final Map<String, CommonJobProgress<STAGE>> jobsProgress =
            new HashMap<>();

    protected UpgLogger logger = null;

    /**
     * Get total finished jobs
     *
     * @return - total finished jobs
     */
    public int getTotalFinishedJobs() {
        return totalFinishedJobs;
    }
    /**
     * Get start time of the job
     *
     * @return - start time of the job
     */
    public String getStartTime() {
        return startTime;
    }

    /**
     * Get last update time
     *
     * @return - last update time
     */
    public String getLastUpdateTime() {
        return this.lastUpdateTime;
    }

    /**
     * Get job progress instance by sid
     *
     * @param sid - sid of job progress
     * @return - job progress item corresponding to sid passed in
     */
    public CommonJobProgress<STAGE> getJobProgress(String sid) {
        CommonJobProgress<STAGE> progress = jobsProgress.get(sid);
        return progress;
    }

    /**
     * Set the job number of a sid
     *
     * @param sid - sid to set the job no
     * @param jobNo - job no of sid
     */
    public void setJobNo(final String sid, final int jobNo) {
        // An unknown sid is ignored without error.
        if (jobsProgress.get(sid) != null) {
            jobsProgress.get(sid).setJobNo(jobNo);
        }
    }

    /**
     * Get the job number of a sid
     *
     * @param sid - sid to get the job no
     * @return - job no of sid, -1 if unknown
     */
    public int getJobNo(final String sid) {
        if (jobsProgress.get(sid) != null) {
            return jobsProgress.get(sid).getJobNo();
        }
        return -1;
    }

    /**
     * Set the total number of finished job
     *
     * @param totalFinishedJobs - total number of finished jobs
     */
    private synchronized void setFinishedJobs(int totalFinishedJobs) {
        this.totalFinishedJobs = totalFinishedJobs;
    }

    /**
     * Consume the event
     *
     * @param event - event to consume
     */
    public void consumeEvent(CommonProgressEvent<STAGE> event) {
        // Copied even when no job matches the sid. An event built with the three-argument SETJOBNO
        // constructor carries a null time, which leaves lastUpdateTime unchanged.
        if (event.getUpdatedTime() != null)
            this.lastUpdateTime = event.getUpdatedTime();  //Set last updated time to be the time that event happened
        CommonJobProgress<STAGE> jobProgress = this.getJobProgress(event.getSid());
        if (jobProgress != null) {
            jobProgress.consumeEvents(event);
        }

        //Get the total finished jobs
        int finished = 0;
        for (CommonJobProgress<STAGE> jProgress : this.jobsProgress.values()) {
            if (jProgress.getTotalPercentCompleted() == 100)
                finished++;
        }

        this.setFinishedJobs(finished);
    }

    /**
     * Get JSON representation
     *
     * @return - JsonObject with representation of object
     */
    public JsonObject getJson() {
        JsonObjectBuilder builder = Json.createObjectBuilder();

        builder.add("totalJobs", this.totalJobs);
        builder.add("totalFinishedJobs", this.totalFinishedJobs);
        builder.add("startTime", this.startTime);
        // Falls back to the start time when unset, because JsonObjectBuilder.add throws on a null string value
        // and the readers of this JSON take the value as a string.
        builder.add("lastUpdateTime", this.lastUpdateTime != null ? this.lastUpdateTime : this.startTime);
        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        for (CommonJobProgress<STAGE> progress : this.jobsProgress.values()) {
            arrayBuilder.add(progress.getJson());
        }
        builder.add("jobs", arrayBuilder.build());

        return builder.build();
    }
}
