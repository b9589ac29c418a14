/*
 * Collects TDE password information for a set of upgrade configurations. Construction submits
 * analysis tasks to a fixed thread pool: one for each selected source container of each config,
 * and one for each distinct target CDB of configs that are neither in-place nor PDB upgrades. It
 * then shuts the pool down. populateList, reached through getPasswordInfo, waits for the tasks and
 * merges their results with BasicTdeInfoCombiner. The result is a TDEPasswordInfo list sorted by
 * display name and kept for later calls.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import oracle.commons.pojo.CommonConfig;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;

class TDEPasswordInfoPopulator {
    private final KeyStore keystore;
    private final List<? extends CommonConfig> ucList;
    /**
     * Maps each target CDB name to the configs that use it; filled in the constructor and turned
     * into target-to-SID lists in populateList.
     */
    private final Map<String, List<CommonConfig>> targetMap = new HashMap<>();

    private final List<TDEPasswordInfo> tdePasswordInfoList = new ArrayList<>();
    private final ExecutorService service;
    /**
     * Holds source tasks first, then target tasks, in submission order; results are read back in
     * this order.
     */
    private final List<Future<BasicTdeInfo>> futures = new ArrayList<>();
    private final PasswordConsoleUtils utils;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();

    TDEPasswordInfoPopulator(
            List<? extends CommonConfig> ucList,
            List<Container> containers,
            KeyStore keyStore, UpgLogger logger,
            int poolsize) {
        keystore = keyStore;
        this.ucList = ucList;
        this.utils = new PasswordConsoleUtils(logger);
        this.logger = logger;

        this.service = Executors.newFixedThreadPool(poolsize);

        // source for container configs

        ucList.forEach(uc -> {
            List<Container> pdbList = uc.getContainerList();

            pdbList.forEach(c -> {
                // A null container list selects every container of the config.
                if (containers == null || containers.contains(c)) {
                    futures.add(service.submit(BasicTdeTask.analyzeSource(uc, c, logger)));
                }
            });
        });

        // target cdbs, skipping in-place and PDB upgrades

        final List<String> distinctTargets = ucList.stream()
                .filter(uc -> !uc.getCommonWorkOption().isInPlaceUpgrade() && !uc.getCommonWorkOption().isPdbUpgrade())
                .map(CommonConfig::getTargetCdb)
                .distinct()
                .collect(Collectors.toList());

        distinctTargets.forEach(targetCdb -> {
            // Groups every config whose target CDB matches, including configs the filter above
            // excluded.
            List<CommonConfig> configs = ucList.stream().filter(uc -> uc.getTargetCdb().equals(targetCdb)).collect(Collectors.toList());
            targetMap.put(targetCdb, configs);
        });

        targetMap.forEach((targetCdb, configs) ->
                futures.add(service.submit(BasicTdeTask.analyzeTargetCDB(configs, logger))));

        // Accepts no further tasks, so awaitTermination in populateList can return once the
        // submitted ones finish.
        service.shutdown();
    }

    List<TDEPasswordInfo> getPasswordInfo() {
        populateList();
        return tdePasswordInfoList;
    }

    /**
     * Matches the SID ignoring case and the PDB name ignoring case, with a null name on either
     * side treated as "N/A". Without exactMatchOnly, the combined UNITED_CONTAINER entry also
     * matches. Among matches, the greatest by TDEUtils.sortByContainer is returned.
     */
    Optional<TDEPasswordInfo> getPasswordInfo(String sid, String conName, boolean exactMatchOnly) {
        return getPasswordInfo().stream()
                .filter(pwInfo -> pwInfo.getSid().equalsIgnoreCase(sid))
                .filter(tdeInfo -> {
                    final String infoConName = TDEUtils.getPdbNameFromContainerOrNull(tdeInfo.getContainer());
                    final String name1 = infoConName != null ? infoConName : "N/A";
                    final String name2 = conName != null ? conName : "N/A";

                    if (name1.equalsIgnoreCase(name2)) {
                        return true;
                    }

                    return (!exactMatchOnly && tdeInfo.getContainer() == BasicTdeInfoCombiner.UNITED_CONTAINER);
                })
                .max((pwInfo1, pwInfo2) -> TDEUtils.sortByContainer(pwInfo1.getContainer(), pwInfo2.getContainer()));

    }

    /**
     * Synchronized, so concurrent callers populate the list at most once. The cache test is a
     * non-empty list, so an empty result lets a later call rerun the merge against the
     * already-terminated pool.
     */
    private synchronized void populateList() {
        if (!tdePasswordInfoList.isEmpty()) {
            logger.info(lang.entxt("PIP_ALREADY_DONE"));
            return;
        }

        if (!service.isTerminated()) {
            logger.info(lang.entxt("PIP_AWAITING_RESULTS"));
        }

        try {
            final LocalDateTime start = LocalDateTime.now();
            // Waits up to 60 minutes; on timeout the elapsed seconds are still logged before
            // IllegalStateException is thrown.
            final boolean timeOut = !service.awaitTermination(60, TimeUnit.MINUTES);
            final long timeElapsed = start.until(LocalDateTime.now(), ChronoUnit.SECONDS);

            if (ucList.size() == 1) {
                logger.info(lang.entxt("PIP_TIME_WITH_DB_NAME", ucList.get(0).getDbName(), timeElapsed));
            } else {
                logger.info(lang.entxt("PIP_TIME_WITHOUT_DB_NAME", timeElapsed));
            }

            if (timeOut) {
                final String exceptionMessage;

                if (ucList.size() == 1) {
                    exceptionMessage = lang.txt("PIP_TIME_OUT_WITH_DB_NAME", ucList.get(0).getDbName());
                } else {
                    exceptionMessage = lang.txt("PIP_TIME_OUT_WITHOUT_DB_NAME");
                }

                throw new IllegalStateException(exceptionMessage);
            }
        } catch (InterruptedException e) {
            // On interrupt the list stays empty and the method returns after telling the user.
            Thread.currentThread().interrupt();
            utils.printToScreenAndLog("PIP_RESULTS_FAILURE");
            return;
        }

        final List<BasicTdeInfo> basicInfoList = new ArrayList<>();

        for (Future<BasicTdeInfo> future : futures) {
            try {
                // The pool has terminated, so get does not wait. A task that threw is logged and
                // skipped, and its info is absent from the combined list.
                basicInfoList.add(future.get());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                logger.warn(lang.entxt("UNEXPECTED_ERR"), e);
            }
        }

        final List<String> sidList = ucList.stream().map(CommonConfig::getSid).collect(Collectors.toList());

        final Map<String, List<String>> targetSidMap = new HashMap<>();
        // The lambda parameters shadow the fields: here sid is the target CDB and ucList is that
        // target's configs.
        targetMap.forEach((sid, ucList) -> {
            final List<String> childSidList = ucList.stream().map(CommonConfig::getSid).collect(Collectors.toList());
            targetSidMap.put(sid, childSidList);
        });

        tdePasswordInfoList.addAll(new BasicTdeInfoCombiner(basicInfoList, keystore, logger)
                .combineAndPopulate(sidList, targetSidMap));

        // Key example: SID "cdb1" with PDB "pdb1" sorts as "CDB1.PDB1", and with no PDB as
        // "CDB1.".
        tdePasswordInfoList.sort(Comparator.comparing(
                pwInfo -> String.format("%s.%s", pwInfo.getOracleSidDisplay(), pwInfo.getContainerNameDisplay()).toUpperCase()));
    }
}
