/*
 * Describes one progress change: the job (sid), the container and the stage it concerns, its type,
 * a name and value, and optional extra info. Most constructors delegate to the eight-argument one,
 * which requires a non-null type, sid and container name and stamps the current UTC time. The
 * three-argument constructor instead builds a SETJOBNO event whose value carries the job number as
 * text and whose time stays null. Only stage can change after construction.
 */
package oracle.commons.utils.progress.pojos;

import java.util.Objects;

import oracle.commons.helpers.Utilities;
import oracle.commonx.logger.UpgLogger;

public class CommonProgressEvent <STAGE extends Enum<STAGE>>{
    private final CommonProgressEventType eventType;
    private final String sid;
    private final String conName;
    private final String eventName;
    private final String eventValue;
    private final String[] additionalInfo;
    private final String updatedTime;
    private final UpgLogger logger;
    private STAGE stage;

    public CommonProgressEvent(CommonProgressEventType eventType, String sid, String conName, STAGE stage,
                               String eventName, String eventValue, String[] additionalInfo) {
        // Same as the full constructor, with no logger.
        this(eventType, sid, conName, stage, eventName, eventValue, additionalInfo, null);
    }

    public CommonProgressEvent(CommonProgressEventType eventType, String sid, String conName, STAGE stage,
                               String eventName, String eventValue, String[] additionalInfo, UpgLogger logger) {
        // requireNonNull throws NullPointerException at construction for a null type, sid or
        // container name; stage, name, value and info may be null.
        this.eventType = Objects.requireNonNull(eventType);
        this.sid = Objects.requireNonNull(sid);
        this.conName = Objects.requireNonNull(conName);
        this.stage = stage;
        this.eventName = eventName;
        this.eventValue = eventValue;
        this.additionalInfo = additionalInfo;
        this.updatedTime = Utilities.getUtcDate();
        this.logger = logger;
    }

    public CommonProgressEvent(CommonProgressEventType eventType, String sid, String conName, STAGE stage,
                               String eventName) {
        // The value defaults to "" so that checks calling equalsIgnoreCase on it do not fail. The
        // cast picks the String[] overload, since a bare null would match both seven-argument
        // constructors.
        this(eventType, sid, conName, stage, eventName, "", (String []) null);
    }

    /**
     * Unlike the other constructors this one requires a logger. The container name becomes "", and
     * the time is left null.
     */
    public CommonProgressEvent(String sid, String eventValue, UpgLogger logger) {
        this.eventType = CommonProgressEventType.SETJOBNO;
        this.sid = Objects.requireNonNull(sid);
        this.eventValue = Objects.requireNonNull(eventValue);
        this.logger = Objects.requireNonNull(logger);

        this.stage = null;
        this.eventName = "";
        this.conName = "";
        this.additionalInfo = null;
        this.updatedTime = null;
    }

    public CommonProgressEvent(CommonProgressEventType eventType, String sid, String conName, STAGE stage,
                               String eventName, String eventValue, UpgLogger logger) {
        this(eventType, sid, conName, stage, eventName, eventValue, null, logger);
    }

    public CommonProgressEvent(CommonProgressEventType eventType, String sid, String conName, STAGE stage,
                               String eventName, UpgLogger logger) {
        this(eventType, sid, conName, stage, eventName, "", null, logger);
    }

    public CommonProgressEventType getEventType() {
        return eventType;
    }

    public String getSid() {
        return sid;
    }

    public String getConName() {
        return conName;
    }

    public STAGE getStage() {
        return stage;
    }

    public void setStage(STAGE stage) {
        this.stage = stage;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventValue() {
        return eventValue;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to it are seen by the event.
     */
    public String[] getAditionalInfo() {
        return this.additionalInfo;
    }

    public String getUpdatedTime() {
        return this.updatedTime;
    }

    public UpgLogger getLogger() {
        return this.logger;
    }
}
