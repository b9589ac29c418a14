/*
 * Sorts each input line against one record pattern: matches become FileEntry objects in
 * usableEntries, and non-comment lines that fail to match or have an empty value go to
 * excludedLines. While filtering, it also records lines with text after the value that is neither
 * blank nor a comment. Once every line has been passed to filter, checkForDuplicates and
 * checkForSpecialCharacters throw ConfigurationError on problems, and logOrPrintExcludedLines
 * reports the skipped lines.
 */
package oracle.commons.config.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.commons.context.Constants;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.errors.ConfigurationError;

public class FileFilter {

    /**
     * Group 1 is a word token, group 3 the optional dotted name after it, group 4 the value from a
     * limited character set, and group 5 whatever follows up to a '#'. For "db1.sid = orcl", group
     * 1 is "db1", group 3 "sid" and group 4 "orcl".
     */
    final Pattern recordPattern = Pattern.compile("^\\s*(\\w+)\\s*(\\.\\s*([\\w.\\-]+))?\\s*=\\s*([/\\w\\s\\\\.$:()'@=+\\-,*%]+)\\s*([^#]*)");

    final List<FileEntry> usableEntries = new ArrayList<>();

    final List<String> excludedLines = new ArrayList<>();

    private final boolean normalizeKeys;

    /**
     * Maps each offending line to the first character after its value; identical lines collapse
     * into one entry.
     */
    private Map<String, Character> unsupportedEntries = new HashMap<>();

    private final String filename;

    FileFilter(boolean normalizeKeys) {
        this(null, normalizeKeys);
    }

    FileFilter(String filename, boolean normalizeKeys) {
        this.filename = (filename != null) ? filename : "";
        this.normalizeKeys = normalizeKeys;
    }

    /**
     * Returns null for any line not kept; blank lines and lines starting with '#' are dropped
     * without being recorded.
     */
    FileEntry filter(String line) {
        Matcher matcher = this.recordPattern.matcher(line);
        if (!matcher.find()) {
            String trimmedLine = line.trim();
            if (!trimmedLine.isEmpty() && !trimmedLine.startsWith("#")) {
                this.excludedLines.add(line);
            }
            return null;
        }
        // group(2) is '. + param' and group(3) is the param name; group(1) is then the prefix.
        boolean hasPrefix = (matcher.group(2) != null);
        String prefix = hasPrefix ? cleanLine(matcher.group(1)) : null;
        String param = hasPrefix ? cleanLine(matcher.group(3)) : cleanLine(matcher.group(1));
        String value = cleanLine(matcher.group(4));
        // Runs before the empty-value check, so a line that is then excluded can still be reported
        // as unsupported.
        this.hasSpecialCharacter(matcher, line);
        // A value made only of spaces matches group 4 but becomes empty after cleanLine, so the
        // line is excluded.
        if (value.isEmpty()) {
            this.excludedLines.add(line);
            return null;
        }
        FileEntry entry = new FileEntry(prefix, param, value, this.normalizeKeys);
        this.usableEntries.add(entry);
        return entry;
    }

    /**
     * Compares every entry with every other, and an entry always matches itself, so a count above
     * 1 means a real duplicate. An identical key=value pair is reported as FP_DUPLICATE_ENTRY
     * before the key check runs. Both comparisons ignore case even when keys were not normalized.
     */
    void checkForDuplicates() {
        Language lang = Language.getInstance();
        for (FileEntry thisEntry : this.usableEntries) {
            long exactMatchCount = this.usableEntries.stream().filter(otherEntry -> thisEntry.toString().equalsIgnoreCase(otherEntry.toString())).count();
            if (exactMatchCount > 1L)
                throw new ConfigurationError(lang.txt("FP_DUPLICATE_ENTRY", thisEntry.toString()));
            long keyMatchCount = this.usableEntries.stream().filter(otherEntry -> thisEntry.getKey().equalsIgnoreCase(otherEntry.getKey())).count();
            if (keyMatchCount > 1L)
                throw new ConfigurationError(lang.txt("FP_DUPLICATE_DEFINITION", thisEntry.getKey()));
        }
    }

    /**
     * Builds one message covering every recorded line with its first unsupported character and
     * throws once; does nothing when none were recorded.
     */
    void checkForSpecialCharacters() {
        Language lang = Language.getInstance();
        StringBuilder sb = new StringBuilder();
        if (!this.unsupportedEntries.isEmpty()) {
            for (Map.Entry<String, Character> entry : this.unsupportedEntries.entrySet())
                sb.append(lang.entxt("FP_UNSUPPORTED_LINE", entry.getKey(), entry.getValue()));
            throw new ConfigurationError(sb.toString());
        }
    }

    /**
     * Turns Unicode control and format characters into spaces, drops non-ASCII, trims, collapses
     * runs of '/' to one, and turns any run of backslashes into exactly two, so "C:\dir" becomes
     * "C:\\dir".
     */
    private String cleanLine(String rawString) {
        return rawString.replaceAll("\\p{C}", " ").replaceAll("[^\\x00-\\x7F]", "").replaceAll("[\\p{Cntrl}&&[^\r\n\t]]", "").trim()
                .replaceAll("/+", "/")
                .replaceAll("\\\\+", "\\\\\\\\");
    }

    /**
     * With a null logger the message goes to standard error instead.
     */
    public void logOrPrintExcludedLines(UpgLogger logger) {
        if (this.excludedLines.isEmpty())
            return;
        Language lang = Language.getInstance();
        String lines = this.excludedLines.stream().map(line -> "\t" + line).collect(Collectors.joining(Constants.NEW_LINE));
        String msg = lang.entxt("FP_SKIPPED_LINES", this.filename, lines);
        if (logger != null) {
            logger.warn(msg);
        } else {
            StdUtil.errPrintln(msg);
        }
    }

    private void hasSpecialCharacter(Matcher matcher, String line) {
        // Group 4 also consumes spaces, so the tail starts at the first character the value set
        // rejects; "a.b=x ; y" records ';'.
        int endOfGroup4 = matcher.end(4);
        if (endOfGroup4 < line.length()) {
            String tail = line.substring(endOfGroup4);
            if (!tail.trim().isEmpty() && !tail.trim().startsWith("#"))
                this.unsupportedEntries.put(line, tail.charAt(0));
        }
    }
}
