/*
 * Locates the OJVM release update for a configuration. It searches ARU within the base database
 * release and also looks among patch zips in the configured folder, then checks whether that patch
 * is in a home's patch list. The version comes from the overridden getVersion: the configured OJVM
 * version, falling back to the expected target version. getFilesForOnePatch decides which ARU
 * result to use, and a chosen download has its bug ID recorded in AruMapManager under OJVM. The
 * folder search and home validation use different description tests from the ARU search.
 */
package oracle.patch.apply;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import oracle.commons.aru.rest.AruRestServices;
import oracle.commons.aru.rest.SearchBuilder;
import oracle.commons.aru.search.AruSearchXml;
import oracle.commons.aru.search.patch_type;
import oracle.commons.aru.search.product;
import oracle.commons.utils.errors.HTTP100;
import oracle.commons.utils.errors.XML100;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.patchzip.Patchable;
import oracle.patch.patchzip.ZipInventory;
import oracle.patch.pojo.PatchApply;
import oracle.patch.updater.mapping.AruMapManager;
import oracle.patch.utils.errors.AutoPatchException;
import oracle.patch.utils.errors.UPDATER109;

public class ApplyOJVM extends PatchLocator {
	public ApplyOJVM(final UpgLogger logger) {
		super(logger);
	}
	@Override
	public List<AruPatchDownload> getFilesToDownload(final PatchConfig con) throws XML100, HTTP100, UPDATER109 {
		this.logger.info(this.lang.entxt("START"));

		final String ojvmVersion = this.getVersion(con);
		this.logger.info(this.lang.entxt("LOG_ONE_VALUE", ojvmVersion));

		final SearchBuilder builder = new SearchBuilder()
				.addPlatform(con.getAruPlatform().getId())
				.addProductFamily(product.DB_PRODUCT_ID)
				.addRelease(PatchUtilities.getBaseDBAruRelease(con).getId())
				.addPatchType(patch_type.PATCH)
				.addDescription(String.format("OJVM RELEASE UPDATE %s", ojvmVersion))
				.addShowFixesBugs(false);
		final AruSearchXml searchXml = AruRestServices.search(builder).getSearchXml();
		// The full result list is passed on, so getFilesForOnePatch receives the none and too-many
		// messages to handle zero or several matches.
		final Optional<AruPatchDownload> download = this.getFilesForOnePatch(
				searchXml.getPatches(),
				this.lang.entxt("APPLY_OJVM_NOT_FOUND_ARU"), this.lang.txt("APPLY_OJVM_NOT_FOUND_ARU"),
				this.lang.entxt("APPLY_OJVM_TOO_MANY_FOUND_ARU"), this.lang.txt("APPLY_OJVM_TOO_MANY_FOUND_ARU"));

		final AruMapManager mapManager = AruMapManager.getInstance();
		// A bug-ID mapping is recorded only when a download was resolved, keyed by OJVM and the
		// version used in the search.
		download.ifPresent(op -> mapManager.addRecord(PatchApply.OJVM, ojvmVersion, op.patch.getBugId()));
		return download.map(Collections::singletonList)
				.orElse(Collections.emptyList());
	}
	@Override
	public List<Patchable> getPatchesToUse(final PatchConfig con) throws IOException, AutoPatchException {
		this.logger.info(this.lang.entxt("START"));

		// findSpecificPatch is given the filter from getFilter. If nothing is found, the folder
		// and prefix are put into both failure messages.
		final Optional<Patchable> patch = this.findSpecificPatch(con, this.getFilter(con));
		if (patch.isPresent()) return Collections.singletonList(patch.get());
		this.messageEN = this.lang.entxt("APPLY_OJVM_NOT_FOUND_FOLDER", con.getFolder(), con.getPrefix().orElse(""));
		this.message = this.lang.txt("APPLY_OJVM_NOT_FOUND_FOLDER", con.getFolder(), con.getPrefix().orElse(""));
		return Collections.emptyList();
	}
	@Override
	public int validatePatchInOH(final PatchConfig con, final List<String> patchList) {
		// A ZipInventory counts as the OJVM patch here when its description contains "OJVM RELEASE
		// UPDATE", with no version or platform check.
		return this.<ZipInventory>getOnePatchable(con, ZipInventory.class, p -> p.getDescription().contains("OJVM RELEASE UPDATE"))
			.map(op -> this.patchOutputContainsPatch(patchList, op))
			.map(b -> b.booleanValue() ? 1 : 0)
			.orElse(0);
	}
	@Override
	public PatchApply getPatchApply() { return PatchApply.OJVM; }
	private Predicate<Patchable> getFilter(final PatchConfig con) {
		final String ojvmVersion = this.getVersion(con);
		this.logger.info(this.lang.entxt("LOG_ONE_VALUE", ojvmVersion));
		final Pattern ojvmDescriptionPattern = Pattern.compile(String.format("^OJVM RELEASE UPDATE: %s.*$", ojvmVersion));
		return zi -> {
			final boolean b1 = ojvmDescriptionPattern.matcher(zi.getDescription()).matches();
			// The platform must also match, so a same-version zip built for another platform is
			// rejected.
			final boolean b2 = zi.getPlatformId() == con.getAruPlatform().getId();
			return b1 && b2;
		};
	}
	@Override
	String getVersion(final PatchConfig con) { return con.getOJVMVersion().orElse(this.getExpectedTargetVersion(con)); }
}
