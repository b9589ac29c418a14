/*
 * Resolves each configured bug number to exactly one patch, either by searching the ARU REST
 * service for a file to download or by matching a zip already in the patch folder. Both public
 * paths walk config.getPatchApplyBugNumbers() in order and stop at the first bug that sets
 * messageEN or message, returning whatever was gathered before it. For each bug,
 * hasUnsupportedBugs rejects a patch whose description marks it as an RU, OPatch, OJVM, Data Pump,
 * SDO, Text or OGG patch. validatePatchInOH counts how many configured bugs already appear in the
 * OPatch output.
 */
package oracle.patch.apply;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.commons.aru.rest.AruRestServices;
import oracle.commons.aru.rest.SearchBuilder;
import oracle.commons.aru.search.AruSearchXml;
import oracle.commons.aru.search.patch;
import oracle.commons.utils.errors.HTTP100;
import oracle.commons.utils.errors.XML100;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.patchzip.Patchable;
import oracle.patch.patchzip.RuGoldImage;
import oracle.patch.pojo.PatchApply;
import oracle.patch.utils.errors.AutoPatchException;

public class ApplyPatchNumber extends PatchLocator {
  public ApplyPatchNumber(UpgLogger logger) {
    super(logger);
  }

  @Override
  public List<AruPatchDownload> getFilesToDownload(PatchConfig config) throws XML100, HTTP100 {
    logger.info(lang.entxt("START"));
    // Falls back to the release id "0" when no ARU release is found for the expected target RU.
    String aruRelease =
        AruUtils.getAruReleaseIdForTargetRU(config, getExpectedTargetVersion(config), logger).orElse("0");
    List<AruPatchDownload> files = new ArrayList<>();
    for (int bugNumber : config.getPatchApplyBugNumbers()) {
      files.addAll(getFilesToDownload(config, bugNumber, aruRelease));
      // Once one bug has produced an error message, later bugs are not searched; the caller gets
      // the partial list plus the message.
      if (messageEN != null || message != null) return files;
    }
    return files;
  }

  @SuppressWarnings("removal")
  private List<AruPatchDownload> getFilesToDownload(PatchConfig config, int bugNumber, String aruRelease)
      throws XML100, HTTP100 {
    logger.info(lang.entxt("START"));
    // The search names two releases, the base DB release and the target RU release, so one bug can
    // return a patch for each.
    final SearchBuilder builder = new SearchBuilder().addPlatform(config.getAruPlatform().getId())
        .addRelease(PatchUtilities.getBaseDBAruRelease(config).getId())
        .addRelease(aruRelease)
        .addBug(bugNumber)
        .addShowFixesBugs(false);
    final AruSearchXml searchXml = AruRestServices.search(builder).getSearchXml();
    final List<patch> patches = searchXml.getPatches();
    // Runs before descriptions are taken, so a patch dropped here is neither checked for
    // unsupported types nor counted as a second match.
    splitReleasePatch(config, patches);
    final List<String> descriptions =
        patches.stream().map(patch::getDescription).collect(Collectors.toList());
    // hasUnsupportedBugs has already set both messages, so an empty list is enough here.
    if (hasUnsupportedBugs(bugNumber, descriptions)) return Collections.emptyList();
    final String bugWithoutCommas = PatchUtilities.getBugNumberWithoutCommas(bugNumber);
    // getFilesForOnePatch gets English and localized texts for the none-found and too-many cases;
    // its Optional becomes a one-element list or an empty one.
    return getFilesForOnePatch(patches, lang.entxt("APPLY_PATCH#_NOT_PATCH_FOUND_ARU", bugWithoutCommas),
        lang.txt("APPLY_PATCH#_NOT_PATCH_FOUND_ARU", bugWithoutCommas),
        lang.entxt("APPLY_PATCH#_TOO_MANY_FOUND_ARU", bugWithoutCommas),
        lang.txt("APPLY_PATCH#_TOO_MANY_FOUND_ARU", bugWithoutCommas))
        .map(Collections::singletonList)
        .orElse(Collections.emptyList());
  }

  @SuppressWarnings("removal")
  private void splitReleasePatch(PatchConfig config, List<patch> patches) {
    // Acts only on exactly two results. If their release ids differ, the one for the base DB
    // release is removed and the RU-specific patch remains; if both share a release, both stay and
    // the caller reports too many.
    if (patches.size() != 2) return;
    final String releaseId1 = patches.get(0).getRelease().getId();
    final String releaseId2 = patches.get(1).getRelease().getId();
    final boolean purge = !releaseId1.equalsIgnoreCase(releaseId2);
    if (purge) {
      patches.removeIf(
          patch -> patch.getRelease().getId().equals(PatchUtilities.getBaseDBAruRelease(config).getId()));
    }
  }

  @Override
  public List<Patchable> getPatchesToUse(PatchConfig config) throws AutoPatchException, IOException {
    logger.info(lang.entxt("START"));
    final List<Patchable> patches = new ArrayList<>();
    for (int bugNumber : config.getPatchApplyBugNumbers()) {
      // A bug already listed as included by a gold image among the config's patches is skipped
      // rather than applied separately.
      if (skipPatch(config, bugNumber)) continue;
      patches.addAll(getPatchesToUse(config, bugNumber));
      if (messageEN != null || message != null) return patches;
    }
    return patches;
  }

  private boolean skipPatch(PatchConfig config, int patch) {
    final Optional<List<Patchable>> patches = PatchUtilities.getPatches(config);
    // Only objects of exactly RuGoldImage class count, not subclasses; when the config has no
    // patch list the result is false.
    return patches.map(
            patchables ->
                patchables.stream()
                    .filter(p -> p.getClass() == RuGoldImage.class)
                    .map(p -> (RuGoldImage) p)
                    .anyMatch(gi -> gi.getIncludedBugs().contains(patch)))
        .orElse(false);
  }

  public List<Patchable> getPatchesToUse(PatchConfig config, int bugNumber) throws AutoPatchException, IOException {
    logger.info(lang.entxt("START"));
    final Optional<Patchable> zipInventoryO = findSpecificPatch(config, getFilter(config, bugNumber));
    final List<String> descriptions =
        zipInventoryO
            .map(Patchable::getDescription)
            .map(Collections::singletonList)
            .orElseGet(Collections::emptyList);
    // With no zip found, descriptions is empty and this check returns false, so control reaches
    // the not-found branch below.
    if (hasUnsupportedBugs(bugNumber, descriptions)) return Collections.emptyList();
    if (zipInventoryO.isPresent()) {
      return Collections.singletonList(zipInventoryO.get());
    } else {
      // The not-found message names the bug, the folder and the prefix, using an empty prefix when
      // none is set.
      final String bugWithoutCommas = PatchUtilities.getBugNumberWithoutCommas(bugNumber);
      messageEN =
          lang.entxt(
              "APPLY_PATCH#_NOT_FOUND_FOLDER",
              bugWithoutCommas,
              config.getFolder(),
              config.getPrefix().orElse(""));
      message =
          lang.txt(
              "APPLY_PATCH#_NOT_FOUND_FOLDER",
              bugWithoutCommas,
              config.getFolder(),
              config.getPrefix().orElse(""));
      return Collections.emptyList();
    }
  }

  boolean hasUnsupportedBugs(int bugNumber, List<String> descriptions) {
    // Insertion order decides which category is reported when a description matches more than one
    // pattern.
    final Map<String, Pattern> patterns = new LinkedHashMap<>();
    patterns.put("RU", Pattern.compile("^DATABASE RELEASE UPDATE[ :]+[\\d.]+"));
    patterns.put("OPATCH", Pattern.compile("^OPatch [\\d.]+ for DB"));
    patterns.put("OJVM", Pattern.compile("^OJVM RELEASE UPDATE[ :]+[\\d.]+"));
    patterns.put("DPBP", Pattern.compile("^DATAPUMP BUNDLE PATCH [\\d.]+"));
    patterns.put("SDO", ApplySDO.SDO_BP_ABSTRACT_PATTERN);
    patterns.put("TEXT", ApplyText.TEXT_ABSTRACT_PATTERN);
    patterns.put("OGG", ApplyOGG.OGG_RU_ABSTRACT_PATTERN);
    for (Map.Entry<String, Pattern> patternEntry : patterns.entrySet()) {
      // find() combined with the ^ anchor tests only the start of the description, so "DATABASE
      // RELEASE UPDATE 19.22.0.0.0 ..." matches the RU entry.
      final Optional<String> foundO =
          descriptions.stream()
              .filter(description -> patternEntry.getValue().matcher(description).find())
              .findFirst();
      if (foundO.isPresent()) {
        final String bugWithoutCommas = PatchUtilities.getBugNumberWithoutCommas(bugNumber);
        messageEN =
            lang.entxt("APPLY_PATCH#_NOT_ALLOWED", bugWithoutCommas, patternEntry.getKey());
        message = lang.txt("APPLY_PATCH#_NOT_ALLOWED", bugWithoutCommas, patternEntry.getKey());
        return true;
      }
    }
    return false;
  }

  @Override
  public int validatePatchInOH(final PatchConfig config, List<String> patchList) {
    // Adds 1 for each configured bug number found in patchList; a bug number listed twice in the
    // config is counted twice.
    return (int)
        config.getPatchApplyBugNumbers().stream()
            .map(bug -> patchOutputContainsPatch(patchList, bug))
            .mapToInt(result -> result ? 1 : 0)
            .sum();
  }

  @Override
  public PatchApply getPatchApply() {
    return PatchApply.PATCH_NUMBER;
  }

  @SuppressWarnings("removal")
  private Predicate<Patchable> getFilter(PatchConfig config, int bugNumber) {
    final Predicate<Patchable> bugIdFilter =
        zi -> {
          final String fileName = zi.getPathToPatch().getFileName().toString();
          // For bug 12345, "p12345_190000_Linux-x86-64.zip" and "p12345" match, but "p123456.zip"
          // does not, because the character after the number must be a non-digit.
          return fileName.matches(String.format("p%s(\\D.*)?", bugNumber));
        };
    final Predicate<Patchable> platformFilter =
        zi ->
            zi.getPlatformId() == config.getAruPlatform().getId() || zi.getPlatformId() == 0;
    return bugIdFilter.and(platformFilter);
  }
}
