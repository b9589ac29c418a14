/*
 * Finds the newest JDK bundle patch for the database release and checks whether it is already in
 * the Oracle home. For a download, it searches ARU by platform, database product, release and
 * description, and reduces the hits to one patch using SortJDK ordering. It then passes that patch
 * to the inherited getFilesForOnePatch with its not-found and too-many messages, and records any
 * result in the shared AruMapManager. For a local install, it picks the highest matching Patchable
 * in the folder. When nothing is found, it leaves its messages in the inherited messageEN/message
 * fields.
 */
package oracle.patch.apply;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import oracle.commons.aru.metadata.AruRelease;
import oracle.commons.aru.rest.AruRestServices;
import oracle.commons.aru.rest.SearchBuilder;
import oracle.commons.aru.search.AruSearchXml;
import oracle.commons.aru.search.patch;
import oracle.commons.aru.search.patch_type;
import oracle.commons.aru.search.product;
import oracle.commons.helpers.Utilities;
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

public class ApplyJDK extends PatchLocator {
  /**
   * Description prefix used both as ARU search text and as the substring filter on local zip and
   * inventory descriptions.
   */
  private static final String JDK_ABSTRACT = "JDK BUNDLE PATCH";

  public ApplyJDK(final UpgLogger logger) {
    super(logger);
  }

  @Override public List<AruPatchDownload> getFilesToDownload(final PatchConfig config)
    throws XML100, HTTP100, UPDATER109 {
    logger.info(lang.entxt("START"));
    // The ARU release comes from the base database release, while the search description uses only
    // the major number of the target version; for major version 19 the description is "JDK BUNDLE
    // PATCH 19".
    final AruRelease aruRelease = PatchUtilities.getBaseDBAruRelease(config);
    final int majorVersion = Utilities.getMajorVersion(config.getTargetVersion());
    final SearchBuilder builder = new SearchBuilder()
      .addPlatform(config.getAruPlatform().getId())
      .addProductFamily(product.DB_PRODUCT_ID)
      .addRelease(aruRelease.getId())
      .addPatchType(patch_type.PATCH)
      .addDescription(String.format("%s %s", JDK_ABSTRACT, majorVersion))
      .addShowFixesBugs(false);
    final AruSearchXml searchXml = AruRestServices.search(builder).getSearchXml();
    Stream<patch> stream = searchXml.getPatches().stream();
    final SortJDK jdk = new SortJDK();
    // Reducing the search hits to their maximum under SortJDK gives a list of zero or one entry,
    // so an empty search result becomes an empty list.
    List<patch> jdkPatch =
      stream.max((patch f, patch s) -> jdk.comparePatch(f, s))
        .map(Collections::singletonList)
        .orElse(Collections.emptyList());

    final Optional<AruPatchDownload> download =
      getFilesForOnePatch(
          jdkPatch,
          lang.entxt("APPLY_JDK_NOT_FOUND_ARU"),
          lang.txt("APPLY_JDK_NOT_FOUND_ARU"),
          lang.entxt("APPLY_JDK_TOO_MANY_FOUND_ARU"),
          lang.txt("APPLY_JDK_TOO_MANY_FOUND_ARU")
      );

    final AruMapManager mapManager = AruMapManager.getInstance();
    // A record is added only when a download was resolved, keyed by PatchApply.JDK, the version
    // from getVersion and the patch's bug id.
    download.ifPresent(
        aruDownload -> mapManager.addRecord(
            PatchApply.JDK, getVersion(config), aruDownload.patch.getBugId())
    );

    return download.map(Collections::singletonList).orElse(Collections.emptyList());
  }

  @Override public List<Patchable> getPatchesToUse(final PatchConfig config)
    throws IOException, AutoPatchException {
    logger.info(lang.entxt("START"));
    // The local match needs both the JDK prefix in the description and the exact ARU platform id
    // of the config; unlike the ARU search, no major version is checked.
    Predicate<Patchable> predicate = (Patchable patch) ->
        patch.getDescription().contains(JDK_ABSTRACT)
        && patch.getPlatformId() == config.getAruPlatform().getId();

    final SortJDK jdk = new SortJDK();
    final Optional<Patchable> maxPatch =
      findMaxPatch(config, predicate, (Patchable f, Patchable s) -> jdk.comparePatchable(f, s));

    if (maxPatch.isPresent()) {
      return Collections.singletonList(maxPatch.get());
    }
    // With no match, both the English and the localized message are stored for the caller; an
    // absent prefix is shown as an empty string.
    messageEN = lang.entxt("APPLY_JDK_NOT_FOUND_FOLDER", config.getFolder(), config.getPrefix().orElse(""));
    message = lang.txt("APPLY_JDK_NOT_FOUND_FOLDER", config.getFolder(), config.getPrefix().orElse(""));
    return Collections.emptyList();
  }

  /**
   * Yields 1 when the single JDK zip found in the folder is listed in patchList, and 0 when it is
   * not listed or when no single zip was found.
   */
  @Override public int validatePatchInOH(final PatchConfig config, final List<String> patchList) {
    return getOnePatchable(config, ZipInventory.class, zip ->
      zip.getDescription().contains(JDK_ABSTRACT)
    )
    .map(patch -> patchOutputContainsPatch(patchList, patch))
    .map(matched -> matched ? 1 : 0)
    .orElse(0);
  }

  @Override public PatchApply getPatchApply() {
    return PatchApply.JDK;
  }
}
