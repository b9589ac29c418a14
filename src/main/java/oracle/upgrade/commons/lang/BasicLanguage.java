package oracle.upgrade.commons.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import oracle.commons.boot.BootSettings;

/**
 * <p>
 * Message dictionaries of the utilities. Each resource is the base name of a message bundle in the jar (for
 * example {@code /resources/commons/lang/text}); its English text is read from {@code <base>_en.properties}
 * (or {@code <base>.properties}) and its text in the user's language from {@code <base>_<language>.properties}
 * and {@code <base>_<language>_<country>.properties}. Resources added later override the keys of the earlier ones
 * (customer bundles come after the product bundles).
 * </p>
 * <p>
 * {@link #entxt(String, Object...)} gives the English text of a key (for the logs),
 * {@link #txt(String, Object...)} the text in the user's language (for the console and the reports), falling back
 * to English. Places {@code {0}}, {@code {1}}... in the text take the arguments in their string form.
 * </p>
 */
public class BasicLanguage implements Serializable {
    private static final long serialVersionUID = 6601328171421843532L;

    private static final String EXTENSION = ".properties";

    /** Texts in the user's language, English where no translation exists. */
    protected final Map<String, String> nativeDictionary = new ConcurrentHashMap<>();

    /** English texts. */
    protected final Map<String, String> englishDictionary = new ConcurrentHashMap<>();

    /** Base names of the message bundles, in load order. */
    protected final List<String> resourceFiles = new ArrayList<>();

    private final Locale locale;

    /** Set once the dictionaries were loaded from the resource list in force. */
    private volatile boolean populated = false;

    protected BasicLanguage(String lang, String country) {
        this.locale = new Locale(lang == null ? "" : lang, country == null ? "" : country);
    }

    /**
     * Add the base name of a message bundle to load on the next {@link #populate()}.
     *
     * @param resource base name of the bundle
     * @return this instance
     */
    public BasicLanguage addResource(String resource) {
        this.resourceFiles.add(resource);
        return this;
    }

    /**
     * Load the dictionaries from the resources added.
     *
     * @return this instance
     */
    public synchronized BasicLanguage populate() {
        Map<String, String> english = new java.util.HashMap<>();
        Map<String, String> localized = new java.util.HashMap<>();
        String language = locale.getLanguage();
        String country = locale.getCountry();

        for (String resource : new ArrayList<>(resourceFiles)) {
            Properties en = load(resource + "_en" + EXTENSION);
            if (en == null) {
                en = load(resource + EXTENSION);
            }
            putAll(english, en);
            if (!language.isEmpty() && !language.equals(Locale.ENGLISH.getLanguage())) {
                putAll(localized, load(resource + "_" + language + EXTENSION));
                if (!country.isEmpty()) {
                    putAll(localized, load(resource + "_" + language + "_" + country + EXTENSION));
                }
            }
        }

        Map<String, String> merged = new java.util.HashMap<>(english);
        merged.putAll(localized);
        englishDictionary.putAll(english);
        englishDictionary.keySet().retainAll(english.keySet());
        nativeDictionary.putAll(merged);
        nativeDictionary.keySet().retainAll(merged.keySet());
        populated = !resourceFiles.isEmpty();
        return this;
    }

    /**
     * Text of the key in the user's language.
     *
     * @param key    message key
     * @param values values for the places of the text
     * @return the text with its places filled, or the key if no bundle holds it
     */
    public String txt(String key, Object... values) {
        return format(lookup(nativeDictionary, key), values);
    }

    /**
     * English text of the key.
     *
     * @param key    message key
     * @param values values for the places of the text
     * @return the text with its places filled, or the key if no bundle holds it
     */
    public String entxt(String key, Object... values) {
        return format(lookup(englishDictionary, key), values);
    }

    /**
     * Change made to every text before it is handed out.
     *
     * @param original text
     * @return updated text
     */
    protected String replace(String original) {
        return original;
    }

    private String lookup(Map<String, String> dictionary, String key) {
        if (key == null) {
            return "null";
        }
        ensurePopulated();
        String text = dictionary.get(key);
        return (text == null) ? key : replace(text);
    }

    /**
     * The dictionaries are loaded on first use, from the resources added or else from the default resources of
     * the running utility.
     */
    private void ensurePopulated() {
        if (isLoaded()) {
            return;
        }
        synchronized (this) {
            if (isLoaded()) {
                return;
            }
            if (resourceFiles.isEmpty()) {
                for (String resource : BootSettings.getOptions().getDefaultLangResources()) {
                    addResource(resource);
                }
            }
            populate();
        }
    }

    private boolean isLoaded() {
        // the dictionaries and the resource list are cleared together when the utility restarts
        return !englishDictionary.isEmpty() || (populated && !resourceFiles.isEmpty());
    }

    private static String format(String text, Object... values) {
        if (values == null || values.length == 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length() + 16 * values.length);
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '{') {
                int end = text.indexOf('}', i);
                if (end > i + 1) {
                    String index = text.substring(i + 1, end);
                    if (index.chars().allMatch(Character::isDigit)) {
                        int n = Integer.parseInt(index);
                        if (n < values.length) {
                            sb.append(values[n]);
                            i = end + 1;
                            continue;
                        }
                    }
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    private static void putAll(Map<String, String> target, Properties source) {
        if (source != null) {
            source.stringPropertyNames().forEach(key -> target.put(key, source.getProperty(key)));
        }
    }

    private static Properties load(String path) {
        String name = path.startsWith("/") ? path : "/" + path;
        try (InputStream in = BasicLanguage.class.getResourceAsStream(name)) {
            if (in == null) {
                return null;
            }
            Properties properties = new Properties();
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
            return properties;
        } catch (IOException e) {
            return null;
        }
    }
}
