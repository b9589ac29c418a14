/*
 * Finds the Oracle GoldenGate release-update patch for a configuration in two ways: by searching
 * ARU to get download files, and by picking from patch zips already in the configured folder. It
 * then checks whether that patch appears in a home's patch list. The ARU path first collects ARU
 * release IDs whose names match the GoldenGate version and stops early if there are none.
 * Otherwise it searches those releases for the platform, drops unwanted descriptions, keeps the
 * greatest patch under SortOGG's ordering and records that patch's bug ID in AruMapManager.
 * Failures leave English and localized messages in messageEN and message and return an empty list.
 */
package oracle.patch.apply;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.commons.aru.metadata.AruRelease;
import oracle.commons.aru.rest.AruRestServices;
import oracle.commons.aru.rest.SearchBuilder;
import oracle.commons.aru.search.AruSearchXml;
import oracle.commons.aru.search.patch;
import oracle.commons.aru.search.patch_type;
import oracle.commons.aru.search.product;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.patchzip.Patchable;
import oracle.patch.patchzip.ZipInventory;
import oracle.patch.pojo.PatchApply;
import oracle.patch.updater.mapping.AruMapManager;
import oracle.patch.utils.errors.AutoPatchException;

public class ApplyOGG extends PatchLocator {

	// Example: Oracle GoldenGate 19.1.0.0.4 for Oracle on Oracle Linux (x86-64)
	static final Pattern OGG_RU_ABSTRACT_PATTERN = Pattern.compile("^Oracle GoldenGate ([\\d.]+) for Oracle.*$", Pattern.CASE_INSENSITIVE);
	
	public ApplyOGG(UpgLogger logger) {
		super(logger);
	}
	@Override
	public List<AruPatchDownload> getFilesToDownload(final PatchConfig con) throws CommonException, IOException {
		this.logger.info(this.lang.entxt("START"));

		final String oggVersion = this.getVersion(con);
		this.logger.info(this.lang.entxt("LOG_ONE_VALUE", oggVersion));
		final Pattern oggReleasePattern = Pattern.compile(String.format("^Oracle GoldenGate %s[\\d.]+( OGGRU)?$", oggVersion));
		final List<String> aruReleases = AruUtils.getAruReleaseIdsFromMetadata(oggReleasePattern, this.logger)
				.stream().map(AruRelease::getId)
				.peek(op -> this.logger.info(this.lang.entxt("LOG_ONE_VALUE", op)))
				.collect(Collectors.toList());
		// With no matching ARU release, no patch search is made; the messages are stored for the
		// caller instead.
		if (aruReleases.isEmpty()) {
			this.messageEN = this.lang.entxt("APPLY_OGG_NOT_FOUND_ARU");
			this.message = this.lang.txt("APPLY_OGG_NOT_FOUND_ARU");
			return Collections.emptyList();
		}

		final SearchBuilder builder = new SearchBuilder()
				.addPlatform(con.getAruPlatform().getId())
				.addProductFamily(product.OGG_PRODUCT_ID)
				.addReleaseList(aruReleases)
				.addPatchType(patch_type.ALL)
				.addDescription(String.format("Oracle GoldenGate %s%s%s for Oracle%s", "%25", oggVersion, "%25", "%25"))
				.addShowFixesBugs(false);
		final AruSearchXml searchXml = AruRestServices.search(builder).getSearchXml();
		// Sort out the latest OGG Patch
		final Stream<patch> stream = searchXml.getPatches().stream().peek(op -> this.logger.info(this.lang.entxt("LOG_ONE_VALUE", op.getDescription())))
				.filter(op -> this.filterPatchDescription(con, op));
		final SortOGG ogg = new SortOGG();
		// The max call reduces the stream to at most one patch, so getFilesForOnePatch receives
		// either a singleton list or an empty one.
		final List<patch> oggPatch = stream.max((final patch left, final patch right) -> ogg.comparePatch(left, right))
				.map(Collections::singletonList)
				.orElse(Collections.emptyList());

		final Optional<AruPatchDownload> download = this.getFilesForOnePatch(
				oggPatch,
				this.lang.entxt("APPLY_OGG_NOT_FOUND_ARU"), this.lang.txt("APPLY_OGG_NOT_FOUND_ARU"),
				this.lang.entxt("APPLY_OGG_TOO_MANY_FOUND_ARU"), this.lang.txt("APPLY_OGG_TOO_MANY_FOUND_ARU"));

		// Record the bug ID of the chosen patch in AruMapManager
		final AruMapManager mapManager = AruMapManager.getInstance();
		// A bug-ID mapping is recorded under OGGRU and the version only when a download was
		// actually resolved.
		download.ifPresent(op -> mapManager.addRecord(PatchApply.OGGRU, oggVersion, op.patch.getBugId()));

		return download.map(Collections::singletonList)
				.orElse(Collections.emptyList());
	}
	/**
	 * Skip Patch Description containing the string: "Complete Install". For readability, it returns "false" rather than "!contains()"
	 * If the description names an Oracle major version (e.g. "for Oracle 19c"), it must match the target major version.
	 */
	boolean filterPatchDescription(final PatchConfig con, final patch op) {
		final int majorVersion = Utilities.getMajorVersion(con.getTargetVersion());

		final String description = op.getDescription();
		if (description.contains("Complete Install")) return false;
		// The pattern needs digits followed by one word character. "for Oracle 19c" gives "19",
		// which must equal the target major version. "for Oracle on Oracle Linux" has no digit
		// there, so it does not match and the patch is kept.
		final java.util.regex.Pattern forOraclePattern = java.util.regex.Pattern.compile("for oracle (\\d+)\\w", Pattern.CASE_INSENSITIVE);
		final java.util.regex.Matcher forOracleMatcher = forOraclePattern.matcher(description);
		if (forOracleMatcher.find())
			return Integer.parseInt(forOracleMatcher.group(1)) == majorVersion;
		return true;
	}
	@Override
	public List<Patchable> getPatchesToUse(final PatchConfig con) throws IOException, AutoPatchException {
		this.logger.info(this.lang.entxt("START"));

		// All three conditions must hold: the description contains the version string, the
		// description fully matches OGG_RU_ABSTRACT_PATTERN, and the platform ID equals the
		// configured ARU platform.
		final Predicate<Patchable> predicate = patch -> {
			final boolean b1 = patch.getDescription().contains(this.getVersion(con));
			final boolean b2 = OGG_RU_ABSTRACT_PATTERN.matcher(patch.getDescription()).matches();
			final boolean b3 = patch.getPlatformId() == con.getAruPlatform().getId();

			return b1 && b2 && b3; 
		};

		final SortOGG ogg = new SortOGG();
		// Among the folder patches that pass the predicate, the one ranked highest by SortOGG's
		// comparePatchable is chosen.
		final Optional<Patchable> patchO = this.findMaxPatch(con, predicate, (Patchable first, Patchable second) -> ogg.comparePatchable(first, second));
		if (patchO.isPresent()) return Collections.singletonList(patchO.get());
		this.messageEN = this.lang.entxt("APPLY_OGG_NOT_FOUND_FOLDER", con.getFolder(), con.getPrefix().orElse(""));
		this.message = this.lang.txt("APPLY_OGG_NOT_FOUND_FOLDER", con.getFolder(), con.getPrefix().orElse(""));
		return Collections.emptyList();
	}
	@Override
	public int validatePatchInOH(final PatchConfig con, final List<String> patchList) {
		// The result is 1 only when a ZipInventory matching the RU pattern is found and
		// patchOutputContainsPatch reports it in patchList. It is 0 when either is missing.
		return this.<ZipInventory>getOnePatchable(con, ZipInventory.class, op -> OGG_RU_ABSTRACT_PATTERN.matcher(op.getDescription()).matches())
			.map(op -> this.patchOutputContainsPatch(patchList, op))
			.map(b -> b.booleanValue() ? 1 : 0)
			.orElse(0);
	}
	@Override
	public PatchApply getPatchApply() { return PatchApply.OGGRU; }
}
