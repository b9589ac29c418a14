package oracle.patch.config.platform;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commonx.logger.UpgLogger;
import oracle.patch.pojo.InstallGroup;

/**
 * Reads the OS groups of a home from its rdbms/lib/config.s (AIX, Solaris), the assembler form of the
 * ss_dba_grp array: the group names stand as string directives, in the order of the array
 * (see {@link ParseConfig#ARRAY_ORDER}):
 * <pre>
 *         .string "dba"
 *         .ascii  "oper\0"
 *         .asciz  ""
 * </pre>
 * Comments (from '#', '!' or a C comment to the end of the line) are left out.
 */
public class ParseConfigS extends ParseConfig {

    static final String CONFIG_S = "config.s";

    private static final Pattern STRING_DIRECTIVE = Pattern.compile(
            "^\\s*(?:[\\w.$]+:\\s*)?\\.(?:ascii|asciz|string)\\s+\"([^\"]*)\"");
    private static final Pattern NUL_END = Pattern.compile("(\\\\0+)+$");

    public ParseConfigS(final Path sourceOH, final UpgLogger logger) {
        super(sourceOH, CONFIG_S, logger);
    }

    @Override
    Map<InstallGroup, String> parse(final String content) {
        final List<String> names = new ArrayList<>();
        for (String line : content.split("\\R")) {
            final String trimmed = line.trim();
            if (trimmed.startsWith("#") || trimmed.startsWith("!") || trimmed.startsWith("/*")
                    || trimmed.startsWith("*")) {
                continue;
            }
            final Matcher matcher = STRING_DIRECTIVE.matcher(line);
            if (matcher.find()) {
                names.add(NUL_END.matcher(matcher.group(1)).replaceAll("").trim());
            }
        }
        final Map<InstallGroup, String> definitions = new EnumMap<>(InstallGroup.class);
        for (int i = 0; i < names.size() && i < ARRAY_ORDER.length; i++) {
            definitions.put(ARRAY_ORDER[i], names.get(i));
        }
        return definitions;
    }
}
