/*
 * Finds the DPBP patch for the configured target version, either from ARU or from the local
 * folder. For downloads, it gathers candidate ARU release ids and searches for database patches
 * with the platform's DPBP description. It keeps only results for the expected platform and hands
 * them to getFilesForOnePatch, which yields at most one download; a found patch is recorded in
 * AruMapManager. Locally, it matches patch descriptions against the DPBP prefix and target version
 * on the configured platform or platform id 0. Each path that finds nothing stores an English and
 * a localized message.
 */
package oracle.patch.apply;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.commons.aru.metadata.AruPlatform;
import oracle.commons.aru.rest.AruRestServices;
import oracle.commons.aru.rest.SearchBuilder;
import oracle.commons.aru.search.AruSearchXml;
import oracle.commons.aru.search.patch;
import oracle.commons.aru.search.patch_type;
import oracle.commons.aru.search.platform;
import oracle.commons.aru.search.product;
import oracle.commons.utils.errors.HTTP100;
import oracle.commons.utils.errors.XML100;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.patchzip.Patchable;
import oracle.patch.patchzip.ZipInventory;
import oracle.patch.pojo.PatchApply;
import oracle.patch.updater.mapping.AruMapManager;
import oracle.patch.utils.errors.AutoPatchException;
import oracle.patch.utils.errors.UPDATER109;

public class ApplyDPBP extends PatchLocator {

  public ApplyDPBP(final UpgLogger logger) {
    super(logger);
  }

  @Override
  public List<AruPatchDownload> getFilesToDownload(final PatchConfig config)
      throws XML100, HTTP100, UPDATER109 {

    this.logger.info(this.lang.entxt("START"));

    // Computed once and reused for the release lookup, the description and the map record.
    final String targetVersion = this.getExpectedTargetVersion(config);
    final List<String> aruReleases = this.getPossibleReleases(config, targetVersion);

    // With no release id the search cannot be limited, so the method stops early with a not-found
    // message.
    if (aruReleases.isEmpty()) {
      this.messageEN = this.lang.entxt("APPLY_DPBP_NOT_FOUND_ARU");
      this.message = this.lang.txt("APPLY_DPBP_NOT_FOUND_ARU");
      return Collections.emptyList();
    }

    final String description = config
        .getAruPlatformDetails()
        .getDPBPDescription(targetVersion);

    final SearchBuilder builder = new SearchBuilder()
        .addProductFamily(product.DB_PRODUCT_ID)
        .addPatchType(patch_type.PATCH)
        .addDescription(description)
        .addShowFixesBugs(false);

    // Each candidate release is added to the same search.
    aruReleases.forEach(builder::addRelease);

    final AruSearchXml searchXml = AruRestServices.search(builder).getSearchXml();
    final AruPlatform expectedPlatform = config.getAruPlatformDetails().getDPBPPlatform();
    // Keeps only patches whose platform id equals the DPBP platform from the config; all other
    // results are dropped.
    Predicate<patch> genericPlatformFilter = patch -> {
      platform platform = patch.getPlatform();
      long releaseId = platform.getId();
      return releaseId == expectedPlatform.getId();
    };

    List<patch> patches = searchXml.getPatches().stream().filter(genericPlatformFilter)
        .collect(Collectors.toList());
    // Passes the English and localized texts for both the no-match and the multiple-match cases.
    Optional<AruPatchDownload> download = this.getFilesForOnePatch(
        patches,
        this.lang.entxt("APPLY_DPBP_NOT_FOUND_ARU"),
        this.lang.txt("APPLY_DPBP_NOT_FOUND_ARU"),
        this.lang.entxt("APPLY_DPBP_TOO_MANY_FOUND_ARU"),
        this.lang.txt("APPLY_DPBP_TOO_MANY_FOUND_ARU")
    );

    final AruMapManager mapManager = AruMapManager.getInstance();
    // Recorded only when a download was found, under PatchApply.DPBP with the target version and
    // the patch's bug id.
    download.ifPresent(patch -> mapManager.addRecord(
        PatchApply.DPBP,
        targetVersion,
        patch.patch.getBugId()
    ));

    // Turns the Optional into a list of zero or one element.
    return download
        .map(Collections::singletonList)
        .orElse(Collections.emptyList());

  }

  private List<String> getPossibleReleases(
      final PatchConfig config,
      final String ruVersion
  ) throws XML100, HTTP100 {

    this.logger.info(this.lang.entxt("START"));

    final List<String> aruReleases = new ArrayList<>();

    // The release for the target RU, if any, comes first; on Windows a general release id for the
    // target may follow.
    AruUtils.getAruReleaseIdForTargetRU(
        config, ruVersion, this.logger
    ).ifPresent(aruReleases::add);

    if (config.getAruPlatformDetails().isWindows()) {

      AruUtils.getGeneralAruReleaseIdForTarget(
          ruVersion, this.logger
      ).ifPresent(aruReleases::add);

    }

    this.logger.info(this.lang.entxt("LOG_ONE_VALUE", aruReleases));

    return aruReleases;

  }

  @Override
  public List<Patchable> getPatchesToUse(PatchConfig config) throws IOException, AutoPatchException {

    this.logger.info(this.lang.entxt("START"));

    // Applies the description and platform filter from getFilter to the patches available locally.
    final Optional<Patchable> patch = this.findSpecificPatch(config, this.getFilter(config));

    if (patch.isPresent()) {
      return Collections.singletonList(patch.get());
    }

    this.messageEN = this.lang.entxt(
        "APPLY_DPBP_NOT_FOUND_FOLDER",
        config.getFolder(), config.getPrefix().orElse("")
    );
    this.message = this.lang.txt(
        "APPLY_DPBP_NOT_FOUND_FOLDER",
        config.getFolder(), config.getPrefix().orElse("")
    );

    return Collections.emptyList();

  }

  @Override
  public int validatePatchInOH(PatchConfig config, List<String> patchList) {

    // Takes the ZipInventory whose description contains the bundle-patch text and returns 1 when
    // the listing contains it; it returns 0 when it is absent or no such patch exists.
    return this.getOnePatchable(
        config, ZipInventory.class,
        p -> p.getDescription().contains("DATAPUMP BUNDLE PATCH")
    ).map(patch -> patchOutputContainsPatch(patchList, patch)).map(b -> b ? 1 : 0).orElse(0);

  }

  @Override
  public PatchApply getPatchApply() {
    return PatchApply.DPBP;
  }

  private Predicate<Patchable> getFilter(final PatchConfig config) {

    final String ruVersion = this.getExpectedTargetVersion(config);
    // The version is inserted into a regex that must match the whole description, for example a
    // version of 19.21.0 matches descriptions starting with that prefix and version followed by
    // anything.
    final Pattern dpbpDescriptionPattern = Pattern.compile(String.format(
        "^DATAPUMP BUNDLE PATCH %s.*$",
        ruVersion
    ));

    Predicate<Patchable> descriptionFilter = zi -> {
      final Matcher dpbpDescriptionMatcher = dpbpDescriptionPattern.matcher(zi.getDescription());
      return dpbpDescriptionMatcher.matches();
    };

    // A platform id of 0 is accepted on every configured platform, in addition to an exact id
    // match.
    Predicate<Patchable> platformFilter = zi -> zi.getPlatformId() == config.getAruPlatform().getId()
        || zi.getPlatformId() == 0;

    return descriptionFilter.and(platformFilter);

  }

}
