/*
 * Writes the list of Oracle Text files from the source Oracle home to a file in the temp
 * directory. This happens only when the CONTEXT component is loaded and the source home has
 * ctx/admin/ctx_oh_files.sql. The script runs through the source SQL connection, and its output
 * lines become the file content. If either precondition fails, the step ends quietly after an
 * informational log.
 */
package oracle.upgrade.autoupgrade.drain;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1519;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class TextFileList extends BackBone implements DrainStep {

    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();
    private String errorMessage;

    TextFileList(UpgradeConfig upgcfg, UpgLogger drainLogger, int jobId) {
        super(jobId);
        this.upgcfg = upgcfg;
        this.logger = drainLogger;
    }

    @Override
    public void executeStep() throws AutoUpgException {
        this.logger.info(lang.entxt("START"));

        final ExecuteSql sql = ExecuteSql.execFromSource(logger, this.upgcfg);

        final String context_loaded_q = "SELECT nvl(dbms_registry.is_loaded('CONTEXT'), 0) from sys.dual;";
        String context_loaded = sql.simpleQueryNoError(context_loaded_q);

        // A null result from the no-error query counts as not loaded, as does anything but the
        // exact string 1; nvl turns a missing registry value into 0.
        final boolean isContextLoaded = context_loaded != null && context_loaded.equals("1");
        if (!isContextLoaded) {
            this.logger.info(lang.entxt("TEXTF_M3"));
            return;
        }

        this.logger.info(lang.entxt("BEGIN") + lang.entxt("TEXTFILES_LIST"));

        final String scriptPath = this.upgcfg.getSourceHome() + "/ctx/admin/ctx_oh_files.sql";
        if (!Files.exists(Paths.get(scriptPath))) {
            logger.info(lang.entxt("TEXTF_M5", scriptPath));
            return;
        }

        try {
            List<String> textFileList;
            // The @path form is the SQL*Plus way to run a script file instead of a single
            // statement.
            final String sqlCode = "@" + upgcfg.getSourceHome() + "/ctx/admin/ctx_oh_files.sql";
            textFileList = sql.quickSQL(sqlCode);

            this.logger.info(lang.entxt("TEXTF_M4", textFileList.isEmpty(), textFileList.size()));

            // Only output of two or more lines is written; one line or none leaves no file, and
            // size > 1 already implies non-empty.
            if (!textFileList.isEmpty() && textFileList.size() > 1) {
                Path textFileListFile = Paths.get(upgcfg.path(UpgradeDirectory.TEMP_DIR.name()), "ctx_move_text_file_list_" + upgcfg.getSID());

                this.logger.info(lang.entxt("TEXTFILE_CREATION_DETAIL", textFileListFile),
                        lang.txt("TEXTFILE_CREATION_DETAIL", textFileListFile));

                // Files.write with no options creates the file or truncates an existing one, so a
                // rerun for the same SID replaces the earlier list.
                Files.write(textFileListFile, textFileList);
            }

        } catch (Exception e) {
            errorMessage = lang.txt("IOEXCEPTION_ERROR");
            throw (UPG1519) new UPG1519(e).setStatusErrorMsg(lang.txt("TEXTFILE_CREATION_FAIL"));

        }

        this.logger.info(lang.entxt("END") + lang.entxt("TEXTFILES_LIST"));
        this.logger.info(lang.entxt("STOP"));

    }

    @Override
    public String getMessage() {
        return lang.txt("TEXTFILE_CREATION_MSG");
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.ofNullable(errorMessage);
    }
}
