package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonReader;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.progress.ProgressManager;

/**
 * Reads back the progress and status files an earlier run wrote in the status directory, so that
 * a re-execution goes on reporting from where that run stopped.
 */
final class ProgressStatusRecovery {
    static final String PROGRESS_FILE = "progress.json";
    static final String STATUS_FILE = "status.json";

    private final Language lang = Language.getInstance();
    private final Path statusDir;
    private final UpgLogger logger;

    ProgressStatusRecovery(String statusDir, UpgLogger logger) {
        this.statusDir = Paths.get(statusDir);
        this.logger = logger;
    }

    /**
     * Loads both files into the progress manager; a file that is missing or unreadable is
     * skipped.
     */
    void recoverStatus() {
        final ProgressManager manager = ProgressManager.getInstance();
        final JsonObject progress = read(statusDir.resolve(PROGRESS_FILE));
        final JsonObject status = read(statusDir.resolve(STATUS_FILE));
        try {
            manager.readProgress(progress);
            manager.readStatus(status);
        } catch (Exception e) {
            logger.warn(lang.entxt("JM_PROGRESS_NOT_RECOVERED", statusDir), e);
        }
    }

    private JsonObject read(Path file) {
        if (!Files.isReadable(file)) {
            return null;
        }
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8);
             JsonReader reader = Json.createReader(in)) {
            return reader.readObject();
        } catch (IOException | JsonException e) {
            logger.warn(lang.entxt("JM_PROGRESS_NOT_RECOVERED", file), e);
            return null;
        }
    }
}
