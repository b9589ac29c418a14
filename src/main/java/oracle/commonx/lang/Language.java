/*
 * Keeps one shared Language object, built from the JVM's user.language and user.country
 * properties, that resolves text through its BasicLanguage base. getInstanceWithDefaultResources
 * queues the default resource names from BootSettings and populates the dictionaries while the
 * English dictionary is still empty. reset and resetDictionaries undo this state so that later
 * calls start over. createErrorList turns native dictionary keys into a sorted listing of error
 * codes and causes, and replace swaps the configured utility's internal name for its official one.
 */
package oracle.commonx.lang;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.commons.boot.BootSettings;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.pojos.Error;
import oracle.upgrade.commons.lang.BasicLanguage;

/**
 * <p>
 * Internationalization service for the AutoUpgrade Utility.
 */
public class Language extends BasicLanguage implements Serializable {
	private static final long serialVersionUID = -5021293958011627957L;

	private Language(String lang, String country) {
		super(lang, country);
	}

	private static Language instance = null;

	/**
	 * Builds the shared instance lazily on the first call and returns that same object afterwards,
	 * until reset clears it; no resources are loaded here.
	 */
	public static Language getInstance() {
		if (instance != null) return instance;

		instance = new Language(System.getProperty("user.language"), System.getProperty("user.country"));

		return instance;
	}

	public static synchronized Language getInstanceWithDefaultResources() {
		Language lang = getInstance();

		// Returns early once the English dictionary has entries, so resources are queued and
		// populate runs only on a call that finds it empty, such as the first call or the first
		// after resetDictionaries.
		if (!lang.englishDictionary.isEmpty()) return lang;

		for (String resource : BootSettings.getOptions().getDefaultLangResources())
			lang.addResource(resource);

		return lang.populate();
	}

	@Override
	public Language addResource(String resource) {
		// Only records the resource name; nothing is read until populate runs.
		this.resourceFiles.add(resource);
		return this;
	}

	@Override
	public Language populate() {
		super.populate();
		return this;
	}

	/**
	 * Reset the instance.
	 */
	public static void reset() {
		instance = null;
	}

	/**
	 * Reset the dictionaries and resource file list, if any.
	 */
	public static void resetDictionaries() {
		// With no instance there is nothing to clear; unlike reset, an existing instance is kept
		// and only emptied.
		if (instance == null) return;

		instance.nativeDictionary.clear();
		instance.englishDictionary.clear();
		instance.resourceFiles.clear();
	}

	public List<String> createErrorList(String errorCode) {
		// When looking for ERROR1234.CAUSE
		Pattern staticPattern = Pattern.compile("^(ERROR\\d{4}).CAUSE");
		// When looking for exception names followed by .CAUSE
		Pattern dynamicPattern = Pattern.compile(CommonException.EXCEPTION_NAME_PATTERN.toString().replace("$", ".CAUSE$"));

		// Each key becomes an Error whose first field has the form CODE@TEXT; keys that match
		// neither pattern become an N/A placeholder, which the filter drops.
		List<Error> errorKeys = nativeDictionary.keySet().stream().distinct()
			// Swap nls_key with internal value
			.map(s -> {
				Matcher staticMatcher = staticPattern.matcher(s);
				if (staticMatcher.matches()) {
					// For key ERROR1234.CAUSE, group 1 is ERROR1234, so the entry is ERROR1234@
					// followed by the value of ERROR1234.ERROR, with the value of ERROR1234.CAUSE
					// as the cause.
					String key = staticMatcher.group(1);
					return new Error(key + "@" + nativeDictionary.get(key + ".ERROR"), nativeDictionary.get(key + ".CAUSE"), "N/A");
				}

				Matcher dynamicMatcher = dynamicPattern.matcher(s);
				if (dynamicMatcher.matches()) {
					// With groups A and 1234 the name is A-1234, the cause is read from key
					// A1234.CAUSE, and the listed code becomes ERROR1234.
					String errorName = dynamicMatcher.group(1) + "-" + dynamicMatcher.group(2);
					String propKey = errorName.replace("-", "") + ".CAUSE";
					String oldKey = String.format("ERROR%s", dynamicMatcher.group(2));
					return new Error(oldKey + "@" + errorName, nativeDictionary.get(propKey), "N/A");
				}

				return new Error("N/A", "N/A", "N/A");
			})
			// Filter out prop files keys not matching the pattern
			.filter(e -> {
				if (e.getError().equals("N/A")) return false;

				if (errorCode != null && !errorCode.isEmpty()) {
					// Compares the part after @ with the upper-cased code, which is the exception
					// name for dynamic keys and the .ERROR text for static ones; a null or empty
					// code keeps every entry.
					return e.getError().split("@")[1].equals(errorCode.toUpperCase());
				}

				return true;
			})
			// Sort by OLD_CODE@ERROR-CODE
			.sorted(Comparator.comparing(Error::getError))
			.collect(Collectors.toList());

		List<String> errorList = new ArrayList<>();

		for (Error e : errorKeys) {
			String[] errorSplit = e.getError().split("@");

			// Each entry yields three lines: for example ERROR1234.ERROR  = A-1234, then
			// ERROR1234.CAUSE  = its cause, then an empty separator line.
			String error = String.format("%s%s  = %s", errorSplit[0], ".ERROR", errorSplit[1]);
			String cause = String.format("%s%s  = %s", errorSplit[0], ".CAUSE", e.getCause());

			errorList.add(error);
			errorList.add(cause);
			errorList.add("");
		}

		return errorList;
	}

	/**
	 * [Utility] specific replacement of string data.
	 * 
	 * @param original Original content.
	 * 
	 * @return Updated content.
	 */
	@Override
	protected String replace(String original) {
		// With no utility configured the text passes through unchanged; otherwise every occurrence
		// of the internal name becomes the official name.
		return BootSettings.getOptions().getUtility()
			.map(utility -> original.replace(utility.getInternalName(), utility.getOfficialName()))
			.orElse(original);
	}

	public interface LangChoice {
		String choice(String key, Object... values);
	}
}
