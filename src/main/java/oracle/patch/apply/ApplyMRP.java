/*
 * Locates the database MRP patch for the target version, either in ARU or among zips in the patch
 * folder. The ARU path resolves the release id for the target RU, searches "DATABASE MRP
 * <version>", drops gold-image entries and passes the rest to getFilesForOnePatch. If nothing is
 * returned, checkIfMrpCreated may remove MRP from the config's apply list. Otherwise the bug id is
 * recorded in AruMapManager. The local path keeps Linux x86-64 MrpInventory zips whose version
 * matches and takes the highest one.
 */
package oracle.patch.apply;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import oracle.commons.aru.rest.AruRestServices;
import oracle.commons.aru.rest.SearchBuilder;
import oracle.commons.aru.search.AruSearchXml;
import oracle.commons.aru.search.patch;
import oracle.commons.aru.search.patch_type;
import oracle.commons.aru.search.product;
import oracle.commons.config.Settings;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.HTTP100;
import oracle.commons.utils.errors.XML100;
import oracle.commonx.io.StdUtil;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.platform.AruPlatformDetails;
import oracle.patch.patchzip.MrpInventory;
import oracle.patch.patchzip.Patchable;
import oracle.patch.patchzip.ZipUtils;
import oracle.patch.pojo.PatchApply;
import oracle.patch.updater.mapping.AruMapManager;
import oracle.patch.utils.errors.AutoPatchException;
import oracle.patch.utils.errors.UPDATER109;

public class ApplyMRP extends PatchLocator {
  public ApplyMRP(final UpgLogger logger) {
    super(logger);
  }

  @Override public List<AruPatchDownload> getFilesToDownload(final PatchConfig config)
    throws XML100, HTTP100, UPDATER109 {
    logger.info(lang.entxt("START"));
    // If no ARU release id can be resolved, the literal "0" is sent as the release in the search.
    final String aruRelease =
        AruUtils.getAruReleaseIdForTargetRU(config, getExpectedTargetVersion(config), logger)
          .orElse("0");
    final String mrpVersion = getVersion(config);
    logger.info(lang.entxt("LOG_ONE_VALUE", mrpVersion));
    final SearchBuilder builder =
      new SearchBuilder()
        .addProductFamily(product.DB_PRODUCT_ID)
        .addRelease(aruRelease)
        .addPatchType(patch_type.PATCH)
        .addDescription(String.format("%s %s", "DATABASE MRP", mrpVersion));
    // The match is case-insensitive, so a description containing "Gold" or "GOLD" is dropped too.
    final Predicate<patch> nonGoldImageFilter = aruPatch ->
        !aruPatch.getDescription().toLowerCase().contains("gold")
        ;
    final AruSearchXml searchXml = AruRestServices.search(builder).getSearchXml();

    final List<patch> patches =
      searchXml.getPatches().stream()
        .filter(nonGoldImageFilter)
        .collect(Collectors.toList());
    // The lowercased mode word goes into the not-found message, so it reads as download or
    // installation depending on the deployment mode.
    final String modeMessage =
        Settings.getInstance().getDepMode().isDownload() ?
            lang.txt("DOWNLOAD") : lang.txt("INSTALLATION");
    final Optional<AruPatchDownload> download =
      getFilesForOnePatch(
          patches,
          lang.entxt("APPLY_MRP_NOT_FOUND_ARU",
            modeMessage.toLowerCase(), mrpVersion, config.getPrefix().orElse("")
          ),
          lang.txt("APPLY_MRP_NOT_FOUND_ARU",
            modeMessage.toLowerCase(), mrpVersion, config.getPrefix().orElse("")
          ),
          lang.entxt("APPLY_MRP_TOO_MANY_FOUND_ARU"),
          lang.txt("APPLY_MRP_TOO_MANY_FOUND_ARU")
      );

    final List<AruPatchDownload> files = download.map(Collections::singletonList).orElse(Collections.emptyList());

    // Files is non-empty only when download is present, which makes the download.get() in the else
    // branch safe.
    if (files.isEmpty()) {
      checkIfMrpCreated(config);
    } else {
      final AruMapManager mapManager = AruMapManager.getInstance();
      mapManager.addRecord(PatchApply.MRP, mrpVersion, download.get().patch.getBugId());
    }

    return files;
  }

  @Override public List<Patchable> getPatchesToUse(final PatchConfig config) throws
    AutoPatchException, IOException {
    logger.info(lang.entxt("START"));

    Path folder = config.getFolder();
    // The platform is fixed to Linux x86-64 here, not taken from the config, so zips for any other
    // platform are never considered.
    List<Patchable> zipInventories = ZipUtils.getZipInventories(folder).stream()
        .filter(patch ->
            patch.getPlatformId() == AruPlatformDetails.LINUX_X64.getAruPlatform().getId())
        .collect(Collectors.toList());


    String mrpVersion = getVersion(config);
    // A zip matches when Utilities.cmpVersions returns 0 for its version against the MRP version,
    // with 1 passed as the third argument.
    Predicate<MrpInventory> versionPredicate = mrpZip ->
        Utilities.cmpVersions(mrpZip.getVersion(), mrpVersion, 1) == 0;

    Optional<MrpInventory> mrp = zipInventories.stream()
        .filter(MrpInventory.class::isInstance)
        .map(MrpInventory.class::cast)
        .filter(versionPredicate)
        .max(new OrderByVersion<>());
    if (mrp.isPresent()) {
      return Collections.singletonList(mrp.get());
    }
    messageEN = lang.entxt("APPLY_MRP_NOT_FOUND_FOLDER", folder, mrpVersion, config.getPrefix().orElse(""));
    message = lang.txt("APPLY_MRP_NOT_FOUND_FOLDER", folder, mrpVersion, config.getPrefix().orElse(""));
    return Collections.emptyList();
  }

  @Override public int validatePatchInOH(final PatchConfig config, final List<String> patchList) {
    // The check uses the list of patch ids bundled in the MRP rather than the MRP's own id; the
    // result is 1 when patchOutputContainsPatches reports a match and 0 otherwise, including when
    // no single MRP zip is found.
    return getOnePatchable(config, MrpInventory.class)
        .map(patch -> patchOutputContainsPatches(patchList, patch.getPatchIdsInMrp()))
        .map(matched -> matched ? 1 : 0)
        .orElse(0);
  }

  @Override public PatchApply getPatchApply() {
    return PatchApply.MRP;
  }

  /**
   * Acts only when one of the stored messages contains "not created". In that case it prints and
   * logs the localized message, removes MRP from the apply list and clears both messages, so the
   * empty result is not reported as an error later.
   */
  private void checkIfMrpCreated(PatchConfig config) {
    if (messageEN.contains("not created") || message.contains("not created")) {
      StdUtil.println(Constants.NEW_LINE + message);
      logger.infoBoth(message);
      config.removeFromPatchApplyList(PatchApply.MRP);
      messageEN = null;
      message = null;
    }
  }
}
