package oracle.upgrade.autoupgrade.postupgrade;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.io.pfile.PFileLocation;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Sets the COMPATIBLE parameter of the after upgrade pfile to the version the
 * configuration asks for, so that the final spfile created from it carries it.
 */
public class RaiseCompatible
{
    /**
     * Matches a compatible entry, with or without an instance prefix, e.g. *.compatible='19.0.0'
     */
    private static final Pattern COMPATIBLE_ENTRY = Pattern.compile("^\\s*([^.#=\\s]+\\.)?compatible\\s*=.*$",
            Pattern.CASE_INSENSITIVE);

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private String errorMsg = "";

    public RaiseCompatible(UpgradeConfig uc, UpgLogger logger)
    {
        this.uc = uc;
        this.logger = logger;
    }

    /**
     * Writes the new COMPATIBLE value into the after upgrade pfile
     *
     * @return true if the pfile was updated
     */
    public boolean raiseCompatible()
    {
        logger.info(lang.entxt("START"));
        final Path afterPfile = PFileLocation.getAfterPFile(uc);
        final String version = uc.getRaiseCompatibleVersion();
        try
        {
            final List<String> lines = new ArrayList<>();
            for (String line : Files.readAllLines(afterPfile, StandardCharsets.UTF_8))
            {
                if (!COMPATIBLE_ENTRY.matcher(line).matches())
                {
                    lines.add(line);
                }
            }
            lines.add(String.format(Locale.ENGLISH, "*.compatible='%s'", version));
            Files.write(afterPfile, lines, StandardCharsets.UTF_8);
            logger.info(lang.entxt("LOG_TWO_VALUES", afterPfile, version));
        } catch (IOException | RuntimeException e)
        {
            errorMsg = e.toString();
            logger.error(errorMsg, e);
            return false;
        }
        logger.info(lang.entxt("STOP"));
        return true;
    }

    /**
     * @return the error of the last failed attempt, empty if none
     */
    public String getErrorMsg()
    {
        return errorMsg;
    }
}
