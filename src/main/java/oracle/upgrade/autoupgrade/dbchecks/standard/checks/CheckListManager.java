/*
 * Loads a check list file into the job context, once for each container that the configuration
 * names. processFile is the entry point. populateFixUpsList returns an empty map for "N/A"; for
 * any other path, createFixupLists parses the file with FixupParser into a map from container name
 * to FxEntry list, and logFixUps logs that map. processFile then saves each container's list in
 * that container's context under fix_ups_list. It saves the same list again under the translated
 * name whenever dbiUtils.translateName returns one.
 */
package oracle.upgrade.autoupgrade.dbchecks.standard.checks;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.commons.boot.ContextMapper;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.COM117;
import oracle.commons.utils.errors.COM118;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;
import oracle.upgrade.commons.dbinspector.FixupParser;
import oracle.upgrade.commons.dbinspector.FxEntry;

/**
 * Loads the entries of a check list into the context of each container
 *
 * @param <CONFIG>  DeployConfig or MigrateConfig
 * @param <STAGE> DeployJobStage or MigrateJobStage
 * @param <JOB>     DeployJob or MigrateJob
 * @param <CONTEXT> DeployJobContext or MigrateJobContext
 */
public class CheckListManager<
    CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods,
    CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends
    CommonBackBone<STAGE, CONTEXT, JOB> {

    private final CONFIG config;

    /**
     * Copied from the job when the instance is built and handed to the parser, so the job's stage
     * at construction time decides which stage the entries are parsed for.
     */
    private final STAGE stage;

    private final IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils;

    private final UpgLogger logger;

    private final Language lang = Language.getInstance();

    private CheckListManager(CONFIG config, JOB job, IDbiUtils<CONFIG, STAGE, CONTEXT,
                                                              JOB> dbiUtils, UpgLogger logger) {
        super(job, logger);
        this.config = config;
        this.stage = this.getJob().getStage();
        this.dbiUtils = dbiUtils;
        this.logger = logger;
    }

    public static <
        CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods,
        CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
    CheckListManager<?, ?, ?, ?> newInstance(CONFIG config, JOB job, UpgLogger logger,
                                             IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils) {
        // Callers get a wildcard-typed instance, which is enough because only processFile is
        // public.
        return new CheckListManager<>(config, job, dbiUtils, logger);
    }

    /**
     * This is the entry point
     *
     * @param checkList location of the check list file
     * @throws CommonException when the check list cannot be parsed
     */
    public void processFile(String checkList) throws CommonException {
        logger.info(lang.entxt("START"));
        Map<String, List<FxEntry<STAGE>>> checkListMap = populateFixUpsList(checkList);
        // Iterates the configured container names, not the map keys, so map entries for containers
        // the configuration does not name are never saved.
        for (String conName : dbiUtils.configToConNames()) {
            if (!checkListMap.containsKey(conName)) {
                logger.info(lang.entxt("CLM_MX3", conName));
                continue;
            }

            Optional<List<FxEntry<STAGE>>> opcEntries =
                getFromConName(conName, ContextMapper.getCommonContext(
                    ContextMapper.CommonContext.fix_ups_list));
            // A list already in the context is kept when a real check list file is configured.
            // When the configured file is "N/A", as when ChecksController feeds back its generated
            // report, the earlier list is overwritten.
            if (opcEntries.isPresent() &&
                !config.getCheckListFile().equalsIgnoreCase("N/A")) {
                logger.info(lang.entxt("CLM_MX2", conName));
                continue;
            }

            List<FxEntry<STAGE>> list = checkListMap.get(conName);
            logger.info(lang.entxt("CLM_MX4", list.size(), conName));
            // The same list object is saved under the container name and, below, under its
            // translated name, so both context entries share one list.
            saveToConName(conName, ContextMapper.getCommonContext(
                ContextMapper.CommonContext.fix_ups_list), list);

            Optional<String> opcFuturePDBName = dbiUtils.translateName(conName);
            if (opcFuturePDBName.isPresent()) {
                logger.info(lang.entxt("CLM_MX4", list.size(), opcFuturePDBName.get()));
                saveToConName(opcFuturePDBName.get(), ContextMapper.getCommonContext(
                    ContextMapper.CommonContext.fix_ups_list), list);
            } else {
                logger.info(lang.entxt("CLM_MX5", conName));
            }
        }
        logger.info(lang.entxt("END"));
    }

    private Map<String, List<FxEntry<STAGE>>> populateFixUpsList(String checklistLocation) throws
        CommonException {
        // Exact, case-sensitive match, unlike the case-insensitive test in processFile; an empty
        // map makes processFile skip every container.
        if (checklistLocation.equals("N/A")) {
            logger.info(lang.entxt("FTM_M8"));
            return Collections.emptyMap();
        } else {
            logger.info(lang.entxt("FTM_M9", checklistLocation));
        }
        Map<String, List<FxEntry<STAGE>>> fixUpsList = createFixupLists(checklistLocation);
        logFixUps(fixUpsList);
        return fixUpsList;
    }

    private void logFixUps(Map<String, List<FxEntry<STAGE>>> fixUpsList) {
        for (Map.Entry<String, List<FxEntry<STAGE>>> entries : fixUpsList.entrySet()) {
            String conName = entries.getKey();
            List<FxEntry<STAGE>> fixUps = entries.getValue();
            // Entries whose stage is neither pre nor post appear in neither string; with no
            // matches the joined string is empty, e.g. checks A(pre) and B(post) log "A" and "B".
            String preFixUps =
                fixUps.stream().filter(fx -> fx.getStage().isPre()).map(FxEntry::getCheckName)
                    .collect(Collectors.joining(","));
            String postFixUps =
                fixUps.stream().filter(fx -> fx.getStage().isPost()).map(FxEntry::getCheckName)
                    .collect(Collectors.joining(","));
            logger.info(lang.entxt("FTM_M21", conName, preFixUps, postFixUps));
        }
    }

    private Map<String, List<FxEntry<STAGE>>> createFixupLists(String rawCheckListFile) throws
        CommonException {
        logger.info(lang.entxt("AUC_2", rawCheckListFile));
        // An empty path is rejected with COM118 before any parsing is attempted.
        if (rawCheckListFile == null || rawCheckListFile.equals("")) {
            throw new COM118();
        }
        try {
            FixupParser<STAGE> fixupParser = new FixupParser<STAGE>(config, logger, dbiUtils);
            return fixupParser.fullListOfFxEntries(rawCheckListFile, stage);
        } catch (Exception e) {
            throw new COM117(e);
        }
    }

}
