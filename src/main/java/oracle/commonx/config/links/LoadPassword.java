/*
 * Runs an interactive keystore console on standard input when -load_password is set; otherwise the
 * link only passes the gear on. process first requires a keystore folder in the gear. On the
 * after-configuration pass it opens or creates the keystore through a KeyStoreManager, installs a
 * view of it as the utility's keystore and builds a processor for each password group this utility
 * handles. It then reads commands until an exit word or the end of input. runCommand sends save,
 * list, add and delete to the group processors, closeConsole deals with unsaved changes, and the
 * start then ends with BootStopRequest.
 */
package oracle.commonx.config.links;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.CommonConfigParameters;
import oracle.commons.config.CommonGear;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.config.CLILink;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.errors.BootStopRequest;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.security.keystore.GroupProcessor;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStoreManager;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordConsoleOption;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordConsoleUtils;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordGroup;
import oracle.upgrade.autoupgrade.utils.security.keystore.PopulatedKeyStore;

/**
 * The keystore console of the -load_password option: the user creates the keystore of the configuration
 * (the folder {@code global.keystore}) with its own password, or opens it, and adds, lists and deletes the
 * secrets of each group the utility has ({@link PasswordGroup}), then saves it, with its auto-login form if
 * wanted. The start ends with the console.
 * <p>
 * The commands are {@code add <group> <options>}, {@code delete <group> <options>}, {@code list [<group>]},
 * {@code save}, {@code help} and {@code exit}; each group processor reads its options
 * ({@link GroupProcessor}). Before the configuration of the jobs is worked out the link only checks that the
 * configuration names the keystore; the console runs once the configurations and the settings are made, as
 * the groups check the secrets against the databases.
 *
 * @param <GEAR> gear of the utility
 */
public final class LoadPassword<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {

    /**
     * The exit and help words are compared after lower-casing, so "Quit" or "EXIT" also match. Any
     * other first word is looked up as a PasswordConsoleOption.
     */
    static final String HELP = "help";
    static final String EXIT = "exit";
    static final String QUIT = "quit";
    static final String CLOSE = "close";

    private final Language lang = Language.getInstance();
    /**
     * Selects which pass this instance performs: only the keystore check, or the check followed by
     * the console.
     */
    private final boolean beforeConfig;

    /**
     * @param beforeConfig true before the configuration of the jobs is worked out, false after it
     */
    public LoadPassword(boolean beforeConfig) {
        this.beforeConfig = beforeConfig;
    }

    @Override
    public void process(GEAR gear) {
        final UpgLogger logger = gear.getLogger();
        // Without -load_password the link passes the gear on, on both passes.
        if (!gear.isLoadPassword()) {
            logger.info(lang.entxt("SKIP", getClass().getName()));
            nextLink(gear);
            return;
        }
        // This check runs on both passes, so a configuration that does not name a keystore stops
        // the start before the jobs are worked out.
        final Path keyStoreDir = gear.getKeyStore().orElseThrow(() -> new ConfigurationError(
                lang.txt("LP_NO_KEYSTORE", CommonConfigParameters.keystore.getGlobalKey(),
                        BootSettings.utilityName.get())));
        if (beforeConfig) {
            nextLink(gear);
            return;
        }
        // Failures of the keystore or of reading standard input are logged with their full cause.
        // They are then rethrown as a ConfigurationError carrying the user-facing cause, which
        // stops the start.
        try {
            runConsole(gear.getUserConfigs(), keyStoreDir, logger);
        } catch (CommonException e) {
            logger.error(e.getCustomCause(true), e);
            throw new ConfigurationError(e.getCustomCause(false), e);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new ConfigurationError(e.getMessage(), e);
        }
        // This is reached only after the console returns normally, so a run with -load_password
        // never goes on to the next link.
        throw new BootStopRequest();
    }

    private void runConsole(List<? extends CommonConfig> configs, Path keyStoreDir, UpgLogger logger)
            throws CommonException, IOException {
        final PasswordConsoleUtils utils = new PasswordConsoleUtils(logger);
        // The same reader is used for the prompts and handed to manager.save, so all console input
        // goes through one buffer.
        final BufferedReader input = PasswordConsoleUtils.stdinReader();
        final KeyStoreManager manager = new KeyStoreManager(keyStoreDir, logger);
        // An existing keystore in either form, with password or auto-login, is loaded. Otherwise
        // the user is told and a new keystore is set up in the folder.
        if (manager.exists() || manager.autoLoginExists()) {
            manager.load(true, null);
        } else {
            utils.printToScreenAndLog("LP_NEW_KEYSTORE", keyStoreDir);
            manager.init();
        }
        // The finally block closes the manager on every way out of the loop, including an
        // exception thrown by a command or by closeConsole.
        try {
            // The view is installed before the processors are made, so they read the console's
            // unsaved changes.
            KeyStore.setInstance(keyStoreView(manager));
            final Map<PasswordGroup, GroupProcessor> processors = new EnumMap<>(PasswordGroup.class);
            for (PasswordGroup group : PasswordGroup.values()) {
                // A group for which the utility gives no processor is left out of the map. It is
                // then missing from the help text, and commands naming it are refused as an
                // unknown group.
                BootSettings.getOptions().getGroupProcessing(group, manager, configs, logger)
                        .ifPresent(processor -> processors.put(group, processor));
            }
            final String groupNames = processors.keySet().stream().map(Enum::name)
                    .collect(Collectors.joining(", "));
            utils.printToScreenAndLog("LP_HELP", groupNames);
            while (true) {
                StdUtil.print(lang.txt("LP_PROMPT"));
                final String line = input.readLine();
                // At the end of input, such as a closed stdin, the console ends without asking.
                // Unsaved changes are only reported as not saved.
                if (line == null) {
                    closeConsole(manager, utils, input, false);
                    return;
                }
                // The limit of 3 splits the line into command, group and the rest, so the options
                // keep their inner spaces: "add db -user x y" gives ["add", "db", "-user x y"].
                final String[] words = line.trim().split("\\s+", 3);
                final String command = words[0].toLowerCase(Locale.ENGLISH);
                // A blank line splits into one empty word and is skipped without logging.
                if (command.isEmpty()) {
                    continue;
                }
                logger.info(lang.entxt("LOG_ONE_VALUE", command));
                if (command.equals(EXIT) || command.equals(QUIT) || command.equals(CLOSE)) {
                    closeConsole(manager, utils, input, true);
                    return;
                }
                if (command.equals(HELP)) {
                    utils.printToScreenAndLog("LP_HELP", groupNames);
                    continue;
                }
                final Optional<PasswordConsoleOption> option = PasswordConsoleOption.fromName(command);
                if (!option.isPresent()) {
                    // The word is echoed as the user typed it, not lower-cased.
                    utils.printToScreenAndLog("LP_UNKNOWN_COMMAND", words[0]);
                    continue;
                }
                runCommand(option.get(), words, processors, manager, utils, input);
            }
        } finally {
            manager.close();
        }
    }

    /**
     * Runs one parsed command. A CommonException is printed and the loop goes on, so one failed
     * command does not end the session.
     */
    private void runCommand(PasswordConsoleOption option, String[] words, Map<PasswordGroup, GroupProcessor> processors,
                            KeyStoreManager manager, PasswordConsoleUtils utils, BufferedReader input) {
        try {
            switch (option) {
                case SAVE:
                    // Each processor gets SAVE before the manager writes the keystore. A processor
                    // failure skips manager.save and is reported by the catch below, so the
                    // keystore is not written.
                    for (GroupProcessor processor : processors.values()) {
                        processor.process(PasswordConsoleOption.SAVE, "");
                    }
                    manager.save(input);
                    break;
                case LIST:
                    // "list" on its own lists every group and "list <group>" lists only that
                    // group. Errors are caught per processor, so one group's failure does not hide
                    // the other groups.
                    if (words.length > 1) {
                        groupProcessor(words[1], processors, utils)
                                .ifPresent(processor -> process(processor, option, "", utils));
                    } else {
                        processors.values().forEach(processor -> process(processor, option, "", utils));
                    }
                    break;
                case ADD:
                case DELETE:
                // ADD, DELETE and any other option need a group name. Without one, the known
                // groups are printed and nothing is done. The options text may be empty.
                default:
                    if (words.length < 2) {
                        utils.printToScreenAndLog("LP_UNKNOWN_GROUP", "", String.join(", ",
                                processors.keySet().stream().map(Enum::name).collect(Collectors.toList())));
                        break;
                    }
                    final String options = words.length > 2 ? words[2] : "";
                    groupProcessor(words[1], processors, utils)
                            .ifPresent(processor -> process(processor, option, options, utils));
                    break;
            }
        } catch (CommonException e) {
            utils.printToScreenAndLog("LOG_ONE_VALUE", e.getCustomCause(false));
        }
    }

    /**
     * Reports a processor's failure without ending the command, so the next processors in a list
     * still run.
     */
    private void process(GroupProcessor processor, PasswordConsoleOption option, String options,
                         PasswordConsoleUtils utils) {
        try {
            processor.process(option, options);
        } catch (CommonException e) {
            utils.printToScreenAndLog("LOG_ONE_VALUE", e.getCustomCause(false));
        }
    }

    private Optional<GroupProcessor> groupProcessor(String name, Map<PasswordGroup, GroupProcessor> processors,
                                                    PasswordConsoleUtils utils) {
        // A name that matches no group, or a group that has no processor in this run, gives an
        // empty result, because processors::get returns null, and the known groups are printed.
        final Optional<GroupProcessor> processor = PasswordGroup.fromName(name).map(processors::get);
        if (!processor.isPresent()) {
            utils.printToScreenAndLog("LP_UNKNOWN_GROUP", name, String.join(", ",
                    processors.keySet().stream().map(Enum::name).collect(Collectors.toList())));
        }
        return processor;
    }

    /**
     * Ends the console; changes not saved yet are saved if the user wants it.
     */
    private void closeConsole(KeyStoreManager manager, PasswordConsoleUtils utils, BufferedReader input,
                              boolean ask) throws CommonException, IOException {
        // After an exit word the user is asked, and only an answer starting with "y" or "Y" saves.
        // A null answer saves nothing. Nothing is printed when there are no changes.
        if (manager.isModified() && ask) {
            final String answer = utils.readLine("LP_UNSAVED_CHANGES");
            if (answer != null && answer.toUpperCase(Locale.ENGLISH).startsWith("Y")) {
                manager.save(input);
            }
        } else if (manager.isModified()) {
            utils.printToScreenAndLog("LP_CHANGES_NOT_SAVED", manager.getKeyStoreDir());
        }
    }

    /**
     * The keystore of the utility, read through the manager of the console, so that the group processors
     * see the secrets added or deleted before they are saved.
     */
    private static KeyStore keyStoreView(KeyStoreManager manager) throws CommonException {
        try {
            // The PopulatedKeyStore constructor that takes a manager is reached by reflection with
            // setAccessible, so its access level does not matter here.
            final Constructor<PopulatedKeyStore> constructor =
                    PopulatedKeyStore.class.getDeclaredConstructor(KeyStoreManager.class);
            constructor.setAccessible(true);
            return constructor.newInstance(manager);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException
                 | InvocationTargetException e) {
            // A reflective failure is rethrown as an IllegalStateException. It is not a
            // CommonException, so process does not turn it into a ConfigurationError.
            throw new IllegalStateException(e);
        }
    }
}
