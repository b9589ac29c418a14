/*
 * Orders ARU patches and Patchables by a version taken from their description: a subclass supplies
 * the regex and a function turning its match into a version string, and Utilities.cmpVersions
 * compares the two strings.
 */
package oracle.patch.apply;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.aru.search.patch;
import oracle.commons.helpers.Utilities;
import oracle.patch.patchzip.Patchable;

abstract class DescriptionSort {
	private final Pattern regex;
	private final Function<Matcher, String> versionMatcherFunction;

	public DescriptionSort(final Pattern regex, final Function<Matcher, String> versionMatcherFunction) {
		super();
		this.regex = regex;
		this.versionMatcherFunction = versionMatcherFunction;
	}

	public int comparePatch(final patch p1, final patch p2) {
		return Utilities.cmpVersions(getVersion(p1.getDescription()),
				getVersion(p2.getDescription()));
	}

	public int comparePatchable(final Patchable p1, final Patchable p2) {
		return Utilities.cmpVersions(getVersion(p1.getDescription()),
				getVersion(p2.getDescription()));
	}

	private String getVersion(final String description) {

		final Matcher matcher = regex.matcher(description);
		// find lets the pattern match anywhere in the description; with no match the description
		// is treated as version 0.0.0.0.0.
		if (matcher.find()) {
			return versionMatcherFunction.apply(matcher);
		} else {
			return "0.0.0.0.0";
		}

	}

}
