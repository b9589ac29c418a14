package oracle.commonx.io.pfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * One line of a parameter file: a comment line, or a parameter with its optional instance prefix
 * ({@code orcl1.}, {@code *.}), its value or values and its optional trailing comment. Its {@link #toString()} is
 * the line as written back to the file; an entry marked as removed is written as an empty line.
 */
public final class PFileEntry {

    /** Characters that need the value to be quoted in a parameter file. */
    private static final Pattern SPECIAL_CHARS = Pattern.compile("[^A-Za-z0-9_.+\\-]");

    private static final String EVENT = "event";

    private final boolean comment;
    private final String rawLine;
    private final String instance;
    private final String paramName;
    private final List<String> paramValues = new ArrayList<>();
    private final String paramComment;
    private boolean removed = false;

    private PFileEntry(boolean comment, String rawLine, String instance, String paramName, List<String> values,
                       String paramComment) {
        this.comment = comment;
        this.rawLine = rawLine;
        this.instance = instance;
        this.paramName = paramName;
        if (values != null) {
            this.paramValues.addAll(values);
        }
        this.paramComment = (paramComment == null || paramComment.isEmpty()) ? null : paramComment;
    }

    /**
     * @return the pattern of the characters a value can't hold without quotes
     */
    public static Pattern getSpecialCharsPattern() {
        return SPECIAL_CHARS;
    }

    public static PFileEntry newCommentEntry(String line) {
        return new PFileEntry(true, line, null, null, null, null);
    }

    public static PFileEntry newEntry(String paramName, String paramValue) {
        return new PFileEntry(false, null, null, paramName, Collections.singletonList(paramValue), null);
    }

    public static PFileEntry newEntryNValues(String paramName, List<String> paramValues) {
        return new PFileEntry(false, null, null, paramName, paramValues, null);
    }

    public static PFileEntry newEntryWithComments(String paramName, String paramValue, String comments) {
        return new PFileEntry(false, null, null, paramName, Collections.singletonList(paramValue), comments);
    }

    public static PFileEntry newEntryWithCommentsNValues(String paramName, List<String> paramValues, String comments) {
        return new PFileEntry(false, null, null, paramName, paramValues, comments);
    }

    public static PFileEntry newFullEntry(String instance, String paramName, String paramValue) {
        return new PFileEntry(false, null, instance, paramName, Collections.singletonList(paramValue), null);
    }

    public static PFileEntry newFullEntryNValues(String instance, String paramName, List<String> paramValues) {
        return new PFileEntry(false, null, instance, paramName, paramValues, null);
    }

    public static PFileEntry newFullEntryWithComments(String instance, String paramName, String paramValue,
                                                      String comments) {
        return new PFileEntry(false, null, instance, paramName, Collections.singletonList(paramValue), comments);
    }

    public static PFileEntry newFullEntryWithCommentsNValues(String instance, String paramName,
                                                             List<String> paramValues, String comments) {
        return new PFileEntry(false, null, instance, paramName, paramValues, comments);
    }

    public boolean isACommentLine() {
        return comment;
    }

    /**
     * @return the parameter name preceded by its instance prefix, if it has one (e.g. {@code *.processes})
     */
    public String getParamNameWithPrefix() {
        return instance != null ? instance + "." + paramName : paramName;
    }

    /**
     * @param name parameter name, with or without an instance prefix
     * @return true if this entry is that parameter, whatever the instance prefixes
     */
    public boolean is(String name) {
        return !comment && name != null && paramName.equalsIgnoreCase(stripPrefix(name));
    }

    /**
     * @param name       parameter name, with or without an instance prefix
     * @param withPrefix true to match a prefixed name only against the entries of that prefix
     * @return true if this entry is that parameter
     */
    public boolean is(String name, boolean withPrefix) {
        if (withPrefix && name != null && name.contains(".")) {
            return isWithPrefix(name);
        }
        return is(name);
    }

    /**
     * @param name parameter name with its instance prefix
     * @return true if this entry has that prefix and name
     */
    public boolean isWithPrefix(String name) {
        return !comment && name != null && getParamNameWithPrefix().equalsIgnoreCase(name);
    }

    /**
     * @param name part of a parameter name
     * @return true if the parameter name holds the given text
     */
    public boolean looksLike(String name) {
        return !comment && name != null
                && paramName.toLowerCase(Locale.ENGLISH).contains(stripPrefix(name).toLowerCase(Locale.ENGLISH));
    }

    public boolean isAnEvent() {
        return !comment && EVENT.equalsIgnoreCase(paramName);
    }

    /**
     * @return true for a hidden (underscore) parameter
     */
    public boolean isHidden() {
        return !comment && paramName.startsWith("_");
    }

    /**
     * @param text text to look for
     * @return true if one of the values holds the text
     */
    public boolean containsValue(String text) {
        return paramValues.stream().anyMatch(value -> value != null && value.contains(text));
    }

    public boolean hasMultipleValues() {
        return paramValues.size() > 1;
    }

    /**
     * @return the value of the parameter; the values separated by commas if it has several
     */
    public String getParamValue() {
        return String.join(",", paramValues);
    }

    public List<String> getParamValues() {
        return Collections.unmodifiableList(paramValues);
    }

    public Optional<String> getParamComment() {
        return Optional.ofNullable(paramComment);
    }

    public void setParamValue(String value) {
        paramValues.clear();
        paramValues.add(value);
    }

    public void setParamValue(List<String> values) {
        paramValues.clear();
        paramValues.addAll(values);
    }

    /**
     * Add the values of another line of the same parameter (a parameter given on several lines).
     *
     * @param other the other line
     */
    public void merge(PFileEntry other) {
        paramValues.addAll(other.paramValues);
    }

    public void markAsRemoved() {
        this.removed = true;
    }

    /**
     * @return the value as written in a parameter file: each value quoted if it holds special characters,
     *         several values separated by commas
     */
    public String getValueAsPFileFormat() {
        if (paramValues.size() == 1) {
            return quoteIfNeeded(paramValues.get(0));
        }
        List<String> formatted = new ArrayList<>();
        for (String value : paramValues) {
            formatted.add(quoteIfNeeded(value));
        }
        return String.join(", ", formatted);
    }

    private static String quoteIfNeeded(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        if (SPECIAL_CHARS.matcher(value).find()) {
            return value.contains("'") ? "\"" + value + "\"" : "'" + value + "'";
        }
        return value;
    }

    private static String stripPrefix(String name) {
        int dot = name.indexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PFileEntry)) {
            return false;
        }
        PFileEntry other = (PFileEntry) o;
        if (comment || other.comment) {
            return false;
        }
        return getParamNameWithPrefix().equalsIgnoreCase(other.getParamNameWithPrefix());
    }

    @Override
    public int hashCode() {
        return comment ? System.identityHashCode(this)
                : Objects.hash(getParamNameWithPrefix().toLowerCase(Locale.ENGLISH));
    }

    @Override
    public String toString() {
        if (removed) {
            return "";
        }
        if (comment) {
            return rawLine;
        }
        StringBuilder sb = new StringBuilder(getParamNameWithPrefix()).append('=').append(getValueAsPFileFormat());
        if (paramComment != null) {
            sb.append(" #").append(paramComment);
        }
        return sb.toString();
    }
}
