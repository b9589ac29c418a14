/*
 * Rewrites Oracle base and Oracle home paths in one file, confined to the lines between an
 * instance's start and end markers. A factory method fixes the stage, and the stage chooses
 * between the post-upgrade and drain marker pairs. setFileToUpdate must be called before
 * continueExecution. continueExecution then runs updateOracleHome for the base pair and after it
 * for the home pair. Each pass reads the file fresh and writes it back only when a reference
 * changed. IOExceptions are recorded per path, and success means none were recorded.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.update;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.postupgrade.PostUtils;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class OHUpdater implements Updatable {

    private final Language lang;
    private final UpgLogger logger;
    private final UpgradeConfig uc;
    private final Instance instance;
    private final Map<String, Exception> exceptionMap;
    /**
     * Set only through the two factories, to POSTUPGRADE or DRAIN; any value other than
     * POSTUPGRADE selects the drain markers.
     */
    private final Stage stage;
    /**
     * Null until setFileToUpdate is called; continueExecution reads it without a null check.
     */
    private Path fileToUpdate;

    /**
     * Private so callers must pick a stage through createPostUpgradeUpdater or createDrainUpdater.
     */
    private OHUpdater(UpgLogger logger, UpgradeConfig uc, Instance instance, Stage stage) {
        this.lang = Language.getInstance();
        this.exceptionMap = new HashMap<>();
        this.fileToUpdate = null;
        this.logger = logger;
        this.uc = uc;
        this.instance = instance;
        this.stage = stage;
    }

    public static OHUpdater createPostUpgradeUpdater(UpgLogger logger, UpgradeConfig uc, Instance instance) {
        return new OHUpdater(logger, uc, instance, Stage.POSTUPGRADE);
    }

    public static OHUpdater createDrainUpdater(UpgLogger logger, UpgradeConfig uc, Instance instance) {
        return new OHUpdater(logger, uc, instance, Stage.DRAIN);
    }

    @Override
    public void setFileToUpdate(Path fileToUpdate) {
        this.fileToUpdate = fileToUpdate;
    }

    @Override
    public boolean continueExecution() {
        this.logger.info(this.lang.entxt("START"));
        // A missing file counts as success and returns before the END log line, with nothing
        // recorded.
        if (!Files.exists(this.fileToUpdate)) {
            return true;
        }
        this.updateOracleHome(this.fileToUpdate, this.uc.getSourceOrabaseHome(), this.uc.getTargetOrabaseHome());
        this.updateOracleHome(this.fileToUpdate, this.uc.getSourceHome(), this.uc.getTargetHome());
        this.logger.info(this.lang.entxt("END"));
        return this.exceptionMap.isEmpty();
    }

    private void updateOracleHome(Path path, String oldText, String newText) {
        // Locks on the class, not the instance, so concurrent updaters in the JVM never interleave
        // reads and writes of the same file. The lock is separate from the one IFileOHUpdater
        // uses.
        synchronized (OHUpdater.class) {
            try {
                String startMark;
                String endMark;
                if (this.stage.equals(Stage.POSTUPGRADE)) {
                    startMark = PostUtils.getStartMark(this.instance.getInstanceName()).trim();
                    endMark = PostUtils.getEndMark(this.instance.getInstanceName()).trim();
                } else {
                    startMark = PostUtils.getDrainStartMark(this.instance.getInstanceName()).trim();
                    endMark = PostUtils.getDrainEndMark(this.instance.getInstanceName()).trim();
                }
                List<String> fileContent = Files.readAllLines(path, StandardCharsets.UTF_8);
                int startIndex = fileContent.indexOf(startMark);
                int endIndex = fileContent.indexOf(endMark);
                // Missing or inverted markers leave the file untouched and record no exception, so
                // the run still reports success.
                if (startIndex < 0 || endIndex < 0 || endIndex < startIndex) {
                    return;
                }
                List<String> hotSection = fileContent.subList(startIndex, endIndex);
                boolean matchFound = PostUtils.updateReferences(hotSection, oldText, newText);
                if (matchFound) {
                    // The whole file is rewritten as UTF-8 only when updateReferences reports a
                    // match, so an unchanged file keeps its original bytes.
                    Files.write(path, fileContent, StandardCharsets.UTF_8);
                    this.logger.infoBoth("NETWORKFILES_UPDATE_OH", path);
                } else {
                    this.logger.infoBoth("NETWORKFILES_UPDATE_OH_NOT_FOUND", path);
                }
            } catch (IOException ioe) {
                this.logger.infoBoth("NETWORKFILES_UPDATE_OH_FAILURE", path);
                // A later failure on the same path overwrites the earlier entry.
                this.exceptionMap.put(path.toString(), ioe);
            }
        }
    }

    @Override
    public Map<String, Exception> exceptions() {
        return this.exceptionMap;
    }
}
