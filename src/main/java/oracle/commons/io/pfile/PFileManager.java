package oracle.commons.io.pfile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.context.Constants;
import oracle.commonx.io.pfile.PFileEntry;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

public class PFileManager {

    private static final Pattern somethingWithParenthesis = Pattern.compile("^\\s*\\(([^)]+)\\)\\s*$");
    private static final Pattern singleValueWithCommasPattern = Pattern .compile("^(('[^']+')|(\"[^\"]+\"))$");
    private static final Pattern singleValueSurroundedByApostrophes = Pattern.compile("^'[^']+\"[^']+'$");
    private static final Pattern commaSeparatedValuesPattern = Pattern .compile("^(('[^']+'(,\\s*'[^']+')+)|(\"[^\"]+\"(,\\s*\"[^\"]+\")+)|([^,]+(,\\s*[^,]+)+))$");
    private static final Pattern pfileParameterPattern = Pattern.compile("^(?!#)(([*a-zA-Z0-9_]+)\\.)?['\"]?([a-zA-Z0-9_$]+)['\"]?\\s*=\\s*([('\"].*['\")]|[^#\\s]*)(#*(.*))?$", Pattern.CASE_INSENSITIVE);
    private static final Pattern looksLikeComment = Pattern.compile("^\\s*#.*$");
    private static final StandardOpenOption options[] = { StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING };
    protected final Language lang;

    private final Path pFile;
    protected final UpgLogger logger;
    private final List<PFileEntry> pFileEntries = Collections
            .synchronizedList(new ArrayList<>());
    private volatile boolean readFailed;
    public static final Map<String, ExceptionType> underscoreExceptions = new HashMap<>();


    static {
        underscoreExceptions.put("_allow_compatibility_adv_w_grp", ExceptionType.RAC_ROLLING);
        underscoreExceptions.put("_rac_dbtype_reset", ExceptionType.RAC_ROLLING);
        underscoreExceptions.put("_pdb_name_case_sensitive", ExceptionType.ALWAYS);
    }

    private PFileManager(Path pFile, UpgLogger logger) {
        this.lang = Language.getInstance();
        this.pFile = Objects.requireNonNull(pFile);
        this.logger = Objects.requireNonNull(logger);
    }

    public static PFileManager newSmartInstance(Path pFile, UpgLogger logger) {
        return new PFileManager(pFile, logger);
    }

    public static PFileManager newSmartInstance(File pFile, UpgLogger logger) {
        return newSmartInstance(pFile.toPath(), logger);
    }

    public synchronized void removeParameter(String paramName) throws IOException {
        scanFile();
        // Setting parameters to remove
        for (PFileEntry pfileEntry : getParamEntriesInPFile()) {
            if (pfileEntry.is(paramName, true)) {
                logger.infoBoth("PFM_DELETE_PARAM", pfileEntry.getParamNameWithPrefix(), pFile);
                pfileEntry.markAsRemoved();
            }
        }
        // Writing to disk
        writePFileToDisk(getAllEntriesInPFile());
    }

    public synchronized void removeAllParametersThatLookLike(String paramName)
            throws IOException {
        scanFile();
        // Setting parameters to remove
        for (PFileEntry pfileEntry : getParamEntriesInPFile()) {
            if (pfileEntry.looksLike(paramName)) {
                logger.infoBoth("PFM_DELETE_PARAM", pfileEntry.getParamNameWithPrefix(), pFile);
                pfileEntry.markAsRemoved();
            }
        }
        // Writing to disk
        writePFileToDisk(getAllEntriesInPFile());
    }

    public synchronized void removeEvent(String eventID) throws IOException {
        scanFile();
        // Setting parameters to remove
        for (PFileEntry pfileEntry : getParamEntriesInPFile()) {
            if (pfileEntry.isAnEvent() && pfileEntry.containsValue(eventID)) {
                logger.infoBoth("PFM_DELETE_PARAM", pfileEntry.getParamNameWithPrefix(), pFile);
                pfileEntry.markAsRemoved();
            }
        }
        // Writing to disk
        writePFileToDisk(getAllEntriesInPFile());
    }

    /**
     * Writes to disk the provided {@link PFileEntry} list.
     *
     * @param entries
     *            to write to disk.
     */
    protected void writePFileToDisk(List<PFileEntry> entries) throws IOException {
        if (readFailed)
            throw new IOException("Could not read " + pFile);
        StringBuilder sb = new StringBuilder();
        for (PFileEntry pfileEntry : entries) {

            sb.append(pfileEntry).append(Constants.NEW_LINE);
        }
        Files.write(pFile, sb.toString().getBytes(StandardCharsets.UTF_8), options);
    }

    public synchronized void removeHiddenParameters() {
        scanFile();

        // Setting parameters to remove
        for (PFileEntry entry : getParamEntriesInPFile()) {
            // Only hidden parameters are candidates for removal
            if (!entry.isHidden())
                continue;
            if (underscoreExceptions.keySet().stream().anyMatch(entry::is)) {
                logger.info(lang.entxt("PFM_KEEP_PARAM", entry.getParamNameWithPrefix()));
                continue;
            }
            // This is a hidden parameter that needs to be removed
            entry.markAsRemoved();
        }
        // Writing to disk
        try {
            writePFileToDisk(getAllEntriesInPFile());
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Looks for the given event in the PFile.
     *
     * @param eventID
     *            what you are looking for.
     * @return the value of the event as a String if present, null otherwise -
     *         If multivalued, the first entry that partially matches.
     */
    public synchronized String lookForEvent(String eventID) {
        scanFile();
        Pattern specialChars = PFileEntry.getSpecialCharsPattern();
        for (PFileEntry entry : getParamEntriesInPFile()) {
            if (!entry.isAnEvent() || !entry.containsValue(eventID))
                continue;
            // Found
            if (!entry.hasMultipleValues()) {
                return entry.getParamValue();
            } else {
                return entry.getParamValues().stream()
                        .filter(val -> val.contains(eventID))
                        .map(val->{
                            Matcher matcher = specialChars.matcher(val);
                            if (matcher.find())
                                return String.format("'%s'", val);
                            return val;
                        })
                        .findFirst().orElse(null);
            }
        }

        return null;
    }

    public Pattern getParamRegex() {
        return pfileParameterPattern;
    }

    public Pattern getCommentRegex() {
        return looksLikeComment;
    }

    /**
     * Renames an entry of the PFile.
     *
     * @param oldParamName
     *            Current parameter name. If this doesn't exist, nothing
     *            is changed.
     * @param newParamName
     *            New parameter name.
     * @return true if the parameter was renamed, false otherwise.
     * @throws IOException
     *             propagating from filesystem interactions.
     */
    public synchronized boolean updateParameterName(String oldParamName, String newParamName)
            throws IOException {
        scanFile();
        boolean updated = false;
        PFileEntry xEntry = null;
        // Setting parameters to remove
        for (PFileEntry entry : getParamEntriesInPFile()) {
            if (entry.is(oldParamName)) {
                entry.markAsRemoved();
                xEntry = entry;
                updated = true;
                break;
            }
        }

        if (!updated) return false;

        String newRecord = String.format("%s=%s", newParamName, xEntry.getValueAsPFileFormat());
        PFileEntry newEntry = buildPFileEntry(newRecord);

        getAllEntriesInPFile().add(newEntry);
        // Writing to disk
        writePFileToDisk(getAllEntriesInPFile());
        return true;
    }

    /**
     * Updates value of a parameter in the PFile.
     *
     * @param paramName
     *            what to look and replace -- Based on first parameter that
     *            contains the name in it
     * @param newValue
     *            New value of that parameter
     * @throws IOException
     *             propagating from filesystem interactions.
     * @return true if success, false otherwise
     */
    public synchronized boolean updateParameterValues(String paramName, String newValue)
        throws IOException {

        scanFile();
        boolean updated = false;
        List<String> values = splitValues(newValue);
        for (PFileEntry entry : getParamEntriesInPFile()) {
            if (entry.looksLike(paramName)) {
                if (values.isEmpty())
                    entry.setParamValue(newValue);
                else
                    entry.setParamValue(values);
                updated = true;
                break;
            }
        }
        if (!updated) return false;

        // Writing to disk
        writePFileToDisk(getAllEntriesInPFile());
        return true;
    }

    /**
     * Updates value of a parameter in the PFile.
     *
     * @param paramName
     *            what to look and replace -- Based on first parameter with
     *            that name
     * @param iNewValue
     *            New value of that parameter
     * @throws IOException
     *             propagating from filesystem interactions.
     * @return true if success, false otherwise
     */
    public synchronized boolean updateParameterValue(String paramName, String iNewValue)
        throws IOException {

        scanFile();
        boolean updated = false;
        String newValue = cleanValue(iNewValue);
        List<String> values = splitValues(newValue);
        for (PFileEntry entry : getParamEntriesInPFile()) {
            if (entry.is(paramName)) {
                if (values.isEmpty())
                    entry.setParamValue(newValue);
                else
                    entry.setParamValue(values);
                updated = true;
                break;
            }
        }
        if (!updated) return false;

        // Writing to disk
        writePFileToDisk(getAllEntriesInPFile());
        return true;
    }

    /**
     * Updates the key and value of an existing parameter.
     *
     * @param oldParamName
     *            Current of the param of interest.
     * @param newParamName
     *            New name for the parameter.
     * @param newValue
     *            New value. If 'null', the old parameter is only removed.
     *            If the oldParamName doesn't exist, nothing
     *            happens and the new param won't be added to the PFile.
     * @throws IOException
     *             propagating from filesystem interactions.
     */
    public synchronized void updateParameterNameAndValue(String oldParamName, String newParamName, String newValue)
            throws IOException {
        scanFile();
        boolean updated = false;
        // Setting parameters to remove
        for (PFileEntry entry : getParamEntriesInPFile()) {
            if (entry.is(oldParamName)) {
                entry.markAsRemoved();
                updated = true;
                break;
            }
        }

        if (!updated) return;

        if (newValue != null) {
            String newRecord = String.format("%s=%s", newParamName, newValue);
            PFileEntry newEntry = buildPFileEntry(newRecord);

            getAllEntriesInPFile().add(newEntry);
        }

        // Writing to disk
        writePFileToDisk(getAllEntriesInPFile());

    }

    /**
     * Reads the value of a specific parameter from the PFile
     *
     * @param paramName
     *            to search in the PFile
     * @return value of that parameter or 'null' if it couldn't be found there.
     */
    public synchronized String readParamValFromPFile(String paramName) {
        return readParamValFromPFile(paramName, false);
    }

    public synchronized String readParamValFromPFile(String paramName, boolean unique) {
        scanFile();
        if (!unique)
        return getParamEntriesInPFile()
                .stream()
                .filter(entry -> entry.is(paramName))
                .map(PFileEntry::getValueAsPFileFormat)
                .findFirst().orElse(null);
        else
            return getParamEntriesInPFile()
                    .stream()
                    .filter(entry -> entry.looksLike(paramName))
                    .map(PFileEntry::getValueAsPFileFormat)
                    .findFirst().orElse(null);
    }

    /**
     * Adds a parameter to the PFile
     *
     * @param paramName
     *            name of parameter.
     * @param paramValue
     *            it's value.
     * @param comments
     *            comments to add at the end of the parameter in the PFile.
     *            The '#' is added here.
     * @return true once written to the PFile.
     * @throws IOException
     *             propagated from filesystem interactions.
     */
    public synchronized boolean addParameterToPFile(String paramName, String paramValue, String comments) throws IOException {

        // Just in case - We remove that parameter first
        removeParameter(paramName);

        // Scanning for next entries
        scanFile();
        String newRecord;
        if (comments != null)
            newRecord = String.format("%s=%s #%s", paramName, paramValue, comments);
        else
            newRecord = String.format("%s=%s", paramName, paramValue);

        PFileEntry newEntry = buildPFileEntry(newRecord);

        // Writing to disk
        getAllEntriesInPFile().add(newEntry);
        writePFileToDisk(getAllEntriesInPFile());
        return true;
    }

    /**
     * Adds a parameter to the PFile
     *
     * @param paramName
     *            name of parameter.
     * @param paramValue
     *            it's value.
     * @return true once written to the PFile.
     * @throws IOException
     *             propagated from filesystem interactions.
     */
    public synchronized boolean addParameterToPFile(String paramName, String paramValue)
            throws IOException {
        return addParameterToPFile(paramName, paramValue, null);
    }

    public List<String> splitValues(String iParamValue) {
        // Finding if there is something in parentheses
        String paramValue;
        Matcher rule1 = somethingWithParenthesis.matcher(iParamValue);
        if (rule1.find()) {
            paramValue = rule1.group(1).trim();
        } else {
            paramValue = iParamValue;
        }
        // Checking if it is a single quoted value
        Matcher svwcMatcher = singleValueWithCommasPattern.matcher(paramValue);
        if (svwcMatcher.find()) {
            return new ArrayList<>();
        }
        // Splitting numerical inputs like 1,2,3
        List<String> valuesList = new ArrayList<>();
        Matcher csvMatcher = commaSeparatedValuesPattern.matcher(paramValue);
        if (csvMatcher.find()) {
            String[] values;
            // there is something like 'one','two','three'
            if (paramValue.contains("',"))
                values = paramValue.split("',\\s*'");
            else if (paramValue.contains("\","))
                values = paramValue.split("\",\\s*\"");
            else
                values = paramValue.split(",");

            for (String value : values) {
                String cleanValue;
                String trimmedValue = value.trim();
                // DOUBLE CHECKING
                if (trimmedValue.startsWith("'") || trimmedValue.endsWith("'")) {
                    // It is wrapped in single quotes
                    cleanValue = trimmedValue.replaceAll("[']", "");
                } else if (value.startsWith("\"") || trimmedValue.endsWith("\"")) {
                    // It is wrapped in double quotes
                    cleanValue = trimmedValue.replaceAll("[\"]", "");
                } else {
                    cleanValue = trimmedValue;
                }
                valuesList.add(cleanValue);
            }

        }

        return valuesList;


    }

    private String cleanComment(String comment) {
        if (comment != null) {
            return comment.trim().replace("#", "").trim();
        }
        return "";
    }

    private String cleanValue(String value) {
        // Finding if there is something in parentheses
        String currentParsedValue;
        Matcher rule1 = somethingWithParenthesis.matcher(value);
        if (rule1.find()) {
            currentParsedValue = rule1.group(1).trim();
        } else {
            currentParsedValue = value;
        }
        // Checking if it is a single quoted value
        Matcher rule2 = singleValueWithCommasPattern.matcher(currentParsedValue);
        if (rule2.find()) {
            return value.replaceAll("['\"]", "");
        }
        return value;
    }

    public PFileEntry buildPFileEntry(String rawInput) {

        // It might be a comment line.
        Matcher commentMatcher = looksLikeComment.matcher(rawInput);
        if (commentMatcher.find()) {
            // It's a comment
            return PFileEntry.newCommentEntry(rawInput);
        }
        // Anything not commented out, it could be an entry.
        Matcher matcher = pfileParameterPattern.matcher(rawInput);
        if (!matcher.find())
            throw new IllegalArgumentException(rawInput);

        String instance = matcher.group(2);
        String paramName = matcher.group(3).replaceAll("'\"", "");
        String paramValue = matcher.group(4);
        String comment = matcher.group(6);
        // Cleaning the comment. We remove:
        //      1- The '#' from the comment
        //      2- Empty spaces left before the content of the comment
        String xComments = cleanComment(comment);

        // Creating a higher-level representation of the PFile entry based
        // on the provided details
        List<String> valuesList = splitValues(paramValue);
        // A single-quoted value containing double quotes keeps the double quotes

        Matcher special = singleValueSurroundedByApostrophes.matcher(paramValue);
        String cParamValue;
        if (special.find()) {
            cParamValue = paramValue.replaceAll("'", "");
        } else
            cParamValue = paramValue.replaceAll("['\"]", "");

        return createPFileEntry(
                instance,
                paramName,
                cParamValue,
                valuesList,
                xComments
                );
    }

    protected void scanFile() {
        synchronized (PFileManager.class) {

            try {
                readFailed = false;
                pFileEntries.clear();
                for (String line : Files.readAllLines(pFile)) {
                    // Starting line by line - It could be a comment!
                    Matcher commentM = looksLikeComment.matcher(line);
                    if (commentM.find()) {
                        PFileEntry entry = buildPFileEntry(line);
                        pFileEntries.add(entry);
                        continue;
                    }
                    Matcher pfileEntryM = pfileParameterPattern.matcher(line);
                    // This is neither
                    if (!pfileEntryM.find()) continue;

                    // Checking for entries that need to be merged
                    PFileEntry entry = buildPFileEntry(line);

                    // If it is a multi-value entry, we update it if it's the second appearance
                    if (pFileEntries.contains(entry)) {
                        // We merge the two PFILE records
                        int entryIndex = pFileEntries.indexOf(entry);
                        PFileEntry pfileEntry = pFileEntries.get(entryIndex);
                        pfileEntry.merge(entry);
                    } else {
                        pFileEntries.add(entry);
                    }
                }
            } catch (IOException e) {
                readFailed = !(e instanceof NoSuchFileException);
                logger.error(e.getMessage(), e);
            }

        }
    }

    public synchronized List<PFileEntry> getParamEntriesInPFile() {
        List<PFileEntry> filtered = new ArrayList<>();
        List<PFileEntry> allParams = getAllEntriesInPFile();
        for (PFileEntry entry : allParams) {
            if (entry.isACommentLine()) continue;
            filtered.add(entry);
        }
        return filtered;
    }

    public synchronized Optional<PFileEntry> getParameter(String paramName) {
        return getParamEntriesInPFile()
                .stream()
                .filter(entry -> entry.is(paramName))
                .findFirst();
    }

    public synchronized Optional<PFileEntry> getParameterPrefix(String paramName) {
        return getParamEntriesInPFile()
                .stream()
                .filter(entry -> entry.isWithPrefix(paramName))
                .findFirst();
    }

    public synchronized List<PFileEntry> getAllEntriesInPFile() {
        if (pFileEntries.isEmpty())
            scanFile();
        return pFileEntries;
    }






    private PFileEntry createPFileEntry(String instance, String paramName,
                                        String paramValue, List<String> paramValues, String xComments)   {
        boolean hasInstance = instance != null;
        boolean hasNValues = !paramValues.isEmpty();
        boolean hasComments = xComments.length() > 0;

        if (hasInstance && hasComments) {
            // Instance and Comment
            if (hasNValues) {
                // Values and comments
                return PFileEntry.newFullEntryWithCommentsNValues(instance, paramName, paramValues, xComments);
            } else {
                return PFileEntry.newFullEntryWithComments(instance, paramName, paramValue, xComments);
            }
        } else if (hasInstance) {
            if (hasNValues)
                return PFileEntry.newFullEntryNValues(instance, paramName, paramValues);
            else
                return PFileEntry.newFullEntry(instance, paramName, paramValue);
        } else if (hasComments) {
            if (hasNValues)
                return PFileEntry.newEntryWithCommentsNValues(paramName, paramValues, xComments);
            else
                return PFileEntry.newEntryWithComments(paramName, paramValue, xComments);
        }

        if (hasNValues)
            return PFileEntry.newEntryNValues(paramName, paramValues);

        return PFileEntry.newEntry(paramName, paramValue);
    }

    @Override
    public String toString() {
        return "PFileManager{" +
                "pFile=" + pFile +
                ", pFileEntries=" + pFileEntries +
                '}';
    }

    public enum ExceptionType {
        ALWAYS,
        RAC_ROLLING
    }


}
