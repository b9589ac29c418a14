package oracle.patch.apply;

import java.util.regex.Pattern;

/**
 * Sorts patches to download by version
 *
 */
class SortJDK extends DescriptionSort {

    private static final Pattern REGEX = Pattern.compile("JDK.* ([\\d.]+)", Pattern.CASE_INSENSITIVE);

    public SortJDK() {
        super(REGEX, m -> m.group(1));
    }


}
