/*
 * Obtains the OCW release update for the target version. From ARU, it searches "GI RELEASE UPDATE
 * <version>", keeps patches for the config's platform that have a PSU bundle, resolves one through
 * getFilesForOnePatch and records it in AruMapManager. Locally, it first looks for a standalone
 * OCW zip whose description matches the regex from getFilter. If none exists, it looks inside
 * merge-patch (GI) inventories for an OCW entry. That GI zip is then extracted, the OCW subfolder
 * is zipped on its own in the patch folder, and the new zip is read back as a ZipInventory.
 * getVersion falls back to the expected target version when no OCW version is configured.
 */
package oracle.patch.apply;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import oracle.commons.aru.rest.AruRestServices;
import oracle.commons.aru.rest.SearchBuilder;
import oracle.commons.aru.search.AruSearchXml;
import oracle.commons.aru.search.patch;
import oracle.commons.aru.search.patch_type;
import oracle.commons.aru.search.platform;
import oracle.commons.aru.search.product;
import oracle.commons.config.Settings;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.HTTP100;
import oracle.commons.utils.errors.XML100;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.logger.UpgLoggerBuilder;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.platform.AruPlatformDetails;
import oracle.patch.patchzip.MergePatchInventory;
import oracle.patch.patchzip.Patchable;
import oracle.patch.patchzip.ZipInventory;
import oracle.patch.patchzip.ZipUtils;
import oracle.patch.pojo.PatchApply;
import oracle.patch.updater.mapping.AruMapManager;
import oracle.patch.utils.errors.AutoPatchException;
import oracle.patch.utils.errors.UPDATER109;

public class ApplyOCW extends PatchLocator {
  public ApplyOCW(final UpgLogger logger) {
    super(logger);
  }

  @Override public List<AruPatchDownload> getFilesToDownload(final PatchConfig config)
    throws XML100, HTTP100, UPDATER109 {
    logger.info(lang.entxt("START"));
    // An unresolved release id becomes "0" in the search.
    String aruRelease =
      AruUtils.getAruReleaseIdForTargetRU(config, getExpectedTargetVersion(config), logger)
        .orElse("0");
    final String ocwVersion = getVersion(config);
    logger.info(lang.entxt("LOG_ONE_VALUE", ocwVersion));
    final SearchBuilder builder =
      new SearchBuilder()
        .addProductFamily(product.DB_PRODUCT_ID)
        .addRelease(aruRelease)
        .addPatchType(patch_type.PATCH)
        .addDescription(String.format("%s %s", "GI RELEASE UPDATE", ocwVersion));

    final AruSearchXml searchXml = AruRestServices.search(builder).getSearchXml();

    // Keeps only ARU patches whose platform id equals the platform id of the config.
    final Predicate<patch> genericPlatformFilter = aruPatch -> {
      platform patchPlatform = aruPatch.getPlatform();
      long platformId = patchPlatform.getId();
      return platformId == config.getAruPlatform().getId();
    };

    // Only patches that carry a PSU bundle value are kept; patches where it is null are dropped.
    final Predicate<patch> nonGoldImageFilter = aruPatch ->
        aruPatch.getPsu_bundle() != null;

    final List<patch> patches =
      searchXml.getPatches().stream()
        .filter(genericPlatformFilter)
        .filter(nonGoldImageFilter)
        .collect(Collectors.toList());

    final Optional<AruPatchDownload> download =
      getFilesForOnePatch(
          patches,
          lang.entxt("APPLY_OCW_NOT_FOUND_ARU", ocwVersion, config.getPrefix().orElse("")),
          lang.txt("APPLY_OCW_NOT_FOUND_ARU", ocwVersion, config.getPrefix().orElse("")),
          lang.entxt("APPLY_OCW_TOO_MANY_FOUND_ARU"),
          lang.txt("APPLY_OCW_TOO_MANY_FOUND_ARU")
      );
    final AruMapManager mapManager = AruMapManager.getInstance();
    download.ifPresent(aruDownload ->
                           mapManager.addRecord(PatchApply.OCW, ocwVersion, aruDownload.patch.getBugId()));
    return download.map(Collections::singletonList).orElse(Collections.emptyList());
  }

  @Override public List<Patchable> getPatchesToUse(final PatchConfig config)
    throws AutoPatchException, IOException {
    logger.info(lang.entxt("START"));
    // A standalone OCW zip already in the folder wins, and no repackaging happens.
    final Optional<Patchable> ocwPatch = findSpecificPatch(config, getFilter(config));
    if (ocwPatch.isPresent()) {
      logger.info(lang.entxt("APPLY_OCW_PREEXISTING"));
      return Collections.singletonList(ocwPatch.get());
    }

    Path folder = config.getFolder();
    // Only zips built for the config's platform are searched for a GI merge patch.
    List<Patchable> zipInventories =
      ZipUtils.getZipInventories(folder).stream()
        .filter(
          patch ->
            patch.getPlatformId() == config.getAruPlatform().getId())
        .collect(Collectors.toList());

    final String ocwVersion = getVersion(config);
    // Each merge inventory's inner patch list is tested with the OCW regex, and the first
    // inventory that holds a match is used, in the order getZipInventories returns them.
    final Optional<Patchable> patch =
        zipInventories.stream()
            .filter(MergePatchInventory.class::isInstance)
            .map(MergePatchInventory.class::cast)
            .map(patches -> findSpecificPatch(patches.getInventoryList(), getFilter(config)))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .findFirst();

    if (!patch.isPresent()) {
      messageEN = lang.entxt(
          "APPLY_OCW_NOT_FOUND_FOLDER", folder, ocwVersion, config.getPrefix().orElse(""),
          config.getFolder().toAbsolutePath());
      message = lang.txt(
          "APPLY_OCW_NOT_FOUND_FOLDER", folder, ocwVersion, config.getPrefix().orElse(""),
          config.getFolder().toAbsolutePath());
      return Collections.emptyList();
    }

    // Repackage the OCW patch found inside the GI patch as its own zip
    final Path giPatchPath = patch.get().getPathToPatch();
    // The GI patch id is the first key of the candidate map for the GI zip; an empty map makes
    // next() throw NoSuchElementException.
    final String giPatchId =
      String.valueOf(ZipUtils.getCandidatePatches(giPatchPath).keySet().iterator().next());
    final String ocwPatchId = String.valueOf(patch.get().getPatchId());

    // Dots are removed from the converted version and every space in the name becomes an
    // underscore; for example, OCW id 12345, a converted version 19.21.0.0.0 and platform name "A
    // B" give p12345_1921000OCW_A_B.zip.
    final String ocwZipName =
      ("p" + ocwPatchId + "_" + Utilities.convert_version_to_n_dots(ocwVersion, 4)
        .replace(".", "") + "OCW_" + config.getAruPlatform().getName() + ".zip")
        .replace(" ", "_");

    final Path ocwZipPath = config.getFolder().resolve(Paths.get(ocwZipName));
    // The GI zip is extracted into a folder named after the GI patch id inside the patch folder.
    final Path extractedGiPatch = config.getFolder().resolve(giPatchId);

    // The extract and zip commands log to their own file under the ARU path.
    final UpgLogger ocwpatchZipLogger =
        new UpgLoggerBuilder(Settings.getInstance().getAruPath().resolve("ocwpatch_zip.log"))
                                        .create();
    final ExecuteProcess zipProcess =
        new ExecuteProcess(ExecutionEnv.getEmptyEnv(), ocwpatchZipLogger);

    // The order matters. After extraction, the working directory is moved to the inner giPatchId
    // directory so that the relative ocwPatchId path is zipped, which makes entries start with
    // "<ocwPatchId>/"; the inventory path read below depends on that layout.
    ZipUtils.extractFileToFolder(zipProcess, giPatchPath, extractedGiPatch, null, null);
    zipProcess.updateWorkingDirectory(extractedGiPatch.resolve(giPatchId).toString());
    ZipUtils.createZipFileFromFolder(
        zipProcess, ocwZipPath, Paths.get(ocwPatchId), null, null);
    // The extracted GI tree is deleted once the OCW zip has been written, leaving only the new zip
    // in the folder.
    Utilities.deletePath(extractedGiPatch, ocwpatchZipLogger);
    // The new zip is opened with try-with-resources, so it is closed even if reading its inventory
    // fails.
    try (final ZipFile ocwZipFile = new ZipFile(ocwZipPath.toFile())) {
      final Path inventoryPathInZip = Paths.get(ocwPatchId, "etc", "config", "inventory.xml");
      // get() throws NoSuchElementException if the new zip has no inventory.xml at
      // "<ocwPatchId>/etc/config/inventory.xml".
      final Patchable patchable =
          ZipInventory.newInstance(
              ZipUtils.getInputStreamFromFileInsideZip(ocwZipFile, inventoryPathInZip).get(),
              ocwZipPath);
      // The ZipUtils cache is cleared before the repackaged patch is returned as the only entry.
      ZipUtils.clearCache();
      return Collections.singletonList(patchable);
    }
  }

  @Override public int validatePatchInOH(final PatchConfig config, final List<String> patchList) {
    // Here the OCW zip is identified by the plain substring "OCW RELEASE UPDATE", without the
    // version check that getFilter applies.
    return getOnePatchable(config,
      ZipInventory.class,
      zip -> zip.getDescription().contains("OCW RELEASE UPDATE")
    )
    .map(patch -> patchOutputContainsPatch(patchList, patch))
    .map(matched -> matched ? 1 : 0)
    .orElse(0);
  }

  @Override public PatchApply getPatchApply() {
    return PatchApply.OCW;
  }

  /**
   * Builds an anchored regex from the OCW version that requires the description to start with "OCW
   * RELEASE UPDATE <version>"; for version 19.21, "OCW RELEASE UPDATE 19.21.0.0.0" matches. Each
   * call logs the version, and getPatchesToUse calls this once for the standalone search and once
   * per merge inventory.
   */
  private Predicate<Patchable> getFilter(PatchConfig config) {
    final String ocwVersion = getVersion(config);
    logger.info(lang.entxt("LOG_ONE_VALUE", ocwVersion));
    final Pattern ojvmDescriptionPattern =
      Pattern.compile(String.format("^OCW RELEASE UPDATE %s.*$", ocwVersion));
    return zi -> {
      final Matcher ojvmDescriptionMatcher =
        ojvmDescriptionPattern.matcher(zi.getDescription());
      return ojvmDescriptionMatcher.matches();
    };
  }

  /**
   * A configured OCW version takes precedence; otherwise the expected target version is used.
   */
  @Override
  String getVersion(final PatchConfig config) {
    return config.getOCWVersion().orElse(getExpectedTargetVersion(config));
  }
}
