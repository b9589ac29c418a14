package oracle.patch.patchzip;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.commons.context.Constants;

/**
 * A Monthly Recommended Patches bundle: a merge patch whose description reads
 * "DATABASE MRP &lt;version&gt;", holding each of its patches in a subfolder.
 */
public class MrpInventory extends MergePatchInventory implements PatchWithVersion {

    private static final Pattern MRP_DESCRIPTION_PATTERN = Pattern.compile(
            String.format("^%s[ :]+([\\d.]+).*$", Constants.MRP_TEXT_ABSTRACT), Pattern.CASE_INSENSITIVE);

    private final String mrpVersion;

    MrpInventory(final Path localZipPath, final int patchId, final String description,
                 final List<Patchable> inventoryList, final String mrpVersion) {
        super(localZipPath, patchId, description, inventoryList);
        this.mrpVersion = mrpVersion;
    }

    /**
     * @param description the description of a bundle
     * @return the MRP version, if the description is the one of an MRP
     */
    static Optional<String> getMrpVersion(final String description) {
        final Matcher matcher = MRP_DESCRIPTION_PATTERN.matcher(description.trim().toUpperCase(Locale.US));
        return matcher.matches() ? Optional.of(matcher.group(1)) : Optional.empty();
    }

    @Override
    public String getVersion() {
        return this.mrpVersion;
    }

    /**
     * @return the patch numbers of the patches of the MRP
     */
    public List<Integer> getPatchIdsInMrp() {
        return getInventoryList().stream()
                .map(Patchable::getPatchId)
                .collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return "MrpInventory{" +
                "mrpVersion='" + mrpVersion + '\'' + "} " +
                super.toString();
    }
}
