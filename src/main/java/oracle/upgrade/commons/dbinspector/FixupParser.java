package oracle.upgrade.commons.dbinspector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * The FixUp parser that will parse the checks log and extract the fixups
 *
 * @param <STAGE> the stage
 */
public class FixupParser<STAGE extends Enum<STAGE> & StageMethods> {

    private final CommonConfig config;
    private final IDbiUtils<?, STAGE, ?, ?> dbiUtils;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();

    /**
     * Create new instance of {@link FixupParser}
     *
     * @param config    the config
     * @param logger    the logger to log
     * @param dbiUtils the db inspector utils
     */
    public FixupParser(CommonConfig config,
                       UpgLogger logger,
                       IDbiUtils<?, STAGE, ?, ?> dbiUtils) {
        this.config = config;
        this.dbiUtils = dbiUtils;
        this.logger = logger;
    }

    /**
     * Parse the log containing list of checks
     *
     * @param stage   the stage for the operation
     * @param logFile the log file name
     * @return the map extracted from the logFile
     * @throws IOException thrown in case of issues while fetching from the log file
     */
    public Map<String, List<FxEntry<STAGE>>> parse(STAGE stage,
                                                   String logFile) throws IOException {
        Map<String, List<FxEntry<STAGE>>> tempMap = fullListOfFxEntries(logFile, stage);
        for (Map.Entry<String, List<FxEntry<STAGE>>> map : tempMap.entrySet()) {
            map.getValue().removeIf(fxEntry -> fxEntry.getStage() != stage);
        }
        return tempMap;
    }

    /**
     * Extract the full list of fixup entries
     *
     * @param logFile the log file name
     * @param stage   the stage for the operation
     * @return the map extracted from the logFile. Note, the containers names in the map keys take into account the
     * PDBs rename map if enabled
     * @throws IOException thrown in case of issues while fetching from the log file
     */
    public Map<String, List<FxEntry<STAGE>>> fullListOfFxEntries(String logFile,
                                                                 STAGE stage) throws IOException {
        File log = new File(logFile);
        if (!log.canRead()) {
            throw new IOException(lang.entxt("FILE_NOT_READABLE", logFile));
        }
        Map<String, List<FxEntry<STAGE>>> fixUpsFromCheckList = new LinkedHashMap<>();
        populateFixUpsFromCheckList(logFile, fixUpsFromCheckList);

        // return without PDB rename
        if (!config.getCommonWorkOption().pluginBeforeUpgrade()) {
            return fixUpsFromCheckList;
        }
        // also return without PDB rename
        if (stage.isPost()) {
            return fixUpsFromCheckList;
        }

        logger.info(lang.entxt("FUP_M2", config.getSid()));
        Map<String, List<FxEntry<STAGE>>> fixUpsFromCheckListWithPDBRename = new LinkedHashMap<>();
        for (Map.Entry<String, List<FxEntry<STAGE>>> entry : fixUpsFromCheckList.entrySet()) {
            String oldPDBName = entry.getKey();
            String newPDBName = dbiUtils.translateName(oldPDBName)
                    .orElseThrow(() -> new IllegalArgumentException(oldPDBName));
            logger.info(lang.entxt("FUP_M1", oldPDBName, newPDBName));
            List<FxEntry<STAGE>> fixUpsForPDB = entry.getValue();
            fixUpsFromCheckListWithPDBRename.put(newPDBName, fixUpsForPDB);
        }
        return fixUpsFromCheckListWithPDBRename;
    }

    /* --- Private methods --- */

    private void populateFixUpsFromCheckList(String logFile, Map<String, List<FxEntry<STAGE>>> targets) throws IOException {
        Pattern containerPattern = Pattern.compile("(?i)\\[\\s*container\\s*]\\s+\\[([\\w_$-]+)]\\s*");
        Pattern checknamePattern = Pattern.compile("(?i)\\[\\s*checkname\\s*]\\s+([\\w_]+)\\s*");
        Pattern stagePattern = Pattern.compile("(?i)\\[\\s*stage\\s*]\\s+([\\w]+)\\s*");
        Pattern fixupAvailablePattern = Pattern.compile("(?i)\\[\\s*fixup_available\\s*]\\s+(\\w+)");
        Pattern runfixPattern = Pattern.compile("(?i)\\[\\s*runfix\\s*]\\s+(!?[\\w/]+)");
        Pattern severityPattern = Pattern.compile("(?i)\\[\\s*severity\\s*]\\s+([\\w/]+)");

        try (
                FileReader fileReader = new FileReader(logFile);
                BufferedReader bufReader = new BufferedReader(fileReader)
        ) {
            // Temporary helpers
            String container = null;
            String checkname = null;
            STAGE iStage = null;
            FxRun runFix = null;
            String severity = null;
            String fixUpAvailable = null;

            // Now match
            String sCurrentLine;
            while ((sCurrentLine = bufReader.readLine()) != null) {
                // [Container]
                Matcher conNameMatcher = containerPattern.matcher(sCurrentLine);
                if (conNameMatcher.find()) {
                    if (container != null && targets.get(container).size() == 0) {
                        targets.remove(container);
                    }
                    container = conNameMatcher.group(1);
                    targets.put(container, new ArrayList<>());
                    continue;
                }
                // [CheckName]
                Matcher checkNameMatcher = checknamePattern.matcher(sCurrentLine);
                if (checkNameMatcher.find()) {
                    checkname = checkNameMatcher.group(1);
                    continue;
                }
                // [Stage]
                Matcher stageMatcher = stagePattern.matcher(sCurrentLine);
                if (stageMatcher.find()) {
                    iStage = dbiUtils.stageValueOf(stageMatcher.group(1));
                    continue;
                }
                // [FIXUP_AVAILABLE]
                Matcher fixAvailableMatcher = fixupAvailablePattern.matcher(sCurrentLine);
                if (fixAvailableMatcher.find()) {
                    fixUpAvailable = fixAvailableMatcher.group(1);
                    continue;
                }
                // [RUNFIX]
                Matcher runFixMatcher = runfixPattern.matcher(sCurrentLine);
                if (runFixMatcher.find()) {
                    String runFixStr = runFixMatcher.group(1).toUpperCase();
                    if (runFixStr.equals(FxRun.NO.name()) || runFixStr.equals(FxRun.YES.name())) {
                        runFix = FxRun.valueOf(runFixStr);
                    } else if (runFixStr.equals("_" + FxRun.SKIP.name()) || runFixStr.equals(FxRun.SKIP.name())) {
                        runFix = FxRun.SKIP;
                    } else if (runFixStr.equals("N/A")) {
                        runFix = FxRun.NOT_AVAILABLE;
                    } else {
                        runFix = FxRun.NO;
                    }
                    continue;
                }
                // [Severity]
                Matcher severityMatcher = severityPattern.matcher(sCurrentLine);
                if (severityMatcher.find()) {
                    severity = severityMatcher.group(1);
                    continue;
                }
                // Add fixup
                boolean recordIsComplete = Objects.nonNull(container)
                        && Objects.nonNull(checkname)
                        && Objects.nonNull(iStage)
                        && Objects.nonNull(runFix)
                        && Objects.nonNull(severity)
                        && Objects.nonNull(fixUpAvailable);

                if (!recordIsComplete) {
                    continue;
                }
                // At this point we have collected enough info
                boolean available = fixUpAvailable.equalsIgnoreCase("yes");
                FxEntry<STAGE> fxEntry = FxEntry.newInstance(checkname, iStage, available, runFix, severity);
                targets.get(container).add(fxEntry);

                // Clean for next record
                checkname = null;
                iStage = null;
                fixUpAvailable = null;
                runFix = null;
                severity = null;
            }

        }
    }
}
