/*
 * Obtains a gold-image download for one configuration. It gathers extra bug numbers from the patch
 * locators, then looks in the patches folder for a gold image that already matches. If none
 * matches, it reuses a cached request or submits a new one, and polls until the request completes.
 * It then builds an UpdaterGoldImagePatch from the returned URL, size and SHA-256 checksum. The
 * constructor polls any cached request id at once, so building an instance already calls the
 * service. Any failure inside call drops the cached id for the config.
 */
package oracle.patch.updater;

import java.io.IOException;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.HTTP100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.apply.ApplyBaseImage;
import oracle.patch.apply.ApplyOPatch;
import oracle.patch.apply.ApplyPatchNumber;
import oracle.patch.apply.ApplyRU;
import oracle.patch.apply.AruPatchDownload;
import oracle.patch.apply.PatchLocator;
import oracle.patch.config.PatchConfig;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.patchzip.ZipUtils;
import oracle.patch.pojo.GoldImage;
import oracle.patch.updater.mapping.AruMapManager;
import oracle.patch.utils.errors.AutoPatchException;
import oracle.patch.utils.errors.UPDATER104;
import oracle.patch.utils.errors.UPDATER105;
import oracle.patch.utils.errors.UPDATER107;
import oracle.patch.utils.errors.UPDATER108;
import oracle.patch.utils.errors.UPDATER109;
import oracle.patch.utils.errors.UPDATER110;
import oracle.patch.utils.errors.UPDATER114;

/**
 * Submit a request for downloading gold-image patches and wait for the request to complete.
 */
class WaitForDownloadRequest implements Callable<Optional<UpdaterGoldImagePatch>> {

  private final OracleUpdater updater;
  private final UpdaterRegisterInfo regInfo;
  private final PatchConfig config;
  private final UpdaterInfoPerPrefix prefixInfo;
  /**
   * Singleton store of request ids keyed by config: initialResponse saves into it,
   * getCachedRequest reads from it, and call removes the entry on failure.
   */
  private final RequestIdCache requestCache = RequestIdCache.getInstance();
  /**
   * Set once in the constructor; null unless a cached request polled back either pending or
   * completed with a download image.
   */
  private final UpdaterJsonResponse cachedResponse;
  /**
   * Filled at the start of call, before goldImageAlreadyPresent and initialResponse read it for
   * matching and for the request JSON.
   */
  private final List<Integer> additionalBugs = new ArrayList<>();
  private final UpgLogger logger;
  private final Language lang = Language.getInstance();

  /**
   * Interval between status checks; pollWait sleeps in whole seconds, so this gives 120 seconds.
   */
  private static final Duration POLLING_WAIT_TIME = Duration.ofMinutes(2);

  WaitForDownloadRequest(final OracleUpdater updater, final UpdaterRegisterInfo regInfo, final PatchConfig config,
      UpgLogger logger) {
    this.updater = updater;
    this.regInfo = regInfo;
    this.config = config;
    this.prefixInfo = UpdaterInfoPerPrefix.getOrElse(config);
    this.logger = logger;
    // Must come after updater, regInfo, config and logger are assigned, because getCachedRequest
    // uses all four.
    cachedResponse = getCachedRequest().orElse(null);
  }

  /**
   * Queue a request and keep polling for response till it completes.
   *
   * @return Optional containing the valid UpdaterGoldImagePatch or empty if gold-image is already
   * available in the patches-folder.
   */
  @Override
  public Optional<UpdaterGoldImagePatch> call() throws AutoPatchException, HTTP100, IOException, NoSuchAlgorithmException,
      InterruptedException {
    logger.info(lang.entxt("START"));

    try {
      // Locks the class object, so concurrent instances run getAdditionalBugNumbers one at a time;
      // that method loads and writes back the shared AruMapManager records.
      synchronized (WaitForDownloadRequest.class) {
        /* Make sure that only one thread collects the additional bug numbers at any one time */
        additionalBugs.addAll(getAdditionalBugNumbers());
      }

      // Checked only after the bugs are collected, because a match must cover them; an empty
      // result means no request is sent and nothing is downloaded.
      final boolean goldImageAlreadyPresent = goldImageAlreadyPresent();
      if (goldImageAlreadyPresent)
        return Optional.empty();

      // A cached response is already pending or completed with an image, so no new request is
      // submitted.
      final UpdaterJsonResponse initialResponse = cachedResponse != null ? cachedResponse : initialResponse();
      final Instant start = Instant.now();

      final UpdaterJsonResponse completedResponse;
      try {
        completedResponse = waitForGoldImage(initialResponse);
      } finally {
        // Runs in finally so the elapsed time is logged even when polling throws; toMinutes
        // truncates, so 3 minutes 50 seconds logs as 3.
        logger.info(lang.entxt("LOG_ONE_VALUE", Duration.between(start, Instant.now()).toMinutes()));
      }
      return Optional.of(addFilesToDownload(completedResponse));
    } catch (Exception e) {
      // Dropping the stored request id makes the next run submit a fresh request instead of
      // polling one that failed; the rethrow keeps the original checked exception type.
      requestCache.removeCacheData(config);
      throw e;
    } finally {
      logger.info(lang.entxt("STOP"));
    }
  }

  /**
   * Is a gold-image present already in the patches-folder.
   *
   * @return true if a matching gold-image is present in the patches-folder.
   */
  boolean goldImageAlreadyPresent() throws AutoPatchException, IOException {
    logger.info(lang.entxt("START"));
    // An empty patches folder yields false, and so does a folder with no image matching both the
    // version and additionalBugs.
    final boolean matchingGoldImage = ZipUtils.getGoldImages(config.getFolder())
        .stream()
        .anyMatch(gi -> gi.matchesRuAndBugs(prefixInfo.getVersionToUse(), additionalBugs));

    if (matchingGoldImage) {
      // The prefix is required only on a match; if it is absent, an IllegalStateException is
      // thrown.
      final String prefix = config.getPrefix().orElseThrow(IllegalStateException::new);
      logger.info(lang.entxt("URD_MATCHING_GOLD_IMAGE_FOUND", prefix));
    }
    logger.info(lang.entxt("LOG_ONE_VALUE", matchingGoldImage));
    return matchingGoldImage;
  }

  /**
   * Generate the initial response to return.
   *
   * @return the initial response.
   */
  UpdaterJsonResponse initialResponse()
      throws AutoPatchException, HTTP100, IOException, NoSuchAlgorithmException {
    logger.info(lang.entxt("START"));

    final int delta = prefixInfo.getAdjustment();
    final char[] json = UpdaterRequests.getDownloadRequestJSON(config, additionalBugs, delta);
    logger.info(lang.entxt("LOG_ONE_VALUE", new String(json)));

    try {
      final UpdaterJsonResponse response = updater.requestResponse(json, regInfo);

      // The saved id lets a later run resume through getCachedRequest; when the id is absent the
      // cache is left untouched.
      final Optional<String> requestId = response.getResponseQuery().getRequestId();
      logger.info(lang.entxt("LOG_ONE_VALUE", requestId));

      /* If the requestId exists, save it */
      if (requestId.isPresent())
        requestCache.saveRequestId(requestId.get(), config);

      return response;
    } finally {
      logger.info(lang.entxt("STOP"));
    }
  }

  /**
   * Poll for the gold-image to be available.
   *
   * @param response The current state of the queued request.
   * @return the response containing the image if it is available.
   * @throws UPDATER107 the last response does not have a valid downloadImage element.
   */
  UpdaterJsonResponse waitForGoldImage(UpdaterJsonResponse response)
      throws UPDATER104, UPDATER105, UPDATER108, UPDATER107, HTTP100, InterruptedException {

    logger.info(lang.entxt("START"));

    // Leaves only by returning a completed, successful response with an image, or by throwing.
    while (true) {
      final UpdaterJsonResponseQuery responseQuery = response.getResponseQuery();
      final Optional<RequestStatusValue> requestStatusValueOpt = responseQuery.getRequestStatusValue();
      final String requestMessage = responseQuery.getMessage().orElse(lang.txt("URD_NO_MESSAGE"));
      logger.info(lang.entxt("LOG_TWO_VALUES", requestStatusValueOpt, requestMessage));
      // A response without any status is treated as a failure, not as still running.
      if (!requestStatusValueOpt.isPresent()) {
        throw new UPDATER107(lang.txt("URD_NO_STATUS", requestMessage));
      }

      final RequestStatusValue requestStatusValue = requestStatusValueOpt.get();
      if (requestStatusValue == RequestStatusValue.COMPLETED) {
        final UpdaterJsonResponseQuery completedQuery = response.getResponseQuery();
        // Completed alone is not enough: an absent or non-SUCCESS response status fails with the
        // server's message.
        if (completedQuery.getResponseStatus().orElse(null) != ResponseStatusValue.SUCCESS) {
          throw new UPDATER107(completedQuery.getMessage().orElse(lang.txt("URD_NO_MESSAGE")));
        }

        if (!completedQuery.getDownloadImage().isPresent()) {
          throw new UPDATER107(lang.txt("URD_NO_IMAGE"));
        }
        logger.info(lang.entxt("STOP"));
        return response;
      }

      if (requestStatusValue == RequestStatusValue.REJECTED || requestStatusValue == RequestStatusValue.INVALIDREQUEST) {
        throw new UPDATER107(lang.txt("URD_REQUEST_REJECTED", requestMessage));
      }

      /* Not finished yet. Wait and check again */
      pollWait(POLLING_WAIT_TIME);

      // Only a pending status fetches a new state; any other status that reaches here loops again
      // with the same response.
      if (requestStatusValue == RequestStatusValue.PENDING) {
        final Optional<String> pollingUri = responseQuery.getPollingUri();
        logger.info(lang.entxt("LOG_ONE_VALUE", pollingUri));
        if (!pollingUri.isPresent())
          throw new UPDATER107(lang.txt("URD_NO_URL", requestMessage));

        final UpdaterJsonResponse newResponse = updater.poll(pollingUri.get(), regInfo);
        final UpdaterJsonResponseQuery newResponseQuery = newResponse.getResponseQuery();

        /*
         * If no polling url and the status is Pending then this is a bug in the service. Keep the previous
         * response so its polling url is used again.
         */
        final boolean serviceBug = !newResponseQuery.getPollingUri().isPresent()
            && newResponseQuery.getRequestStatusValue().orElse(null) == RequestStatusValue.PENDING;
        logger.info(lang.entxt("LOG_ONE_VALUE", serviceBug));
        if (!serviceBug) {
          response = newResponse;
        }
      }
    }
  }

  /**
   * Add the download file to the collection to download.
   *
   * @param response the response containing the download image file.
   */
  UpdaterGoldImagePatch addFilesToDownload(UpdaterJsonResponse response) throws UPDATER107 {
    logger.info(lang.entxt("START"));
    // Checked again because callers may pass a response that did not come through
    // waitForGoldImage.
    final Optional<UpdaterJsonResponse.ResponseElement.Image> downloadImageOpt = response.getResponseQuery().getDownloadImage();
    if (!downloadImageOpt.isPresent()) {
      throw new UPDATER107(lang.txt("URD_NO_IMAGE"));
    }
    final String downloadUrl = downloadImageOpt.get().getUrl();
    final String size = downloadImageOpt.get().getSize();

    // Single-entry map keyed by the algorithm name, holding the server's SHA-256 checksum.
    final Map<String, String> digestMap = Collections.singletonMap("SHA-256", downloadImageOpt.get().getSha256Checksum());

    final String ruVersion = prefixInfo.getVersionToUse();
    // The local file name comes from the config and the RU version, so the same version always
    // maps to the same path.
    final Path file = PatchUtilities.getGoldImageName(config, ruVersion);
    try {
      // For a version value of 19.21 the display name becomes "Gold Image - 19.21".
      return new UpdaterGoldImagePatch(String.format("Gold Image - %s", ruVersion), ruVersion, new UpdaterGoldImage(file, size,
          downloadUrl, digestMap, logger));
    } finally {
      logger.info(lang.entxt("STOP"));
    }
  }

  /**
   * Get a list of additional bug numbers to include when downloading bug-specific one-offs.
   *
   * @return the additional bug numbers to include.
   */
  List<Integer> getAdditionalBugNumbers() throws UPDATER109, UPDATER110, UPDATER114 {
    // These locals shadow the fields: lang is the same singleton, but prefixInfo comes from get,
    // so the release map and extra bugs are updated only when an entry exists.
    final Language lang = Language.getInstance();
    logger.info(lang.entxt("START"));

    final Optional<UpdaterInfoPerPrefix> prefixInfo = UpdaterInfoPerPrefix.get(config);
    prefixInfo.ifPresent(info -> info.updateReleaseMap(config));

    // Records are loaded before the locators run and written back after the loop; if any locator
    // throws, the write is skipped.
    AruMapManager.getInstance().readRecordsFromFile();
    final List<Integer> bugs = new ArrayList<>();
    for (final PatchLocator locator : PatchUtilities.getPatchLocators(config, logger)) {
      logger.info(lang.entxt("LOG_ONE_VALUE", Utilities.getClassName(locator)));

      // Base-image, RU and OPatch locators add no bug numbers.
      if ((locator instanceof ApplyBaseImage) || (locator instanceof ApplyRU) || (locator instanceof ApplyOPatch)) {
        logger.info(lang.entxt("URD_SKIP_CLASS", Utilities.getClassName(locator)));
        continue;
      }
      // One-off patch numbers count only when gold-image mode is ALL; otherwise a notice is logged
      // and the locator is skipped.
      if (locator instanceof ApplyPatchNumber && config.getDownloadGoldImage() != GoldImage.ALL) {
        logger.infoBoth("URD_NO_ONE_OFFS");
        logger.info(lang.entxt("URD_SKIP_CLASS", Utilities.getClassName(locator)));
        continue;
      }
      try {
        final List<AruPatchDownload> filesToDownload = locator.getFilesToDownload(config);
        // Checked after collecting files, so a locator that broke a rule fails the whole
        // collection even if it returned files.
        if (locator.getBrokenRuleDetails().isPresent()) {
          /* A broken rule means the collected data is not reliable */
          throw new UPDATER114(locator.getBrokenRuleDetails().get());
        }
        // Each bug id is narrowed to int, and duplicates across locators are kept.
        filesToDownload.forEach(p -> bugs.add((int) p.getPatch().getBugId()));
      } catch (UPDATER114 e) {
        // Propagated unwrapped so it keeps its own details; other library and IO errors are
        // wrapped into UPDATER114.
        throw e;
      } catch (CommonException | IOException e) {
        throw new UPDATER114(e);
      }
    }

    logger.info(lang.entxt("LOG_ONE_VALUE", bugs));
    logger.info(lang.entxt("LOG_ONE_VALUE", AruMapManager.getInstance().getRecords()));
    AruMapManager.getInstance().writeRecordsToFile();
    prefixInfo.ifPresent(info -> info.addExtraBugs(bugs));
    logger.info(lang.entxt("LOG_ONE_VALUE", bugs));

    logger.info(lang.entxt("STOP"));
    return bugs;
  }

  /**
   * Sleep for a bit.
   *
   * @param waitDuration the duration to sleep.
   */
  void pollWait(final Duration waitDuration) throws InterruptedException {

    logger.info(lang.entxt("LOG_ONE_VALUE", waitDuration));
    // Only whole seconds are slept, so any fraction of the duration is dropped; an interrupt
    // raises InterruptedException, which leaves call and clears the cache.
    TimeUnit.SECONDS.sleep(waitDuration.getSeconds());
    logger.info(lang.entxt("STOP"));
  }

  Optional<UpdaterJsonResponse> getCachedRequest() {
    logger.info(lang.entxt("START"));
    try {
      final Optional<CacheData> cacheData = requestCache.getCacheData(config);
      logger.info(lang.entxt("LOG_ONE_VALUE", cacheData.map(CacheData::getRequestId).orElse("-1")));

      if (cacheData.isPresent()) {
        // The poll URL is the request site, a slash and the stored id; for example, site S and id
        // 123 give "S/123".
        final String pollUrl = String.format("%s/%s", OracleUpdater.getInstance().siteToUse.getRequestSite(),
            cacheData.get().getRequestId());

        final UpdaterJsonResponse response = updater.poll(pollUrl, regInfo);
        /*
         * Only use if this returns a gold-image right now or a pending status message. An error shouldn't cause worry as we
         * can just make a new request.
         */
        final RequestStatusValue requestStatusValue = response.getResponseQuery().getRequestStatusValue().orElse(null);
        final boolean completedSuccess = requestStatusValue == RequestStatusValue.COMPLETED
            && response.getResponseQuery().getDownloadImage().isPresent();
        final boolean pending = requestStatusValue == RequestStatusValue.PENDING;

        logger.info(lang.entxt("LOG_THREE_VALUES", completedSuccess, pending, response.getResponseQuery().getMessage()));

        // Any other status falls through to empty, so call submits a new request.
        if (completedSuccess || pending)
          return Optional.of(response);
      }
    } catch (UPDATER104 | UPDATER105 | UPDATER108 | HTTP100 | IOException | NoSuchAlgorithmException e) {
      // Only these failures are logged and turned into an empty result; other exceptions leave the
      // constructor.
      logger.warn(lang.entxt("URD_CACHED_RESPONSE_FAILED"), e);
    } finally {
      logger.info(lang.entxt("STOP"));
    }

    return Optional.empty();
  }

  /**
   * True when the constructor found a reusable cached request, meaning call will not submit a new
   * one.
   */
  boolean usingCachedRequest() {
    return cachedResponse != null;
  }
}
