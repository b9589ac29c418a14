package oracle.patch.updater.mapping;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonWriter;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchSettings;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.pojo.PatchApply;
import oracle.patch.updater.OracleUpdater;
import oracle.patch.utils.errors.UPDATER109;
import oracle.patch.utils.errors.UPDATER110;

/**
 * Manages the aru map data for matching the ARU BugNumber<br/>
 * - does an initial read operation <br/>
 * - holds in memory the aruMaps records<br/>
 * - allows appropriate information to be found<br/>
 * - allows completed record set info to be persisted to the data file
 */
public class AruMapManager {
    /**
     * Set of the aruMaps records
     */
    private final Set<AruMapRecord> records;
    /**
     * Path of the aru map json file
     */
    final Path aruMapFile = PatchSettings.getInstance().getAruMapPath();
    /**
     * Logger for logging messages while running.
     */
    private final UpgLogger logger = OracleUpdater.getInstance().getLogger();
    /**
     * lang acts as our message factory
     */
    private final Language lang = Language.getInstance();

    /**
     * ensure we have only one instance of AruMapManager in this process
     */
    private static AruMapManager instance = null;

    /**
     * Creates a manager with an empty record set
     *
     */
    private AruMapManager() {
        this.records = new HashSet<>();
    }

    /**
     * Gets an instance of AruMapManager.
     *
     * @return AruMapManager instance
     */
    public static synchronized AruMapManager getInstance() throws UPDATER109 {
        if (instance == null) {
            instance = new AruMapManager();
            instance.readRecordsFromFile();
        }
        return instance;
    }

    /**
     * resets the instance of AruMapManager
     *
     */
    public static synchronized void reset() {
        instance = null;
    }

    /**
     * add an ARU Map entry to the records
     *
     * @param apply patch apply
     * @param version version of the patch
     * @param bugNumber the BugNumber associated with the patch
     */
    public void addRecord(PatchApply apply, String version, long bugNumber) {
        logger.info(lang.entxt("LOG_THREE_VALUES", apply, version, PatchUtilities.getBugNumberWithoutCommas(bugNumber)));
        records.add(new AruMapRecord(apply, PatchUtilities.convertVersionToRUVersion(version), bugNumber));
        logger.info(lang.entxt("END"));
    }

    /**
     * get the bugNumber from the records
     *
     * @param apply patch apply
     * @param version version of the patch provided
     * @return bugNUmber the BugNumber matching the PatchApply and version
     */
    public Optional<Integer> getBugNumber(PatchApply apply, String version) {
        final String ruVersion = PatchUtilities.convertVersionToRUVersion(version);
        Optional<Integer> bugNUmber =
                records.stream().filter(record -> record.getApply() == apply).filter(record -> record.getVersion().equalsIgnoreCase(ruVersion))
                        .map(AruMapRecord::getBugNumber).map(Long::intValue).findAny();
        logger.info(lang.entxt("LOG_ONE_VALUE", bugNUmber));
        return bugNUmber;
    }

    /**
     * write the AruMapRecords we have constructed back to the file
     *
     * @throws UPDATER110
     */
    public void writeRecordsToFile() throws UPDATER110 {
        logger.info(lang.entxt("START"));
        try (OutputStream fos = Files.newOutputStream(aruMapFile);
            JsonWriter jsonWriter = Json.createWriter(fos)) {
                JsonArray jsonArray = records.stream()
                                .map(aruMapRecord -> Json.createObjectBuilder()
                                        .add("prefix", aruMapRecord.getApply().name())
                                        .add("version", aruMapRecord.getVersion())
                                        .add("bugNumber", aruMapRecord.getBugNumber())
                                        .build())
                                        .reduce(Json.createArrayBuilder(),
                                                JsonArrayBuilder::add,
                                                (b1,b2) -> b1.add(b2.build())).build();
                                jsonWriter.writeArray(jsonArray);
        }  catch (Exception e) {
            throw new UPDATER110(e, aruMapFile);
        } finally {
            logger.info(lang.entxt("END"));
        }
    }
    /**
     * reads the aru map file into this AruMapManager instance
     *
     * @throws UPDATER109
     */
    public void readRecordsFromFile() throws UPDATER109 {
        logger.info(lang.entxt("START"));
        // if the file does not exist, just do nothing
        if (!Files.exists(aruMapFile)) {
            return;
        }

        // reset before reading
        records.clear();
        // read json from file and parse it into json objects
        try (InputStream fis = Files.newInputStream(aruMapFile);
            JsonReader jsonReader = Json.createReader(fis)) {
            JsonArray jsonArray = jsonReader.readArray();
            for (JsonObject jsonObject : jsonArray.getValuesAs(JsonObject.class)){
                AruMapRecord record = new AruMapRecord(PatchApply.valueOf(jsonObject.getString("prefix")),
                        jsonObject.getString("version"), jsonObject.getJsonNumber("bugNumber").intValue());
                records.add(record);
            }
        } catch (Exception e) {
            throw new UPDATER109(e, aruMapFile);
        } finally {
            logger.info(lang.entxt("END"));
        }
    }

    /**
     * get the AruMapRecord records
     *
     * @return records set of the aruMaps records
     */
    public Set<AruMapRecord> getRecords() {
        return records;
    }
}
