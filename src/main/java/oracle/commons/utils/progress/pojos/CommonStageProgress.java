/*
 * Tracks one stage of a job: its percent completed, an error flag, and a list of recorded events,
 * all written out by getJson. consumeEvents sets the percentage for UPDATEPERCENTAGE events. It
 * records COMMONEVENT events and raises the error flag when the value names ERROR or ABORTED.
 * Every other type goes to consumeExtraEvents, an empty hook that subclasses may override. Each
 * consumed event refreshes lastUpdateTime, and the event list is read and written only under the
 * instance lock.
 */
package oracle.commons.utils.progress.pojos;

import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.commons.helpers.Utilities;
import oracle.commonx.lang.Language;

public class CommonStageProgress <STAGE extends Enum<STAGE>> {
    protected STAGE stage;
    public int percentCompleted = 0;

    protected boolean isCDB = false;
    protected String additionalInfo = "";
    /**
     * Starts as the creation time.
     */
    public String lastUpdateTime = Utilities.getUtcDate();
    protected final List<Event> events = new ArrayList<>();
    /**
     * Once set to true, nothing in this class resets it.
     */
    protected boolean hasError = false;

    // ========================================================================
    // CONSTRUCTOR(S)
    // ========================================================================
    public CommonStageProgress () {
        // empty constructor
    }

    public CommonStageProgress (STAGE stage) {
        this.stage = stage;
    }

    /**
     * Rebuilds the stage from JSON that getJson wrote. The stage name must match a constant of
     * stageT, or valueOf throws IllegalArgumentException. percentCompleted is read as a string
     * because getJson writes it as one. Events and the CDB flag are not restored.
     */
    public CommonStageProgress (Class<STAGE> stageT, JsonObject jsonObject) {
        this.stage = Enum.valueOf(stageT, jsonObject.getString("stage"));

        this.percentCompleted = Integer.parseInt(jsonObject.getString("percentCompleted"));

        this.additionalInfo = jsonObject.getString("additionalInfo");

        this.lastUpdateTime = jsonObject.getString("lastUpdateTime");
    }

    /**
     * Get stage
     *
     * @return - stage
     */
    public STAGE getStage() {
        return this.stage;
    }

    /**
     * Get percent completed
     *
     * @return - percent completed
     */
    public String getPercentCompleted() {
        // Returned as text; for example, 45 becomes "45".
        return Integer.valueOf(this.percentCompleted).toString();
    }

    /**
     * Get additional info
     *
     * @return - additional info
     */
    public String getAdditionalInfo() {
        return this.additionalInfo;
    }

    /**
     * Get last update time
     *
     * @return - last update time
     */
    public String getLastUpdateTime() {
        return this.lastUpdateTime;
    }

    //==================================================================
    //  Track Stage Progress
    //==================================================================

    /**
     * Consume the event
     *
     * @param event - event to consume
     */
    public void consumeEvents(CommonProgressEvent<STAGE> event) {
        // Uses the time the event is consumed, not the event's own time.
        this.lastUpdateTime = Utilities.getUtcDate(); //Set the last updated time to the current time

        if (event.getEventType() == CommonProgressEventType.UPDATEPERCENTAGE) {
            // parseInt throws NumberFormatException on a non-numeric value such as "". The value
            // is not clamped, so 150 is stored as 150.
            setPercentCompleted(Integer.parseInt(event.getEventValue()));
        }
        else if (event.getEventType() == CommonProgressEventType.COMMONEVENT) {
            // Case-insensitive name match: "error" or "Aborted" sets hasError, while "FINISHED"
            // leaves it unchanged. A null value throws NullPointerException here.
            if (event.getEventValue().equalsIgnoreCase(CommonProgressStatus.ERROR.name()) ||
                    event.getEventValue().equalsIgnoreCase(CommonProgressStatus.ABORTED.name()))
            {
                this.hasError = true;
            }
            // The event is recorded whether or not it set the error flag.
            addEvent(new Event(event));
        }
        else{
            this.consumeExtraEvents(event);
        }
    }

    /**
     * Consume extra event other than the common event or
     * event update percentage
     *
     * @param event - event to consume
     */
    protected void consumeExtraEvents(CommonProgressEvent<STAGE> event) {
    }

    /**
     * Set percent completed of the stage
     *
     * @param percentCompleted - percent completed to set
     */
    protected synchronized void setPercentCompleted(int percentCompleted) {
        this.percentCompleted = percentCompleted;
    }

    /**
     * Add an entry to the stage
     *
     * @param eventName - event name to register
     * @param info - aditional info
     */
    public void addFinishedEvent(String eventName, String info) {

        Language lang = Language.getInstance();

        // Records an entry whose value is the text lang.entxt returns for "STOP", timestamped with
        // the current time.
        addEvent(new Event(eventName, lang.entxt("STOP"), info));
    }

    protected void addEvent(Event event) {
        synchronized (this) {
            this.events.add(event);
        }
    }

    /**
     * Get JSON representation
     *
     * @return - JsonObject with representation of object
     */
    public JsonObject getJson() {
        JsonObjectBuilder builder = Json.createObjectBuilder();

        // The stage must be non-null; the no-argument constructor leaves it null, so getJson
        // throws NullPointerException until a stage is set.
        builder.add("stage", this.getStage().name());
        builder.add("percentCompleted", this.getPercentCompleted());
        builder.add("additionalInfo", this.getAdditionalInfo());
        builder.add("lastUpdateTime", this.getLastUpdateTime());

        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        synchronized (this) {
            for (Event event : this.events) {
                arrayBuilder.add(event.getJson());
            }
        }
        builder.add("events", arrayBuilder.build());

        return builder.build();
    }


    /**
     * Inner protected class event,
     * used to store event
     */
    @SuppressWarnings("SpellCheckingInspection")
    protected class Event {
        private String eventName; //event name
        private String eventValue; // event value
        private String additionalInfo; //additional info to register with event
        private String lastUpdateTime;

        public Event(CommonProgressEvent<STAGE>  event) {
            this.eventName = event.getEventName();
            this.eventValue = event.getEventValue();
            if (event.getAditionalInfo() != null) {
                // Joins the extra info with commas, so {"a","b"} becomes "a,b".
                this.additionalInfo = String.join(",", event.getAditionalInfo());
            }
            else {
                this.additionalInfo = "";
            }
            lastUpdateTime = event.getUpdatedTime();
        }

        public Event(String name, String value, String info) {
            this.eventName = name;
            this.eventValue = value;
            this.additionalInfo = (info != null ? info : "");
            lastUpdateTime = Utilities.getUtcDate();
        }

        public JsonObject getJson() {
            JsonObjectBuilder builder = Json.createObjectBuilder();

            // Null text fields are written as "" because the JSON builder rejects null values.
            builder.add("Name", this.eventName == null ? "" : this.eventName);
            builder.add("value", this.eventValue == null ? "" : this.eventValue);
            builder.add("additionalInfo", this.additionalInfo == null ? "" : this.additionalInfo);
            builder.add("lastUpdateTime", this.lastUpdateTime);

            return builder.build();
        }
    }
}
