/*
 * Reads a configuration file or byte array through FileFilter, validates it, puts the two global
 * log directories into values that refer to them, and exposes the result as SmartProperties, which
 * tracks the keys that are read. The constructor runs readLines, prints skipped lines to standard
 * error, applies replacements, rebuilds "key=value" text from the usable entries and loads it with
 * Properties.load. The getters query the loaded properties, while hasAlias, checkForAlias and
 * getUsablePrefixes read the filtered entries, so overwriteProperty and deleteProperty do not
 * change what those return.
 */
package oracle.commons.config.parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.commons.context.Constants;
import oracle.commonx.io.CoreReader;

public final class FileParser {
    private final FileFilter fileFilter;

    private final SmartProperties properties;

    private final Map<String, String> replaceTags;

    private final String rawText;

    private final boolean normalizeKeys;

    private FileParser(String filename, byte[] content, boolean normalizeKeys) throws IOException {
        this.normalizeKeys = normalizeKeys;
        this.fileFilter = new FileFilter(filename, normalizeKeys);
        // With normalized keys the tag map ignores case, so a file entry "GLOBAL.AUTOUPG_LOG_DIR"
        // updates the seeded tag instead of adding a second key.
        this.replaceTags = normalizeKeys ? new TreeMap<>(String.CASE_INSENSITIVE_ORDER) : new HashMap<>();
        // "N/A" marks a tag that the file has not set; applyReplacements never substitutes such a
        // tag.
        this.replaceTags.put(String.format("%s.%s", "global", "autoupg_log_dir"), "N/A");
        this.replaceTags.put(String.format("%s.%s", "global", "global_log_dir"), "N/A");
        List<FileEntry> usableEntries = readLines(content);
        this.fileFilter.logOrPrintExcludedLines(null);
        applyReplacements(usableEntries);
        // Built with getValue, so replaced values are the ones that reach the properties.
        this.rawText = usableEntries.stream().map(FileEntry::toString).collect(Collectors.joining(Constants.NEW_LINE));
        this.properties = new SmartProperties();

        // Properties.load treats a backslash as an escape, so the doubled backslashes from
        // cleanLine load back as single ones: "C:\\dir" is stored as "C:\dir".
        try (InputStream targetStream = new ByteArrayInputStream(this.rawText.getBytes())) {
            this.properties.load(new InputStreamReader(targetStream));
        }
    }

    public static FileParser newByteInstance(byte[] content, boolean normalizedKeys) throws IOException {
        return new FileParser(null, content, normalizedKeys);
    }

    public static FileParser newInstance(String fileName) throws IOException {
        return new FileParser(fileName, Files.readAllBytes(Paths.get(fileName)), false);
    }

    public static FileParser newInstanceWithNormalizedKeys(String fileName) throws IOException {
        return new FileParser(fileName, Files.readAllBytes(Paths.get(fileName)), true);
    }

    private void applyReplacements(List<FileEntry> myLines) {
        for (FileEntry entry : myLines) {
            // First pass: a file entry whose key matches a seeded tag, ignoring case, supplies
            // that tag's directory. With the HashMap used for unnormalized keys, a key in
            // different case is added beside the seed rather than replacing it.
            boolean addToMap = this.replaceTags.keySet().stream().anyMatch(key -> key.equalsIgnoreCase(entry.getKey()));
            if (addToMap)
                this.replaceTags.put(entry.getKey(), entry.getValue());
        }
        // Second pass: the first tag with a directory whose key appears in an entry's raw value
        // decides its replacement, and break stops further tags. Directories get "cfgtoollogs"
        // appended, with a doubled separator on Windows. With FILE_SEP "/",
        // global.autoupg_log_dir=/u01/logs and a value "global.autoupg_log_dir:job1" become
        // "/u01/logs/cfgtoollogs/job1".
        for (FileEntry entry : myLines) {
            String recordValue = entry.value;
            for (Map.Entry<String, String> mapEntry : this.replaceTags.entrySet()) {
                String globalValue;
                if (mapEntry.getValue().equals("N/A")) {
                    globalValue = "N/A";
                } else if (Constants.IS_WINDOWS) {
                    globalValue = mapEntry.getValue() + Constants.FILE_SEP + Constants.FILE_SEP + "cfgtoollogs";
                } else {
                    globalValue = mapEntry.getValue() + Constants.FILE_SEP + "cfgtoollogs";
                }
                String globalKey = mapEntry.getKey();
                boolean replaceValue;
                if (this.normalizeKeys) {
                    // Only the value is lower-cased; the seeded tag keys are already lower case.
                    replaceValue = recordValue.toLowerCase(Locale.ENGLISH).contains(globalKey);
                } else {
                    replaceValue = recordValue.contains(globalKey);
                }
                if (replaceValue && !globalValue.contains("N/A")) {
                    entry.setReplacedValue(replaceParameterizedValues(globalKey, recordValue, globalValue));
                    break;
                }
            }
        }
    }

    public String replaceParameterizedValues(String globalKey, String localValue, String globalValue) {
        // Flag 2 is Pattern.CASE_INSENSITIVE. The key is compiled as a regex, so its dot matches
        // any character.
        Pattern patternGlobalDir = Pattern.compile(globalKey, this.normalizeKeys ? 2 : 0);
        Matcher matcherGlobalDir = patternGlobalDir.matcher(localValue);
        if (matcherGlobalDir.find()) {
            // The text after the first ':' becomes the suffix; a value with no colon gives an
            // empty suffix, leaving only a trailing separator after globalValue.
            String[] value = localValue.split(":", 2);
            String finalValue = (value.length == 1) ? "" : value[1];
            if (Constants.IS_WINDOWS)
                return globalValue + Constants.FILE_SEP + Constants.FILE_SEP + finalValue.trim();
            return globalValue + Constants.FILE_SEP + finalValue.trim();
        }
        return localValue;
    }

    private List<FileEntry> readLines(byte[] fileContent) {
        // filter runs once per line; its return value is discarded because the entries build up
        // inside fileFilter.
        CoreReader reader = (new CoreReader.CoreReaderBuilder(new ByteArrayInputStream(fileContent))).setLineConsumers(Collections.<Consumer<String>>singletonList(this.fileFilter::filter)).build();
        reader.run();
        // Both checks throw ConfigurationError, so construction fails before any replacement or
        // loading happens.
        this.fileFilter.checkForDuplicates();
        this.fileFilter.checkForSpecialCharacters();
        return this.fileFilter.usableEntries;
    }

    public String getPropertyValue(String prefix, String propertyName) {
        return getOrDefault(prefix + "." + propertyName, null);
    }

    public String getPropertyValue(String fullPropertyName) {
        return getOrDefault(fullPropertyName, null);
    }

    public void overwriteProperty(String key, String newValue) {
        this.properties.setProperty(key, newValue);
    }

    public void deleteProperty(String key) {
        this.properties.remove(key);
    }

    public String getOrDefault(String fullPropertyName, String defaultValue) {
        // Goes through SmartProperties.getOrDefault, so the key is marked as used even when the
        // default is returned.
        return (String)this.properties.getOrDefault(fullPropertyName, defaultValue);
    }

    public boolean containsKey(String fullPropertyKey) {
        return this.properties.containsKey(fullPropertyKey);
    }

    public SmartProperties getProperties() {
        return this.properties;
    }

    public FileFilter getFileFilter() {
        return this.fileFilter;
    }

    public List<FileEntry> getUsableEntries() {
        return this.fileFilter.usableEntries;
    }

    @Override
    public String toString() {
        return this.rawText;
    }

    /**
     * Compares keys exactly, with case, against the parsed entries; returns "N/A" when there is no
     * match.
     */
    public String hasAlias(String alias) {
        for (FileEntry entry : getUsableEntries()) {
            if (entry.getKey().equals(alias))
                return entry.getValue();
        }
        return "N/A";
    }

    /**
     * Returns true only when no parsed entry has exactly this key.
     */
    public boolean checkForAlias(String localKey) {
        for (FileEntry entry : getUsableEntries()) {
            if (entry.getKey().equals(localKey))
                return false;
        }
        return true;
    }

    /**
     * Collects the prefixes of entries whose param is sid, source_home or target_home, ignoring
     * case; such an entry without a prefix adds null to the set.
     */
    public Set<String> getUsablePrefixes() {
        Predicate<FileEntry> predicate = entry -> {
            String param = entry.param;
            return (param.equalsIgnoreCase("sid") || param.equalsIgnoreCase("source_home") || param.equalsIgnoreCase("target_home"));
        };
        return this.fileFilter.usableEntries.stream().filter(predicate).map(FileEntry::getPrefix).collect(Collectors.toSet());
    }
}
