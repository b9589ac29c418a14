package oracle.commonx.config.jvalid;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The SQL client of a home runs its start file ({@code sqlplus/admin/glogin.sql}) at each connection. The
 * utility reads what the client prints: a start file that prints (queries, prompts, reports, scripts it
 * calls) mixes its output with the answers the jobs read. The start files of the source and target homes of
 * an upgrade must print nothing.
 */
public final class UpgradeGLoginValidator extends AbstractValidable<UpgradeConfig> {

    /** Commands of the SQL client that print. */
    static final List<String> PRINTING_COMMANDS = Arrays.asList("select", "with", "prompt", "pro", "show", "sho",
            "desc", "describe", "exec", "execute", "begin", "declare", "print", "@", "start", "host", "!",
            "spool", "list", "help");

    private final UpgLogger logger;

    public UpgradeGLoginValidator(UpgLogger logger) {
        this.logger = logger;
    }

    @Override
    public boolean appliesTo(UpgradeConfig config, DeployMode depMode) {
        return depMode != null && depMode.databaseRequired();
    }

    @Override
    public boolean isValidSetup(UpgradeConfig config, DeployMode depMode) {
        clearBrokenRule();
        final Set<String> homes = new LinkedHashSet<>();
        if (!depMode.isUpgradeOrPostFixups()) {
            homes.add(config.getSourceHome());
        }
        homes.add(config.getTargetHome());
        for (String home : homes) {
            if (home == null || home.equals("N/A")) {
                continue;
            }
            final Path glogin = Paths.get(home, "sqlplus", "admin", "glogin.sql");
            final List<String> printing = printingLines(glogin);
            if (!printing.isEmpty()) {
                setBrokenRule("UGL_GLOGIN_PRINTS", glogin, config.getSid(), String.join(" | ", printing));
                logger.error(messageEN);
                return false;
            }
        }
        return true;
    }

    private List<String> printingLines(Path glogin) {
        final List<String> printing = new ArrayList<>();
        if (!Files.isReadable(glogin)) {
            return printing;
        }
        final List<String> lines;
        try {
            lines = Files.readAllLines(glogin, StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            logger.warn(e.getMessage(), e);
            return printing;
        }
        for (String line : lines) {
            final String trimmed = line.trim();
            final String lower = trimmed.toLowerCase(Locale.ENGLISH);
            if (trimmed.isEmpty() || lower.startsWith("--") || lower.startsWith("rem") || lower.startsWith("/*")) {
                continue;
            }
            final String first = lower.split("[\\s;(]+")[0];
            if (PRINTING_COMMANDS.contains(first) || first.startsWith("@") || first.startsWith("!")) {
                printing.add(trimmed);
            }
        }
        return printing;
    }

    @Override
    public String validationSummary() {
        return lang.txt("UGL_SUMMARY");
    }
}
