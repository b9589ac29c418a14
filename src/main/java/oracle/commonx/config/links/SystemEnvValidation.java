package oracle.commonx.config.links;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.CommonGear;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.errors.ConfigurationError;

/**
 * Checks the system and the environment (user) variables the utility starts with.
 * <ul>
 * <li>The variables that change how the database tools of a home run are logged; those that make the SQL
 * client read other start files than the one the utility writes ({@code SQLPATH}, {@code ORACLE_PATH}) are
 * reported, as the answers of the SQL client may then not be the ones the utility reads.</li>
 * <li>The temporary folder, where the utility writes the scripts it runs, must exist and be writable.</li>
 * </ul>
 */
public final class SystemEnvValidation<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {

    /** Variables of the environment that the database tools read. */
    static final List<String> LOGGED_VARIABLES = Arrays.asList("ORACLE_HOME", "ORACLE_SID", "ORACLE_BASE",
            "ORACLE_UNQNAME", "TNS_ADMIN", "LD_LIBRARY_PATH", "NLS_LANG", "TWO_TASK", "LOCAL");

    /** Variables that make the SQL client read other start files. */
    static final List<String> START_FILE_VARIABLES = Arrays.asList("SQLPATH", "ORACLE_PATH");

    private final Language lang = Language.getInstance();

    @Override
    public void process(GEAR gear) {
        final UpgLogger logger = gear.getLogger();
        logger.debug(getClass().getName());
        for (String variable : LOGGED_VARIABLES) {
            logger.info(lang.entxt("LOG_TWO_VALUES", variable, Utilities.getEnv(variable)));
        }
        for (String variable : START_FILE_VARIABLES) {
            final String value = Utilities.getEnv(variable);
            if (value != null && !value.trim().isEmpty()) {
                logger.warnBoth("SEV_START_FILE_VARIABLE", variable, value, BootSettings.utilityName.get());
            }
        }
        final Path tmpDir = Paths.get(Constants.TMP_DIR);
        if (!Files.isDirectory(tmpDir) || !Files.isWritable(tmpDir)) {
            logger.errorBoth("SEV_TMP_NOT_WRITABLE", tmpDir);
            throw new ConfigurationError(lang.txt("SEV_TMP_NOT_WRITABLE", tmpDir));
        }
        nextLink(gear);
    }
}
