/*
 * Holds the API key and CSI flag used for updater requests, built either from the "apiKey" string
 * field of a JSON registration reply or directly from a char array. The CSI flag is stored before
 * parsing starts. Parse failures, including a missing or non-string apiKey, are logged with the
 * raw JSON and rethrown as UPDATER105. START and STOP log entries bracket the attempt whatever its
 * outcome.
 */
package oracle.patch.updater;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.utils.errors.UPDATER105;

public class UpdaterRegisterInfo {

    private final String apiKey;
    private final boolean csi;

    UpdaterRegisterInfo(String json, boolean csi, UpgLogger logger) throws UPDATER105 {
        Language lang = Language.getInstance();
        logger.info(lang.entxt("START"));

        this.csi = csi;

        try {
            // Parse the JSON
            JsonObject jsonObject = Json.createReader(new StringReader(json)).readObject();
            this.apiKey = jsonObject.getString("apiKey");
        }
        catch (Exception e) {
            logger.error(json, e);
            throw new UPDATER105(e, json);
        }
        finally {
            logger.info(lang.entxt("STOP"));
        }
    }

    UpdaterRegisterInfo(char[] apiKey, boolean csi) {
        this.apiKey = new String(apiKey);
        this.csi = csi;
    }

    public String getApiKey() {
        return apiKey;
    }

    public boolean isCsi() {
        return csi;
    }

    @Override
    public String toString() {
        return "UpdaterRegisterInfo{" +
                "apiKey='" + apiKey + '\'' +
                ", csi=" + csi +
                '}';
    }

}
