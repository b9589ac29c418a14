/*
 * Tracks database upgrade progress per container and rolls it into one stage percentage. Progress
 * events are routed by container name to an inner per-container record, which is created the first
 * time a name is seen and records the reported percentage and message. The stage then takes that
 * message and recomputes its percentage as the integer average over all containers. The container
 * map is read and changed only while holding this object's monitor. The state can be rebuilt from
 * the JSON that getJson writes.
 */
package oracle.upgrade.autoupgrade.utils.progress.pojos.stages;

import java.util.LinkedHashMap;
import java.util.Locale;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.commons.utils.progress.pojos.CommonProgressEvent;
import oracle.commons.utils.progress.pojos.CommonProgressEventType;
import oracle.upgrade.autoupgrade.utils.progress.pojos.StageProgress;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * db upgrade progress class
 */
public class StageDBUpgradeProgress extends StageProgress {

    /**
     * Keyed by container name as first seen; insertion order fixes the order of the "containers"
     * JSON array.
     */
    private LinkedHashMap<String, StageDBUpgradePDBProgress> pdbsProgress = new LinkedHashMap<>();

    /**
     * Starts with no containers; entries appear as events arrive, and isCDB is taken from the
     * configuration.
     */
    public StageDBUpgradeProgress(UpgradeConfig config) {
        super(Stage.DBUPGRADE);
        this.isCDB = config.isCdb();
    }

    public StageDBUpgradeProgress(JsonObject jsonObject) throws Exception {
        super(jsonObject);
        // Each array entry needs string "container", "additionalInfo" and "lastUpdateTime" values
        // and an int "percentCompleted"; getString and getInt throw if a key is missing or has
        // another type, and the inner getJson writes "" in place of a null message so its output
        // reads back.
        JsonArray containers = jsonObject.getJsonArray("containers");
        for (int i =0; i < containers.size(); i++) {
            JsonObject container = containers.getJsonObject(i);
            String cName = container.getString("container");
            StageDBUpgradePDBProgress pdbProgress = new StageDBUpgradePDBProgress(cName,
                    container.getInt("percentCompleted"),
                    container.getString("additionalInfo"),
                    container.getString("lastUpdateTime"));
            pdbsProgress.put(cName, pdbProgress);
        }
    }

    @Override
    public JsonObject getJson() {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add("stage", stage.name());
        builder.add("percentCompleted", getPercentCompleted());
        builder.add("additionalInfo", getAdditionalInfo());
        builder.add("lastUpdateTime", getLastUpdateTime());
        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        // The monitor keeps consumeEvents from adding a container while the values are iterated.
        synchronized (this) {
            for (StageDBUpgradePDBProgress progress : pdbsProgress.values()) {
                arrayBuilder.add(progress.getJson());
            }
        }
        builder.add("containers", arrayBuilder.build());
        return (builder.build());
    }

    @Override
    public void consumeEvents(CommonProgressEvent<Stage> event) {
        StageDBUpgradePDBProgress pdb = null;
        // Lookup tries the exact name, then its upper-case and lower-case forms in the English
        // locale, so "cdb$root" finds an entry stored as "CDB$ROOT"; only if all three miss is a
        // new entry at 0% added under the name as given.
        synchronized (this) {
            pdb = pdbsProgress.get(event.getConName());
            if (pdb == null){
                pdb = pdbsProgress.get(event.getConName().toUpperCase(Locale.ENGLISH));
                if (pdb == null) {
                    pdb = pdbsProgress.get(event.getConName().toLowerCase(Locale.ENGLISH));
                }
                if (pdb == null) {
                    pdb =  new StageDBUpgradePDBProgress(event.getConName(), 0, null, UpgradeUtilities.getUtcDate());
                    pdbsProgress.put(event.getConName(), pdb);
                }
            }
        }
        if (pdb != null) {
            // Runs outside the monitor; a non-null return is the container's new message, which
            // also becomes the stage's message.
            String ret = pdb.consumeEvents(event);
            if (ret != null) {
                additionalInfo = ret;
            }
            update();
        }
    }

    /**
     * Integer average of container percentages, truncating: containers at 100 and 55 give 155 / 2
     * = 77. It is called only after consumeEvents has ensured an entry exists, so the size is not
     * zero here.
     */
    private void update() {
        int percentCompleted = 0;
        synchronized (this) {
            for (StageDBUpgradePDBProgress pdbProgress : pdbsProgress.values()) {
                percentCompleted += pdbProgress.percentCompleted;
            }
            this.percentCompleted = percentCompleted / pdbsProgress.size();
        }
    }

    /**
     * One container's progress: percentage, latest message and UTC time of its last event.
     */
    class StageDBUpgradePDBProgress {
        private String container = "";
        private int percentCompleted = 0;
        private String additionalInfo = "";
        private String lastUpdateTime = "";
        public StageDBUpgradePDBProgress(String container, int percentCompleted, String additionalInfo, String lastUpdateTime) {
            this.container = container;
            this.percentCompleted = percentCompleted;
            this.additionalInfo = additionalInfo;
            this.lastUpdateTime = lastUpdateTime;
        }

        public void update(int percentCompleted, String additionalInfo) {
            this.percentCompleted = percentCompleted;
            this.additionalInfo = additionalInfo;
            this.lastUpdateTime = UpgradeUtilities.getUtcDate();
        }

        /**
         * Any event stamps lastUpdateTime, but only UPDATEPERCENTAGE changes the percentage and
         * message and returns a non-null result. The event value must parse as an int or a
         * NumberFormatException is thrown; message parts are joined with spaces, e.g. {"Running",
         * "step", "4"} gives "Running step 4", and null parts give an empty message.
         */
        public String consumeEvents(CommonProgressEvent<Stage> event) {
            lastUpdateTime = UpgradeUtilities.getUtcDate();
            String msg = null;
            if (event.getEventType() == CommonProgressEventType.UPDATEPERCENTAGE) {
                percentCompleted = Integer.parseInt(event.getEventValue());
                additionalInfo = String.join(" ", event.getAditionalInfo() == null ? new String[] {""} : event.getAditionalInfo());
                msg = additionalInfo;
            }
            return msg;
        }
        public String getContainer() {
            return container;
        }
        public int getPercentCompleted() {
            return percentCompleted;
        }
        public String getAdditionalInfo() {
            return additionalInfo;
        }
        public String getLastUpdateTime() {
            return lastUpdateTime;
        }
        public JsonObject getJson() {
            JsonObjectBuilder builder = Json.createObjectBuilder();
            builder.add("container", getContainer());
            builder.add("percentCompleted", getPercentCompleted());
            builder.add("additionalInfo", additionalInfo == null ? "" : additionalInfo);
            builder.add("lastUpdateTime", getLastUpdateTime());
            return (builder.build());
        }
    }
}
