package oracle.commonx.config.links;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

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
 * <li>The variables of the environment that the database tools of a home read are logged: the utility sets
 * its own for the tools it runs, the log tells what the user's environment held.</li>
 * <li>The temporary folder, where the utility writes the scripts it runs, must exist and be writable.</li>
 * </ul>
 */
public final class SystemEnvValidation<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {

    /** Variables of the environment that the database tools read. */
    static final List<String> LOGGED_VARIABLES = Arrays.asList("ORACLE_HOME", "ORACLE_SID", "ORACLE_BASE",
            "ORACLE_UNQNAME", "TNS_ADMIN", "LD_LIBRARY_PATH", "NLS_LANG", "TWO_TASK", "LOCAL", "SQLPATH",
            "ORACLE_PATH");

    private final Language lang = Language.getInstance();

    @Override
    public void process(GEAR gear) {
        final UpgLogger logger = gear.getLogger();
        logger.debug(getClass().getName());
        for (String variable : LOGGED_VARIABLES) {
            logger.info(lang.entxt("LOG_TWO_VALUES", variable, Utilities.getEnv(variable)));
        }
        final Path tmpDir = Paths.get(Constants.TMP_DIR);
        if (!Files.isDirectory(tmpDir) || !Files.isWritable(tmpDir)) {
            logger.errorBoth("SEV_TMP_NOT_WRITABLE", tmpDir);
            throw new ConfigurationError(lang.txt("SEV_TMP_NOT_WRITABLE", tmpDir));
        }
        nextLink(gear);
    }
}
