/*
 * Supplies the OPatch tool that the other patches need. For download, it searches ARU for one
 * fixed bug number on the platform and OPatch release. From the folder, it picks the highest valid
 * OPatch zip for the platform and source version, but returns it only when it is newer than the
 * default OPatch version. Validation compares the chosen zip's version with the one read from the
 * target home. Two static helpers return English/localized message pairs: one when the patches
 * require a newer OPatch, and one when patches are present but no OPatch zip is.
 */
package oracle.patch.apply;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.commons.aru.rest.AruRestServices;
import oracle.commons.aru.rest.SearchBuilder;
import oracle.commons.aru.search.AruSearchXml;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.COM103;
import oracle.commons.utils.errors.HTTP100;
import oracle.commons.utils.errors.XML100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.patch.config.PatchConfig;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.patchzip.OPatchZipInfo;
import oracle.patch.patchzip.Patchable;
import oracle.patch.patchzip.RuGoldImage;
import oracle.patch.patchzip.ZipInventory;
import oracle.patch.patchzip.ZipUtils;
import oracle.patch.pojo.PatchApply;
import oracle.patch.pojo.PatchMethod;

public class ApplyOPatch extends PatchLocator {
	// Default OPatch version per database major version, used for out-of-place patching
	private static final Map<Integer, String> baseOPatchVersions;
	static {
		baseOPatchVersions = new HashMap<>();
		baseOPatchVersions.put(19, "12.2.0.1.17");
		baseOPatchVersions.put(21, "12.2.0.1.26");
	}
	public ApplyOPatch(final UpgLogger logger) {
		super(logger);
	}
	@Override
	public List<AruPatchDownload> getFilesToDownload(final PatchConfig con) throws XML100, HTTP100 {
		this.logger.info(this.lang.entxt("START"));

		final SearchBuilder builder = new SearchBuilder()
				.addBug(6880880L)
				.addPlatform(con.getAruPlatform().getId())
				.addRelease(PatchUtilities.getOPatchAruRelease(con).getId())
				.addShowFixesBugs(false);
		final AruSearchXml searchXml = AruRestServices.search(builder).getSearchXml();
		return this.getFilesForOnePatch(searchXml.getPatches(),
				this.lang.entxt("APPLY_OPATCH_NOT_FOUND_ARU"), this.lang.txt("APPLY_OPATCH_NOT_FOUND_ARU"),
				this.lang.entxt("APPLY_OPATCH_TOO_MANY_FOUND_ARU"), this.lang.txt("APPLY_OPATCH_TOO_MANY_FOUND_ARU"))
			.map(Collections::singletonList)
			.orElse(Collections.emptyList());
	}
	@Override
	public List<Patchable> getPatchesToUse(final PatchConfig con) throws IOException {
		this.logger.info(this.lang.entxt("START"));

		final Path folder = con.getFolder();
		final List<OPatchZipInfo> oPatchFiles = ZipUtils.getOPatchFiles(folder);
		final Optional<OPatchZipInfo> mostRecentOPatch = oPatchFiles.stream()
				.filter(OPatchZipInfo::isValid)
				.filter(op -> op.getPlatformId() == con.getAruPlatform().getId())
				.filter(op -> Utilities.cmpVersions(op.getDbMajorVersion(), con.getSourceVersion(), 0) == 0)
				.max(new OrderByVersion<>());
		if (!mostRecentOPatch.isPresent()) {
			this.messageEN = this.lang.entxt("APPLY_OPATCH_NOT_FOUND_FOLDER", folder, con.getPrefix().orElse(""));
			this.message = this.lang.txt("APPLY_OPATCH_NOT_FOUND_FOLDER", folder, con.getPrefix().orElse(""));
			return Collections.emptyList();
		}
		final OPatchZipInfo oPatchzipInfo = mostRecentOPatch.get();

		// The zip is used only if it compares strictly above the default. For example,
		// out-of-place on 19 has default 12.2.0.1.17: a zip of 12.2.0.1.17 is excluded, while
		// 12.2.0.1.20 is kept.
		final boolean include = getDefaultOPatchVersion(con)
			.map(version -> Utilities.cmpVersions(oPatchzipInfo.getVersion(), version) > 0) // default OPatch Version exists
			.orElse(true); // default OPatch Version missing, always use the downloaded file
		return (include ? Collections.singletonList(oPatchzipInfo) : Collections.emptyList());
	}
	@Override
	public int validatePatchInOH(final PatchConfig con, final List<String> patchList) {
		// The expected version comes from the OPatch zip selected for this configuration. If there
		// is none, the result is 0 without reading the home.
		final Optional<String> versionO = this.getOnePatchable(con, OPatchZipInfo.class)
			.map(OPatchZipInfo::getVersion);
		if (!versionO.isPresent()) return 0;
		final String expectedVersion = versionO.get();
		final String actualVersion;
		try {
			// A failure to read the home's OPatch version is rethrown as ConfigurationError, with
			// a localized message naming the target home.
			actualVersion = OPatchZipInfo.newInstanceFromOH(Paths.get(con.getTargetHome())).getVersion();
		} catch (final COM103 e) {
			throw new ConfigurationError(this.lang.txt("APPLY_OPATCH_READ_VERSION_FILE_FAIL", con.getTargetHome()), e);
		}
		this.logger.info(this.lang.entxt("LOG_TWO_VALUES", expectedVersion, actualVersion));
		// The comparison is an exact string match of the two version texts.
		return expectedVersion.equals(actualVersion) ? 1 : 0;
	}
	public static Optional<String[]> evaluateOPatchVersion(
		final PatchConfig con, final List<Patchable> patches, final UpgLogger logger
	) {
		final Language lang = Language.getInstance();
		logger.info(lang.entxt("START"));

		// The requirement is the highest minimum OPatch version across the zip inventories. With
		// no inventories it is null, and no message is produced.
		final String requiredVersion = PatchUtilities.getZipInventoriesFromPatchables(patches).stream()
				.map(ZipInventory::getMinOPatchVersion).max(Utilities::cmpVersions).orElse(null);
		// No minimum OPatch version is required by the patches
		if (requiredVersion == null) return Optional.empty();

		// case 1: the latest OPATCH is in use to be patched
		// case 2: the existing OPATCH is in use to be patched
		final Optional<OPatchZipInfo> mostRecentOPatch = PatchUtilities.getOPatchInfoFromPatchables(patches);
		// An included OPatch zip takes precedence over the default version. "N/A" marks an unknown
		// usable version, which always fails the check below.
		final String usableVersion = mostRecentOPatch.isPresent() ?
			mostRecentOPatch.get().getVersion() :
			getDefaultOPatchVersion(con).orElse("N/A");
		// For example, a required 12.2.0.1.19 with a usable 12.2.0.1.17 gives false, so the
		// messages are built.
		final boolean status = !usableVersion.equals("N/A") && Utilities.cmpVersions(usableVersion, requiredVersion) >= 0;
		if (!status) {
			// Index 0 holds the English text and index 1 the localized text. Out-of-place patching
			// uses its own message key.
			final String[] msgs = new String[2];
			if (con.getPatchMethod() == PatchMethod.OUTOFPLACE) {
				msgs[0] = lang.entxt("APPLY_OPATCH_MIN_OPATCH_OUTOFPLACE", requiredVersion);
				msgs[1] = lang.txt("APPLY_OPATCH_MIN_OPATCH_OUTOFPLACE", requiredVersion);
			} else {
				msgs[0] = lang.entxt("APPLY_OPATCH_MIN_OPATCH", requiredVersion);
				msgs[1] = lang.txt("APPLY_OPATCH_MIN_OPATCH", requiredVersion);
			}
			return Optional.of(msgs);
		}
		return Optional.empty();
	}
	/**
	 * Returns the messages to show when there are patches to install but no OPatch is included.
	 */
	public static Optional<String[]> requireOPatch(final PatchConfig con) {
		// If no patches are configured, the list is empty, nothing needs installing, and the
		// result is empty.
		final List<Patchable> patches = PatchUtilities.getPatches(con)
			.orElse(Collections.emptyList());
		final boolean oPatchIncluded = PatchUtilities.getOPatchInfoFromPatchables(patches).isPresent();
		// RuGoldImage and OPatchZipInfo entries do not count as patches to install.
		final boolean hasPatchToInstall = patches.stream()
			.filter(p -> !(p instanceof RuGoldImage))
			.anyMatch(p -> !(p instanceof OPatchZipInfo));
		if (hasPatchToInstall && !oPatchIncluded) {
			final Language lang = Language.getInstance();
			final String prefix = con.getPrefix().orElse("N/A");
			return Optional.of(new String[] {
				lang.entxt("APPLY_OPATCH_REQUIRED", prefix),
				lang.txt("APPLY_OPATCH_REQUIRED", prefix)
			});
		}
		return Optional.empty();
	}
	/**
	 * For out-of-place patching, the base OPatch version of the source major version; otherwise the configured OPatch version.
	 */
	static Optional<String> getDefaultOPatchVersion(final PatchConfig con) {
		// The major version of the source, for example 19, selects "12.2.0.1.17" for out-of-place
		// patching. Other methods use the configured OPatch version, which may be empty.
		final int majorVersion = Utilities.getMajorVersion(con.getSourceVersion());
		return con.getPatchMethod() == PatchMethod.OUTOFPLACE ?
			Optional.ofNullable(baseOPatchVersions.get(majorVersion)) :
			con.getOPatchVersion();
	}
	@Override
	public PatchApply getPatchApply() { return PatchApply.OPATCH; }
}
