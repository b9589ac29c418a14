package oracle.patch.updater;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commonx.config.CLILink;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.utils.ux.ProgressBar;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.PatchSettingsGear;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.patchzip.ZipUtils;
import oracle.patch.utils.errors.UPDATER100;
import oracle.patch.utils.errors.UPDATER105;
import oracle.patch.utils.errors.UPDATER107;
import oracle.patch.utils.errors.UPDATER109;
import oracle.patch.utils.errors.UPDATER110;
import oracle.patch.utils.errors.UPDATER112;
import oracle.patch.utils.errors.UPDATER114;

public class UpdaterRequestDownload extends CLILink<PatchSettingsGear> {

    private UpgLogger logger = Utilities.getNoLoggingLogger();
    private final Language lang = Language.getInstance();

    public static final Map<PatchConfig, UpdaterGoldImagePatch> patchConfigUpdaterDownloadableFileMap = new HashMap<>();

    @Override
    public void process(PatchSettingsGear gear) {
        // Setup the logger
        logger = OracleUpdater.getInstance().getLogger();
        logger.info(lang.entxt("START"));

        DeployMode deployMode = gear.getDeployMode();
        // if create home, then ignore
        if (deployMode == DeployMode.CREATE_HOME) {
            return;
        }

        try {
            patchConfigUpdaterDownloadableFileMap.putAll(process_(deployMode));
        }
        catch (UPDATER100 | UPDATER105 | UPDATER107 | UPDATER109 | UPDATER110 | UPDATER112 | UPDATER114 e) {
            throw new ConfigurationError(e.getCustomCause(false), e);
        }
        catch (IOException e) {
            throw new ConfigurationError(e.getLocalizedMessage(), e);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ConfigurationError(e.getMessage(), e);
        }
        finally {
            logger.info(lang.entxt("STOP"));
        }
    }

    Map<PatchConfig, UpdaterGoldImagePatch> process_(DeployMode deployMode)
            throws UPDATER100, UPDATER105, UPDATER107, UPDATER109, UPDATER110, UPDATER112, UPDATER114,
            InterruptedException, IOException {
        logger.info(lang.entxt("START"));

        // Find just the configs that we can do a downloadable request operation with
        List<PatchConfig> configsToProcess = PatchUtilities.configsUsingUpdaterService().stream()
                // Only those patches who want to download the files
                .filter(config -> config.isDownload() || deployMode.isDownload())
                .collect(Collectors.toList());
        logger.info(lang.entxt("LOG_ONE_VALUE", configsToProcess.size()));

        if (configsToProcess.isEmpty())
            return Collections.emptyMap();

        // Fire up an updater instance
        OracleUpdater updater = OracleUpdater.getInstance();
        UpdaterRegisterInfo regInfo = updater.register(true);

        // Make sure the user knows the system was able to connect to ARU
        StdUtil.print(Constants.NEW_LINE + lang.txt("URD_CONNECTED") + " ");

        // -- Spin while we communicate with the server
        ExecutorService backgroundService = Executors.newFixedThreadPool(1);
        // Map the PatchConfig's to the awaiting downloads of information
        Map<PatchConfig, Future<Optional<UpdaterGoldImagePatch>>> futures = new HashMap<>();
        try {
            Future<?> initialSpin = backgroundService.submit(new ProgressBar("N/A", "JUST_SPIN"));
            // Make the requests
            Map<PatchConfig, WaitForDownloadRequest> downloadRequests = new HashMap<>();
            for (PatchConfig config : configsToProcess) {
                WaitForDownloadRequest downloadRequest = new WaitForDownloadRequest(updater, regInfo, config, logger);
                downloadRequests.put(config, downloadRequest);
            }
            // Stop the initial spin
            try {
                initialSpin.cancel(true);
                initialSpin.get(5L, TimeUnit.SECONDS);
            }
            catch (CancellationException | TimeoutException | ExecutionException ignored) {
                // Expected once the spinner has been cancelled
            }

            // Tell the user whether any of the requests are being resumed
            boolean noResumes = downloadRequests.values()
                    .stream()
                    .noneMatch(WaitForDownloadRequest::usingCachedRequest);
            String msg = lang.txt(noResumes ? "URD_START_REQUESTING" : "URD_START_REQUESTING_RESUMED");
            StdUtil.print(msg + " ");

            // Spin while the requests are being made
            backgroundService.submit(new ProgressBar("N/A", "JUST_SPIN"));
            // Create a new thread pool to manage the concurrent requests
            ExecutorService requestService = Executors.newFixedThreadPool(configsToProcess.size());
            // Submit the concurrent requests to the thread pool
            downloadRequests.forEach((k, v) -> futures.put(k, requestService.submit(v)));
            // Wait for the thread pool to finish up
            requestService.shutdown();
            requestService.awaitTermination(5L, TimeUnit.HOURS);
        }
        finally {
            // Interrupt the spinner while we stop the progress bar
            backgroundService.shutdownNow();
        }
        backgroundService.awaitTermination(1L, TimeUnit.SECONDS);

        StdUtil.print(Constants.NEW_LINE);

        // Store the response of when all requests are done
        Map<PatchConfig, UpdaterGoldImagePatch> filesToDownload = new HashMap<>();
        // Iterate over the original configs
        for (Map.Entry<PatchConfig, Future<Optional<UpdaterGoldImagePatch>>> entry : futures.entrySet()) {
            PatchConfig config = entry.getKey();
            logger.info(lang.entxt("LOG_ONE_VALUE", config.getPrefix()));

            // Result of the request for this config
            Future<Optional<UpdaterGoldImagePatch>> future = entry.getValue();
            try {
                // Wait for the request to have succeeded
                Optional<UpdaterGoldImagePatch> patchToDownloadO = future.get();
                // If item is not present, skip it
                if (!patchToDownloadO.isPresent())
                    continue;

                // Get the patch to download
                filesToDownload.put(config, patchToDownloadO.get());
            }
            catch (ExecutionException e) {
                throw new UPDATER107(e.getCause());
            }
        }

        // Let the user know that all is good
        StdUtil.println(lang.txt("URD_REQUESTS_DONE"));
        // Clean up the file mappings
        ZipUtils.clearCache();
        // Log the information about the files
        filesToDownload.forEach((config, file) -> logger.info(lang.entxt("LOG_TWO_VALUES", config.getPrefix(), file)));

        logger.info(lang.entxt("STOP"));
        return filesToDownload;
    }
}
