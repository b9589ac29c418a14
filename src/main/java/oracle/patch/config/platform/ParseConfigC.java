package oracle.patch.config.platform;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commonx.logger.UpgLogger;
import oracle.patch.pojo.InstallGroup;

/**
 * Reads the OS groups of a home from its rdbms/lib/config.c (Linux), where each group stands as a define:
 * <pre>
 * #define SS_DBA_GRP "dba"
 * #define SS_OPER_GRP "oper"
 * #define SS_ASM_GRP ""
 * </pre>
 */
public class ParseConfigC extends ParseConfig {

    static final String CONFIG_C = "config.c";

    private static final Pattern DEFINE = Pattern.compile(
            "^\\s*#\\s*define\\s+(SS_[A-Z]+_GRP)\\s+\"([^\"]*)\"", Pattern.MULTILINE);

    public ParseConfigC(final Path sourceOH, final UpgLogger logger) {
        super(sourceOH, CONFIG_C, logger);
    }

    @Override
    Map<InstallGroup, String> parse(final String content) {
        final Map<InstallGroup, String> definitions = new EnumMap<>(InstallGroup.class);
        final Matcher matcher = DEFINE.matcher(content);
        while (matcher.find()) {
            for (InstallGroup group : InstallGroup.values()) {
                if (group.name().equals(matcher.group(1))) {
                    definitions.putIfAbsent(group, matcher.group(2).trim());
                }
            }
        }
        return definitions;
    }
}
