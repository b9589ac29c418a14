package oracle.commonx.config.links;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import oracle.commons.config.CommonConfigParameters;
import oracle.commons.config.CommonGear;
import oracle.commons.config.parser.FileParser;
import oracle.commons.context.Constants;
import oracle.commonx.config.CLILink;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.UserAction;
import oracle.commonx.utils.pojos.ConfigParameter;

/**
 * Checks the global parameters of the configuration file that the settings of the run take: the actions
 * run before and after all the jobs ({@code global.before_action}, {@code global.after_action}) and the
 * interval of the progress file. Each utility may check its own global parameters too
 * ({@link #validateUtilityParameters(CommonGear, FileParser, List)}).
 * <p>
 * An action is given as {@code <script> [Y|N]}: the script (a SQL script, or a script of the system shell)
 * must exist; {@code Y} makes its failure stop the jobs.
 */
public class GlobalParametersValidator<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {

    private static final String CRITICAL = "Y";
    private static final String NOT_CRITICAL = "N";

    protected final Language lang = Language.getInstance();

    @Override
    public void process(GEAR gear) {
        final UpgLogger logger = gear.getLogger();
        logger.debug(getClass().getName());
        final FileParser parser = gear.getConfigFileParser();
        if (parser == null || !gear.isFirstExecution()) {
            logger.info(lang.entxt("SKIP", getClass().getName()));
            nextLink(gear);
            return;
        }
        final List<String> problems = new ArrayList<>();
        for (ConfigParameter action : new ConfigParameter[]{CommonConfigParameters.beforeAction,
                CommonConfigParameters.afterAction}) {
            final Optional<String> rawAction = getGlobalAction(parser, action);
            if (rawAction.isPresent() && !validateAction(rawAction.get()).isValid()) {
                problems.add(lang.txt("INVALID_VALUE", action.getGlobalKey(), rawAction.get()));
            }
        }
        final ConfigParameter interval = CommonConfigParameters.progressWritingInterval;
        final String rawInterval = CommonConfigUtils.getGlobalValue(parser, interval).orElse(interval.getDefaultValue());
        if (!rawInterval.trim().matches("\\d+") || Integer.parseInt(rawInterval.trim()) <= 0) {
            problems.add(lang.txt("INVALID_VALUE", interval.getGlobalKey(), rawInterval));
        }
        validateUtilityParameters(gear, parser, problems);
        if (!problems.isEmpty()) {
            problems.forEach(logger::error);
            final Map<String, List<String>> errors = new LinkedHashMap<>();
            errors.put(lang.txt("UCF_VALIDATING"), problems);
            CommonConfigUtils.evaluateErrors(errors, logger);
        }
        nextLink(gear);
    }

    /**
     * Checks the global parameters of the utility itself; none by default.
     *
     * @param gear     gear of the run
     * @param parser   the configuration file
     * @param problems where the problems found are added, as shown to the user
     */
    protected void validateUtilityParameters(GEAR gear, FileParser parser, List<String> problems) {
        // nothing by default
    }

    /**
     * @param parser the configuration file
     * @param action the before or after action parameter
     * @return the global value of the action, empty when the file gives none
     */
    public static Optional<String> getGlobalAction(FileParser parser, ConfigParameter action) {
        final String value = parser.getOrDefault(action.getGlobalKey(), "N/A");
        return value.trim().isEmpty() || value.equals("N/A") ? Optional.empty() : Optional.of(value.trim());
    }

    /**
     * Reads an action of the configuration file.
     *
     * @param rawAction {@code <script> [Y|N]}, null or "N/A" when no action is given
     * @return the action; an empty valid one when none is given, an invalid one when the script does not
     * exist or is not of a kind the system runs
     */
    public static UserAction validateAction(final String rawAction) {
        if (rawAction == null || rawAction.trim().isEmpty() || rawAction.trim().equals("N/A")) {
            return UserAction.newValidEmptyUserAction();
        }
        String script = rawAction.trim();
        boolean critical = false;
        final int lastBlank = script.lastIndexOf(' ');
        if (lastBlank > 0) {
            final String flag = script.substring(lastBlank + 1).trim().toUpperCase(Locale.ENGLISH);
            if (flag.equals(CRITICAL) || flag.equals(NOT_CRITICAL)) {
                critical = flag.equals(CRITICAL);
                script = script.substring(0, lastBlank).trim();
            }
        }
        final Path path = Paths.get(script);
        if (!Files.isRegularFile(path) || !Files.isReadable(path)) {
            return UserAction.newInvalidUserAction();
        }
        final Optional<UserAction.Type> type = actionType(path);
        if (!type.isPresent()) {
            return UserAction.newInvalidUserAction();
        }
        return UserAction.newUserAction(path.toAbsolutePath().toString(), type.get(), critical);
    }

    private static Optional<UserAction.Type> actionType(Path script) {
        final String name = script.getFileName().toString().toLowerCase(Locale.ENGLISH);
        if (name.endsWith(".sql")) {
            return Optional.of(UserAction.Type.SQL);
        }
        if (Constants.IS_WINDOWS) {
            if (name.endsWith(".ps1")) {
                return Optional.of(UserAction.Type.POWERSHELL);
            }
            if (name.endsWith(".bat")) {
                return Optional.of(UserAction.Type.BATCH);
            }
            if (name.endsWith(".cmd")) {
                return Optional.of(UserAction.Type.CMD);
            }
            return Optional.empty();
        }
        return Files.isExecutable(script) ? Optional.of(UserAction.Type.SHELL) : Optional.empty();
    }
}
