package oracle.commonx.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.CliOption;
import oracle.commonx.lang.Language;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * This class is used as a simple CLI parameter verifier. It instantiate
 * and mask the kind of parsers have been provided such a way the caller
 * have only to parse the CLI options and ask for errors and any other
 * information to print them as needed.
 * <p>
 * The options are those of the running utility ({@code UtilityOptions.getAllCliOptions()}), each described by
 * its message; an option not among them, an option given without its value, or an argument that is no
 * option is an error.
 */
public class CLIParamsVerifier {

    private final Language lang = Language.getInstance();
    private final String[] args;
    private final Supplier<? extends CommandLineParser> parserSupplier;
    private final Options options = new Options();
    private final List<String> errors = new ArrayList<>();
    private CommandLine commandLine;

    /**
     * Verifier with the default parser of the command line library.
     *
     * @param args command line arguments
     */
    public CLIParamsVerifier(String[] args) {
        this(args, DefaultParser::new);
    }

    /**
     * @param args           command line arguments
     * @param parserSupplier makes the parser of the command line
     */
    public CLIParamsVerifier(String[] args, Supplier<? extends CommandLineParser> parserSupplier) {
        this.args = args == null ? new String[0] : args.clone();
        this.parserSupplier = parserSupplier;
        for (CliOption cliOption : BootSettings.getOptions().getAllCliOptions()) {
            final String description = cliOption.getDescriptionKey() == null ? ""
                    : lang.txt(cliOption.getDescriptionKey());
            options.addOption(cliOption.toOption(description));
        }
    }

    /**
     * Parses the arguments; the errors found are kept (see {@link #getErrors()}).
     *
     * @return the parsed command line, empty when the arguments hold errors
     */
    public Optional<CommandLine> parse() {
        errors.clear();
        commandLine = null;
        try {
            final CommandLine parsed = parserSupplier.get().parse(options, args);
            for (String extra : parsed.getArgList()) {
                errors.add(lang.txt("CPV_UNEXPECTED_ARGUMENT", extra));
            }
            if (errors.isEmpty()) {
                commandLine = parsed;
            }
        } catch (ParseException e) {
            errors.add(lang.txt("CPV_INVALID_OPTIONS", e.getMessage()));
        }
        return Optional.ofNullable(commandLine);
    }

    /**
     * @return true when the last parse found errors
     */
    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /**
     * @return the errors of the last parse, as shown to the user
     */
    public List<String> getErrors() {
        return Collections.unmodifiableList(errors);
    }

    /**
     * @return the parsed command line, empty before a parse without errors
     */
    public Optional<CommandLine> getCommandLine() {
        return Optional.ofNullable(commandLine);
    }

    /**
     * @return the options the utility takes
     */
    public Options getOptions() {
        return options;
    }

    /**
     * @return the arguments verified
     */
    public String[] getArgs() {
        return args.clone();
    }
}
