package oracle.patch.config;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import oracle.commonx.lang.Language;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * Command line parser of the patch utility. Unlike the default parser it takes an option only as its
 * exact name: no abbreviated option (-conf for -config), no value glued to its option (-modeanalyze,
 * -mode=analyze). An option given twice is an error too, as the patch utility would use only one of the
 * values. A token starting with '-' is still taken as the value of the option before it when that
 * option waits for a value, as the default parser does. Everything after "--" is left to the default
 * parser.
 */
public class PatchStrictParser extends DefaultParser {

    private static final String END_OF_OPTIONS = "--";

    private final Language lang = Language.getInstance();

    public PatchStrictParser() {
        super(false);
    }

    @Override
    public CommandLine parse(final Options options, final String[] arguments, final Properties properties,
                             final boolean stopAtNonOption) throws ParseException {
        verify(options, arguments == null ? new String[0] : arguments, stopAtNonOption);
        return super.parse(options, arguments, properties, stopAtNonOption);
    }

    /**
     * Checks that each option is named exactly and only once.
     *
     * @param options         the options the utility takes
     * @param arguments       command line arguments
     * @param stopAtNonOption whether the parse ends at the first argument that is no option
     * @throws ParseException for the first token which breaks the rules
     */
    private void verify(final Options options, final String[] arguments, final boolean stopAtNonOption)
            throws ParseException {
        final Set<String> given = new HashSet<>();
        Option waiting = null;
        for (String token : arguments) {
            if (token == null) {
                continue;
            }
            if (token.equals(END_OF_OPTIONS)) {
                return;
            }
            if (token.startsWith("-") && token.length() > 1) {
                final String name = token.startsWith(END_OF_OPTIONS) ? token.substring(2) : token.substring(1);
                if (!name.isEmpty() && options.hasOption(name)) {
                    final Option option = options.getOption(name);
                    if (!given.add(option.getKey())) {
                        throw new ParseException(lang.txt("PSP_REPEATED_OPTION", token));
                    }
                    waiting = option.hasArg() || option.hasArgs() ? option : null;
                    continue;
                }
                if (waiting == null) {
                    throw new UnrecognizedOptionException(lang.txt("PSP_UNRECOGNIZED_OPTION", token), token);
                }
            } else if (waiting == null && stopAtNonOption) {
                return;
            }
            // the token is a value of the option waiting for one
            if (waiting != null && !waiting.hasArgs()) {
                waiting = null;
            }
        }
    }
}
