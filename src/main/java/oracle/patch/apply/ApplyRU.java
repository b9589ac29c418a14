/*
 * Finds the database Release Update to apply, either as an ARU download or as an RU zip already in
 * the patch folder, and records the chosen RU version per config in the static releaseMap. The
 * download path searches ARU by platform, RU text and either the requested version or the source
 * major version, filters to RU descriptions and to gold images or regular RUs, and keeps the
 * newest result when no version was requested. The folder path keeps RU zips for the platform and
 * source version, narrows them to one RU version, and then picks a plain RU inventory or a gold
 * image according to config.getUseGoldImage(). Failures set messageEN and message and return an
 * empty list.
 */
package oracle.patch.apply;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import oracle.commons.aru.rest.AruRestServices;
import oracle.commons.aru.rest.SearchBuilder;
import oracle.commons.aru.search.AruSearchXml;
import oracle.commons.aru.search.patch;
import oracle.commons.aru.search.patch_type;
import oracle.commons.aru.search.product;
import oracle.commons.config.Settings;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.HTTP100;
import oracle.commons.utils.errors.XML100;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.patch.config.PatchConfig;
import oracle.patch.context.Constants;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.patchzip.PatchWithVersion;
import oracle.patch.patchzip.Patchable;
import oracle.patch.patchzip.RU;
import oracle.patch.patchzip.RuGoldImage;
import oracle.patch.patchzip.RuInventory;
import oracle.patch.patchzip.ZipUtils;
import oracle.patch.pojo.GoldImage;
import oracle.patch.pojo.PatchApply;
import oracle.patch.utils.errors.AutoPatchException;
import oracle.patch.utils.errors.UPDATER109;

@SuppressWarnings("removal")
public class ApplyRU extends PatchLocator {
  /**
   * When true, the folder path rejects any RU version below 19.22.
   */
  private final boolean isOracleLinux9;
  /**
   * Static, so it is shared by every instance; both getFilesToDownload and getPatchesToUse write
   * the chosen RU version here under the config.
   */
  public static final Map<PatchConfig, String> releaseMap = new HashMap<>();
  /**
   * Marker meaning no RU version was configured and the newest one should be used.
   */
  private static final String LATEST = "LATEST";

  /**
   * Lets the Oracle Linux 9 check be set explicitly; the public constructor uses the value from
   * Constants.
   */
  ApplyRU(final boolean isOracleLinux9, UpgLogger logger) {
    super(logger);
    this.isOracleLinux9 = isOracleLinux9;
  }

  public ApplyRU(UpgLogger logger) {
    this(Constants.ORACLE_LINUX_VERSION_9, logger);
  }

  @Override
  public List<AruPatchDownload> getFilesToDownload(PatchConfig config) throws
      XML100, HTTP100 {
    logger.info(lang.entxt("START"));
    final int majorVersion = Utilities.getMajorVersion(config.getSourceVersion());
    logger.info(lang.entxt("LOG_ONE_VALUE", majorVersion));
    final String ruVersion = config.getRUVersion().orElse(LATEST);
    logger.info(lang.entxt("LOG_ONE_VALUE", ruVersion));
    final Optional<AruPatchDownload> patchDownloadO = getRU(config, ruVersion);
    if (!patchDownloadO.isPresent()) return Collections.emptyList();
    final AruPatchDownload patchDownload = patchDownloadO.get();
    final Optional<String> ruVersionO = patchDownload.patch.getRuVersion();
    logger.info(lang.entxt("LOG_ONE_VALUE", ruVersionO));
    // Records a version only when the selected patch reports one.
    ruVersionO.ifPresent(version -> releaseMap.put(config, version));
    return Collections.singletonList(patchDownload);
  }

  private Optional<AruPatchDownload> getRU(PatchConfig config
      , String ruVersion) throws XML100, HTTP100 {
    final int majorVersion = Utilities.getMajorVersion(config.getSourceVersion());
    // With no requested version the description uses the major version, so a 19.x source searches
    // for "<RuText> 19"; a requested "19.22" searches for "<RuText> 19.22".
    final String version = ruVersion.equals(LATEST) ? String.valueOf(majorVersion) : ruVersion;
    final String description = String.format("%s %s"
        , config.getAruPlatformDetails().getRuText(), version);
    final SearchBuilder builder = new SearchBuilder().addPlatform(config.getAruPlatform().getId())
        .addProductFamily(product.DB_PRODUCT_ID)
        .addRelease(PatchUtilities.getBaseDBAruRelease(config).getId())
        .addPatchType(patch_type.PATCH)
        .addDescription(description)
        .addShowFixesBugs(false);
    final AruSearchXml searchXml = AruRestServices.search(builder).getSearchXml();

    Predicate<patch> ruPredicate = patch
        -> oracle.commons.context.Constants.RU_DESCRITPION_PATTERN.matcher(patch.getDescription()).matches();
    // Gold images are wanted only when a base image is requested and the target version is 23 or
    // later.
    final boolean downloadGoldImage =
        config.isUseBaseImage() && Utilities.cmpVersions(config.getTargetVersion(), Version.V23) >= 0;
    // Keep only gold images (no PSU bundle) when a base image is wanted, otherwise only regular RUs
    Predicate<patch> goldPredicate = patch -> downloadGoldImage == (patch.getPsu_bundle() == null);
    final List<patch> patches =
        searchXml.getPatches().stream()
            .filter(ruPredicate)
            .filter(goldPredicate)
            .peek(release -> logger.info(lang.entxt("LOG_ONE_VALUE", release.getDescription())))
            .collect(Collectors.toList());
    final List<patch> relevantPatches;
    if (ruVersion.equals(LATEST)) {
      // Keeps the single patch with the highest RU version; a patch without a version compares as
      // the empty string.
      relevantPatches =
          patches.stream()
              .max(
                  (ru1, ru2) -> {
                    String s1Version = ru1.getRuVersion().orElse("");
                    String s2Version = ru2.getRuVersion().orElse("");
                    return Utilities.cmpVersions(s1Version, s2Version);
                  })
              .map(Collections::singletonList)
              .orElse(Collections.emptyList());
    } else {
      // A specific version passes every match through, so more than one match yields the too-many
      // message.
      relevantPatches = patches;
    }
    return getFilesForOnePatch(
        relevantPatches,
        lang.entxt("APPLY_RU_NOT_FOUND_ARU"),
        lang.txt("APPLY_RU_NOT_FOUND_ARU"),
        lang.entxt("APPLY_RU_TOO_MANY_FOUND_ARU"),
        lang.txt("APPLY_RU_TOO_MANY_FOUND_ARU"));
  }

  @Override
  public List<Patchable> getPatchesToUse(PatchConfig config) throws
      AutoPatchException
      , IOException {
    logger.info(lang.entxt("START"));
    final Path folder = config.getFolder();
    // Keeps only RU zips for the configured platform whose version compares equal to the source
    // version by cmpVersions with argument 0.
    final List<RU> allRUs =
        ZipUtils.getZipInventories(folder).stream()
            .filter(patch -> patch instanceof RU)
            .map(patch -> (RU) patch)
            .filter(patch -> patch.getPlatformId() == config.getAruPlatform().getId())
            .filter(ru -> Utilities.cmpVersions(ru.getVersion(), config.getSourceVersion(), 0) == 0)
            .collect(Collectors.toList());
    allRUs.stream().map(Patchable::getPathToPatch).forEach(p -> logger.info(lang.entxt("LOG_ONE_VALUE", p)));
    final Optional<String> ruVersionO = config.getRUVersion();
    logger.info(lang.entxt("LOG_ONE_VALUE", ruVersionO));
    final String ruVersion;
    if (ruVersionO.isPresent()) {
      ruVersion = ruVersionO.get();
    } else {
      // With no version configured, the newest RU in the folder supplies it; "N/A" is used when
      // the folder holds none, and the filtering below then leaves nothing.
      final PatchWithVersion maxVersionO = allRUs.stream().max(new OrderByVersion<>()).orElse(null);
      ruVersion = maxVersionO != null ? PatchUtilities.convertVersionToRUVersion(maxVersionO.getVersion()) : "N/A";
    }
    logger.info(lang.entxt("LOG_ONE_VALUE", ruVersion));
    final Predicate<PatchWithVersion> newerPredicate;
    // When creating a home any RU is accepted; otherwise the RU must be newer than the source
    // version, compared by cmpVersions with argument 1.
    if (Settings.getInstance().getDepMode() == DeployMode.CREATE_HOME) {
      newerPredicate = ruZip -> true;
    } else {
      newerPredicate = ruZip -> Utilities.cmpVersions(ruZip.getVersion(), config.getSourceVersion(), 1) > 0;
    }
    // Filter to correct version and if it is an upgrade
    final List<RU> versionSpecificRUs =
        allRUs.stream()
            .filter(
                ru ->
                    Utilities.cmpVersions(
                            ru.getVersion(), ruVersion, PatchUtilities.numberOfDotsInRuVersion(ruVersion)) == 0)
            .filter(newerPredicate)
            .collect(Collectors.toList());
    versionSpecificRUs.stream().map(Patchable::getPathToPatch).forEach(p -> logger.info(lang.entxt("LOG_ONE_VALUE", p)));
    final List<RU> ruPatchList;
    // YES, ALL and AUTO go through gold-image selection, NO uses the newest plain RU inventory,
    // and any other value throws.
    switch (config.getUseGoldImage()) {
      case YES:
      case ALL:
      case AUTO:
        ruPatchList = otherCases(versionSpecificRUs, config, ruVersion);
        break;
      case NO:
        ruPatchList = noCase(versionSpecificRUs, config);
        break;
      default:
        throw new IllegalStateException();
    }
    // noCase or otherCases may already have set an error message, which takes priority over the
    // not-found check.
    if (messageEN != null || message != null) return Collections.emptyList();
    ruPatchList.stream().map(Patchable::getPathToPatch).forEach(p -> logger.info(lang.entxt("LOG_ONE_VALUE", p)));
    if (ruPatchList.isEmpty()) {
      // Without a configured version the message says "newer" in lowercase in place of a version.
      messageEN =
          lang.entxt(
              "APPLY_RU_NOT_FOUND_FOLDER",
              config.getRUVersion().orElse(lang.entxt("NEWER").toLowerCase()),
              folder,
              config.getPrefix().orElse(""));
      message =
          lang.txt(
              "APPLY_RU_NOT_FOUND_FOLDER",
              config.getRUVersion().orElse(lang.txt("NEWER").toLowerCase()),
              folder,
              config.getPrefix().orElse(""));
      return Collections.emptyList();
    }
    // On Oracle Linux 9 an RU below 19.22 is rejected even after one was found.
    if (isOracleLinux9 && Utilities.cmpVersions(ruVersion, "19.22") < 0) {
      messageEN = lang.entxt("APPLY_RU_OL9_MINIMUM_VERSION", folder, ruVersion, "19.22");
      message = lang.txt("APPLY_RU_OL9_MINIMUM_VERSION", folder, ruVersion, "19.22");
      return Collections.emptyList();
    }
    releaseMap.put(config, ruVersion);
    // Copies the List of RU into a new List of Patchable, which the return type needs.
    return ruPatchList.stream().map(ru -> ru).collect(Collectors.toList());
  }

  /**
   * Ignores gold images and returns the newest RuInventory, or sets the not-found messages when
   * there is none.
   */
  private List<RU> noCase(List<RU> versionSpecific, PatchConfig config) {
    final Path folder = config.getFolder();
    final Optional<RU> mostRecentRu =
        versionSpecific.stream().filter(ru -> ru instanceof RuInventory).max(new OrderByVersion<>());
    logger.info(lang.entxt("LOG_ONE_VALUE", mostRecentRu.map(Patchable::getDescription)));
    if (!mostRecentRu.isPresent()) {
      messageEN =
          lang.entxt(
              "APPLY_RU_NOT_FOUND_FOLDER",
              config.getRUVersion().orElse(lang.entxt("NEWER").toLowerCase()),
              folder,
              config.getPrefix().orElse(""));
      message =
          lang.txt(
              "APPLY_RU_NOT_FOUND_FOLDER",
              config.getRUVersion().orElse(lang.txt("NEWER").toLowerCase()),
              folder,
              config.getPrefix().orElse(""));

      return Collections.emptyList();
    }
    return Collections.singletonList(mostRecentRu.get());
  }

  /**
   * Gold images are taken by exact class. With none, AUTO falls back to noCase while YES and ALL
   * fail with the no-match message.
   */
  List<RU> otherCases(List<RU> versionSpecificRUs, PatchConfig config,
      String version) throws UPDATER109 {
    final GoldImage useGoldImage = config.getUseGoldImage();
    final List<RuGoldImage> goldImages =
        versionSpecificRUs.stream()
            .filter(ru -> ru.getClass() == RuGoldImage.class)
            .map(ru -> (RuGoldImage) ru)
            .collect(Collectors.toList());
    goldImages.stream().map(Patchable::getPathToPatch).forEach(p -> logger.info(lang.entxt("LOG_ONE_VALUE", p)));
    if (goldImages.isEmpty()) {
      if (useGoldImage == GoldImage.AUTO) {
        return noCase(versionSpecificRUs, config);
      } else {
        messageEN = lang.entxt( "APPLY_RU_NO_GOLD_IMAGE_MATCH" );
        message = lang.txt( "APPLY_RU_NO_GOLD_IMAGE_MATCH" );
        return Collections.emptyList();
      }
    }
    final Map<PatchApply, Optional<List<Integer>>> patchApply =
        PatchUtilities.getPatchApplyMap(config, version);
    final Set<PatchApply> patchApplyList = config.getPatchApplySet();
    // Picks the gold image that scores highest against the patch-apply map for this version and
    // the configured patch-apply set; orElseThrow cannot fire because goldImages is not empty
    // here.
    final RuGoldImage goldImage =
        goldImages.stream()
            .max(
                Comparator.comparingInt(gi -> gi.getPatchApplyScore(patchApply, patchApplyList)))
            .orElseThrow(IllegalStateException::new);
    // Runs on the chosen image before hasMissingPatches, which checks that image against the same
    // patch-apply set.
    goldImage.computeCompletedPatchApplyList(
        patchApply, patchApplyList);
    switch (useGoldImage) {
      case YES:
      case ALL:
        // YES and ALL require the image to cover every requested patch, then fall through to the
        // shared break; AUTO accepts the best image even if it is incomplete.
        if (goldImage.hasMissingPatches(useGoldImage, patchApplyList)) {
          messageEN = lang.entxt( "APPLY_RU_NO_GOLD_IMAGE_MATCH" );
          message = lang.txt( "APPLY_RU_NO_GOLD_IMAGE_MATCH" );
          return Collections.emptyList();
        }
      case AUTO:
        break;
      default:
        throw new IllegalStateException(useGoldImage.name());
    }
    return  Collections.singletonList(goldImage);
  }

  @Override
  public int validatePatchInOH(final PatchConfig config, List<String> patchList) {
    // Counts, for the gold image or plain RU inventory this config uses, how many of its included
    // patches appear in patchList. A gold image adds 1 for each of BASE_IMAGE and OPATCH that it
    // skips, so 3 found patches with both skipped give 5.
    final Class<? extends RU> classToFind =
        PatchUtilities.useGoldImage(config) ? RuGoldImage.class : RuInventory.class;
    final Optional<? extends RU> onePatchable = getOnePatchable(config, classToFind);
    final List<Integer> patches =
        onePatchable.map(RU::getIncludedPatches).orElse(Collections.emptyList());
    final int bugCount =
        (int) patches.stream().filter(patch -> patchOutputContainsPatch(patchList, patch)).count();
    final Optional<RuGoldImage> goldImageO =
        onePatchable.filter(ru -> ru instanceof RuGoldImage).map(gi -> (RuGoldImage) gi);
    int baseImageCount;
    int opatchCount;
    if (goldImageO.isPresent()) {
      baseImageCount = goldImageO.get().skipLocator(PatchApply.BASE_IMAGE) ? 1 : 0;
      opatchCount = goldImageO.get().skipLocator(PatchApply.OPATCH) ? 1 : 0;
    } else {
      baseImageCount = 0;
      opatchCount = 0;
    }
    return bugCount + baseImageCount + opatchCount;
  }

  @Override
  public PatchApply getPatchApply() {
    return PatchApply.RU;
  }
}
