package oracle.upgrade.autoupgrade.postupgrade;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * Helpers shared by the post upgrade file steps
 */
public final class PostUtils
{
    private static final Language lang = Language.getInstance();

    private static final String POST_START = "# ----- Entries added after upgrade for instance %s: BEGIN -----";
    private static final String POST_END = "# ----- Entries added after upgrade for instance %s: END -----";
    private static final String DRAIN_START = "# ----- Entries added before upgrade for instance %s: BEGIN -----";
    private static final String DRAIN_END = "# ----- Entries added before upgrade for instance %s: END -----";

    private static final String IFILE = "IFILE";

    private PostUtils()
    {
    }

    /**
     * @param instanceName instance whose changes are marked
     * @return line opening the block of entries added after the upgrade
     */
    public static String getStartMark(String instanceName)
    {
        return Constants.NEW_LINE + String.format(POST_START, instanceName) + Constants.NEW_LINE;
    }

    /**
     * @param instanceName instance whose changes are marked
     * @return line closing the block of entries added after the upgrade
     */
    public static String getEndMark(String instanceName)
    {
        return Constants.NEW_LINE + String.format(POST_END, instanceName) + Constants.NEW_LINE;
    }

    /**
     * @param instanceName instance whose changes are marked
     * @return line opening the block of entries added during drain
     */
    public static String getDrainStartMark(String instanceName)
    {
        return Constants.NEW_LINE + String.format(DRAIN_START, instanceName) + Constants.NEW_LINE;
    }

    /**
     * @param instanceName instance whose changes are marked
     * @return line closing the block of entries added during drain
     */
    public static String getDrainEndMark(String instanceName)
    {
        return Constants.NEW_LINE + String.format(DRAIN_END, instanceName) + Constants.NEW_LINE;
    }

    /**
     * Copies a file over another one, keeping the attributes of the source.
     *
     * @param source       file to copy
     * @param target       file to create or replace
     * @param key          key under which a failure is recorded
     * @param exceptionMap where failures are recorded
     * @param logger       logger
     * @return true if the file was copied
     */
    public static boolean copyReplaceFileAttributes(Path source, Path target, String key,
                                                    Map<String, Exception> exceptionMap, UpgLogger logger)
    {
        try
        {
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            logger.info(lang.entxt("LOG_TWO_VALUES", source, target));
            return true;
        } catch (IOException | RuntimeException e)
        {
            logger.warnBoth(e.getMessage(), e);
            exceptionMap.put(key, e);
            return false;
        }
    }

    /**
     * Reads a network configuration file (tnsnames.ora style) into its entries.
     * An entry starts on a line that does not begin with a blank or a parenthesis,
     * with its name before the equal sign, and goes on until the next entry. Comment
     * lines are left out.
     *
     * @param file         file to read
     * @param logger       logger
     * @param skipIFiles   true to leave out the IFILE entries, which are handled apart
     * @return entry name in upper case to the text of the entry, in file order
     * @throws IOException if the file cannot be read
     */
    public static Map<String, String> generateMap(Path file, UpgLogger logger, boolean skipIFiles) throws IOException
    {
        final Map<String, String> entries = new LinkedHashMap<>();
        if (file == null || !Files.exists(file))
        {
            return entries;
        }
        final List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        String key = null;
        StringBuilder value = new StringBuilder();
        for (String line : lines)
        {
            final String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#"))
            {
                continue;
            }
            final char first = line.charAt(0);
            final boolean newEntry = !Character.isWhitespace(first) && first != '(' && first != ')' && line.indexOf('=') > 0;
            if (newEntry)
            {
                addEntry(entries, key, value, skipIFiles);
                key = line.substring(0, line.indexOf('=')).trim().toUpperCase(Locale.ENGLISH);
                value = new StringBuilder();
            }
            if (key != null)
            {
                value.append(line).append(Constants.NEW_LINE);
            }
        }
        addEntry(entries, key, value, skipIFiles);
        logger.info(lang.entxt("LOG_TWO_VALUES", file, entries.keySet()));
        return entries;
    }

    private static void addEntry(Map<String, String> entries, String key, StringBuilder value, boolean skipIFiles)
    {
        if (key == null || (skipIFiles && key.equals(IFILE)))
        {
            return;
        }
        entries.put(key, value.toString());
    }

    /**
     * Replaces a path by another in the given lines. A match followed by more
     * characters of a name (e.g. "/u01/db1" in "/u01/db12") is left alone.
     *
     * @param lines   lines to change, in place
     * @param oldText text to replace
     * @param newText replacement
     * @return true if any line changed
     */
    public static boolean updateReferences(List<String> lines, String oldText, String newText)
    {
        if (oldText == null || oldText.isEmpty() || oldText.equals(newText))
        {
            return false;
        }
        final Pattern pattern = Pattern.compile(Pattern.quote(oldText) + "(?![A-Za-z0-9_\\-])");
        boolean matchFound = false;
        for (int i = 0; i < lines.size(); i++)
        {
            final Matcher matcher = pattern.matcher(lines.get(i));
            if (matcher.find())
            {
                lines.set(i, matcher.replaceAll(Matcher.quoteReplacement(newText)));
                matchFound = true;
            }
        }
        return matchFound;
    }
}
