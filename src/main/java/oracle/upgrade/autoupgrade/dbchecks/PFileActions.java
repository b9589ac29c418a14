/*
 * Keeps three parameter files for one database in step with the current build and database
 * settings: the before, during and after copies, whose paths PFileLocation derives from the
 * config. createPFiles generates the before file through a PFileReplicator and copies it into the
 * other two. updatePFiles reads a marker comment from each file and regenerates all three when a
 * file is missing, the build or content hash has changed, or a file is 24 hours old or more.
 * customPFiles and removeHiddenParameters then edit only the during and after files through
 * PFileManager, driven by the ParamModifier side of the config.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.boot.BootSettingConstants;
import oracle.commons.config.CommonSettings;
import oracle.commons.config.Settings;
import oracle.commons.io.pfile.PFileManager;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.ParamModifier;
import oracle.commons.utils.errors.COM109;
import oracle.commons.utils.errors.COM116;
import oracle.commons.utils.errors.COM131;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.SQL100;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.io.pfile.PFileEntry;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.commons.io.pfile.PFileLocation;
import oracle.upgrade.commons.io.pfile.PFileReplicator;

/**
 * Holds no state beyond the three resolved paths and the replicator, so the same instance must run
 * createPFiles before updatePFiles can reach its content-hash step.
 */
public class PFileActions {

    /**
     * Lang instance
     */
    private final Language lang = Language.getInstance();

    /**
     * Configuration and settings instances.
     */
    private final CommonSettings<?, ?, ?> settings = Settings.getInstance();

    /**
     * AutoUpgrade master logger
     */
    private final UpgLogger logger;

    /**
     * The config instance
     */
    private final CommonConfig config;

    /*
     * The pfiles
     */
    private final String duringUpgPFile;
    /**
     * The during and after files always start as byte copies of the before file and are the only
     * ones later edited by user and hidden-parameter changes.
     */
    private final String afterUpgPFile;
    private final String beforeUpgPFile;

    /*
     * PFile replicator
     */
    private PFileReplicator pFileReplicator;

    /**
     * Ctor for PFileActions
     *
     * @param config Configuration instance
     * @param logger Master logger for AutoUpgrade
     */
    public PFileActions(CommonConfig config, UpgLogger logger) {
        // The three paths are resolved once here; every later method works on these fixed strings,
        // so a config change after construction is not seen.
        this.config = config;
        this.logger = logger;
        this.beforeUpgPFile = PFileLocation.getBeforePFileLocation(config);
        this.duringUpgPFile = PFileLocation.getDuringPFileLocation(config);
        this.afterUpgPFile = PFileLocation.getAfterPFileLocation(config);
    }

    /**
     * The method tries to create the three pfiles. If the beforeUpgradePFile already exists it will not
     * be recreated.
     *
     * @throws IOException if the files could not be created
     */
    public void createPFiles() throws IOException, COM131, COM109 {

        // In POSTFIXUPS mode the method returns before assigning pFileReplicator, leaving it as it
        // was.
        if (settings.getDepMode() == DeployMode.POSTFIXUPS) {
            // No need to create new files
            return;
        }

        // The replicator is chosen by deploy mode: UPGRADE gets the upgrade-mode instance, every
        // other mode except POSTFIXUPS gets the plain one, both targeting the before path.
        if (settings.getDepMode() == DeployMode.UPGRADE) {
            pFileReplicator = PFileReplicator.newInstanceUpgMode(config, logger, beforeUpgPFile);
        } else {
            pFileReplicator = PFileReplicator.newInstance(config, logger, beforeUpgPFile);
        }

        File before;
        // An existing before file is reused as is; only a missing one is generated, and the path
        // returned by createPFile becomes the copy source.
        if (!Files.exists(Paths.get(beforeUpgPFile))) {
            before = new File(pFileReplicator.createPFile());
        } else {
            before = new File(beforeUpgPFile);
        }

        File during = new File(duringUpgPFile);
        // Files.copy refuses an existing target, so the exists check both avoids that exception
        // and keeps any edits already made to the during file.
        if (!during.exists()) {
            Files.copy(before.toPath(), during.toPath());
        }

        File after = new File(afterUpgPFile);
        // Same rule as the during file: an existing after file is kept untouched, a missing one
        // becomes a fresh copy of before.
        if (!after.exists()) {
            Files.copy(before.toPath(), after.toPath());
        }

    }

    /**
     * The goal of this method is to validate our PFiles before we use them. The files are recreated
     * if any of them is missing, if the build hash or the content hash stored in them differs from the
     * current ones, or if any of them is 24 hours old or older.
     */
    public void updatePFiles() throws IOException, CommonException {

        logger.info(lang.entxt("START"));

        File before = new File(beforeUpgPFile);
        File during = new File(duringUpgPFile);
        File after = new File(afterUpgPFile);

        // The three flags are checked in a fixed order of tests: existence, build hash, content
        // hash, then age; the first failing test regenerates everything and returns.
        boolean beforeNotExists = !before.exists();
        boolean duringNotExists = !during.exists();
        boolean afterNotExists = !after.exists();

        logger.info(lang.entxt("PFA_M9", beforeNotExists, duringNotExists, afterNotExists));

        /************************************************************/
        /* 1. We need all three files to continue                   */
        /************************************************************/
        if (beforeNotExists || duringNotExists || afterNotExists) {

            // All three files are deleted before createPFiles because createPFiles skips any file
            // that still exists; without the deletes a surviving before file would be copied again
            // instead of regenerated.
            logger.info(lang.entxt("PFA_M4", beforeNotExists, duringNotExists, afterNotExists, BootSettingConstants.UTILITY_NAME));
            deletePFile(beforeUpgPFile);
            deletePFile(duringUpgPFile);
            deletePFile(afterUpgPFile);
            createPFiles();
            // Hidden-parameter removal runs after every regeneration, because fresh copies would
            // otherwise bring those parameters back into the during and after files.
            removeHiddenParameters();
            return;
        }

        // Each scan yields the build and content hash stored in the file's marker comment, or
        // "N/A" for both when no marker line is found.
        PFileData pFileDataBefore = scanPFile(before);
        PFileData pFileDataDuring = scanPFile(during);
        PFileData pFileDataAfter = scanPFile(after);

        // A file without a marker keeps "N/A" as its build hash, which is compared as a plain
        // string against the current build hash.
        boolean beforeHash = isBuildHashDifferentToPFile(pFileDataBefore);
        boolean duringHash = isBuildHashDifferentToPFile(pFileDataDuring);
        boolean afterHash = isBuildHashDifferentToPFile(pFileDataAfter);

        logger.info(lang.entxt("PFA_M12", beforeHash, duringHash, afterHash));

        /************************************************************/
        /* 2. If build version diff, recreate                       */
        /************************************************************/
        if (beforeHash || duringHash || afterHash) {
            logger.info(lang.entxt("PFA_M5", beforeHash, duringHash, afterHash, BootSettingConstants.UTILITY_NAME));
            deletePFile(beforeUpgPFile);
            deletePFile(duringUpgPFile);
            deletePFile(afterUpgPFile);
            createPFiles();
            removeHiddenParameters();
            return;
        }

        /************************************************************/
        /* 3. if the content hash between the database and the      */
        /* pfile differ.                                            */
        /************************************************************/
        try {
            // This step uses pFileReplicator, which only createPFiles assigns. The current content
            // is summarised into one hash string and compared with the content hash recorded in
            // each file.
            Multimap<String, String> content = this.pFileReplicator.spfileContent();
            String currentContentHash = pFileReplicator.summary(content);
            boolean beforeContentHash = this.isContentHashDifferentToPFile(pFileDataBefore, currentContentHash);
            boolean duringContentHash = this.isContentHashDifferentToPFile(pFileDataDuring, currentContentHash);
            boolean afterContentHash = this.isContentHashDifferentToPFile(pFileDataAfter, currentContentHash);

            logger.info(lang.entxt("PFA_M10", beforeContentHash, duringContentHash, afterContentHash));

            if (beforeContentHash || duringContentHash || afterContentHash) {
                logger.info(lang.entxt("PFA_M7", beforeContentHash, duringContentHash, afterContentHash, BootSettingConstants.UTILITY_NAME));
                deletePFile(beforeUpgPFile);
                deletePFile(duringUpgPFile);
                deletePFile(afterUpgPFile);
                createPFiles();
                removeHiddenParameters();
                return;
            }
        } catch (SQLException e) {
            // A database failure while reading the current content surfaces as SQL100, and no file
            // is changed.
            throw new SQL100(e);
        }

        /************************************************************/
        /* 4. If our files are younger than one day, we don't touch */
        /************************************************************/
        LocalDateTime beforeM = LocalDateTime.ofInstant(Instant.ofEpochMilli(before.lastModified()), ZoneId.systemDefault());
        // Each last-modified time is converted to local date-time in the system zone and measured
        // against now.
        LocalDateTime duringM = LocalDateTime.ofInstant(Instant.ofEpochMilli(during.lastModified()), ZoneId.systemDefault());
        LocalDateTime afterM = LocalDateTime.ofInstant(Instant.ofEpochMilli(after.lastModified()), ZoneId.systemDefault());
        LocalDateTime now = LocalDateTime.now();
        // ChronoUnit.HOURS truncates, so a file written 23 hours 59 minutes ago gives 23 and is
        // kept, while one written exactly 24 hours ago gives 24 and counts as too old; a
        // modification time in the future gives a negative count and is never too old.
        boolean beforeIsTooOld = beforeM.until(now, ChronoUnit.HOURS) >= 24;
        boolean duringIsTooOld = duringM.until(now, ChronoUnit.HOURS) >= 24;
        boolean afterIsTooOld = afterM.until(now, ChronoUnit.HOURS) >= 24;
        logger.info(lang.entxt("PFA_M11", beforeIsTooOld, duringIsTooOld, afterIsTooOld));

        if (beforeIsTooOld || duringIsTooOld || afterIsTooOld) {
            logger.info(lang.entxt("PFA_M6", beforeIsTooOld, duringIsTooOld, afterIsTooOld, BootSettingConstants.UTILITY_NAME));
            deletePFile(beforeUpgPFile);
            deletePFile(duringUpgPFile);
            deletePFile(afterUpgPFile);
            createPFiles();
            // Unlike the earlier branches this one has no return, since it is the last step
            // anyway; when all checks pass, the files are left as they are.
            removeHiddenParameters();
        }

    }

    /**
     * Checks the build.hash in internal build.map with the build.hash we stored in the pfile comments.
     *
     * @param data data from the pfile
     * @return true if not equals
     */
    private boolean isBuildHashDifferentToPFile(PFileData data) throws COM116 {
        // The build map must contain "build.hash"; without it the method logs and throws COM116
        // rather than treating the files as outdated.
        Map<String, String> buildInfo = Settings.getInstance().getBuild();

        if (!buildInfo.containsKey("build.hash")) {
            logger.error(lang.entxt("PFA_ERROR_BUILD_HASH"), lang.txt("PFA_ERROR_BUILD_HASH"));
            throw new COM116(lang.txt("PFA_ERROR_BUILD_HASH"));
        }

        // Plain string inequality: any difference, including case, marks the file as built by
        // another build.
        return !data.buildHash.equals(buildInfo.get("build.hash"));
    }

    /**
     * Plain string inequality between the stored content hash and the freshly computed one; a file
     * with no marker line compares "N/A" here.
     */
    private boolean isContentHashDifferentToPFile(PFileData data, String currentContentHash) {
        return !data.contentHash.equals(currentContentHash);
    }

    /**
     * Scans pfile and searches for the build and content hash comment stored in our generated pfiles.
     */
    private PFileData scanPFile(File pFile) throws IOException {

        // Both hashes default to "N/A", which is what the caller sees for a file with no marker
        // line or one that cannot be opened.
        String buildHash = "N/A";
        String contentHash = "N/A";

        logger.info(lang.entxt("PFA_M13", pFile.getAbsolutePath()));

        // FileReader uses the platform default charset; try-with-resources closes the reader even
        // when the scan breaks out early.
        try (BufferedReader input = new BufferedReader(new FileReader(pFile))) {

            String currentLinePFile;
            // Matches a comment line naming DBUpgradeInspector, then "hash[" word "]", then
            // "content[" word "]" at the end, case-insensitively. For example "#
            // DBUpgradeInspector hash[ab12] content[cd34]" yields ab12 and cd34.
            String regex = "^#.*DBUpgradeInspector.*hash\\s*\\[\\s*(\\w+)\\s*].*content\\[\\s*(\\w+)\\s*]\\s*$";
            Pattern lineRegex = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher matcher;

            while ((currentLinePFile = input.readLine()) != null) {
                // Trimming first lets a marker line with leading or trailing blanks still match
                // the anchored pattern.
                matcher = lineRegex.matcher(currentLinePFile.trim());
                // Only the first matching line counts; the loop stops there, so later marker lines
                // are ignored.
                if (matcher.matches()) {
                    buildHash = matcher.group(1);
                    contentHash = matcher.group(2);
                    break;
                }
            }

        } catch (FileNotFoundException e) {
            // A missing file is only warned about, and the method falls through to return the
            // "N/A" pair; other IOExceptions propagate to the caller.
            logger.warnBoth("PFA_FILENOTFOUNDEXCEPTION", pFile);
        }

        logger.info(lang.entxt("PFA_M14", pFile.getAbsolutePath(), buildHash, contentHash));

        return new PFileData(buildHash, contentHash);
    }

    /**
     * Deletes one specified pfile
     *
     * @param pFile the pfile to be deleted
     */
    private void deletePFile(String pFile) {
        // A missing file is silently skipped; a file that cannot be deleted is only logged and
        // stays on disk, so a following createPFiles keeps and reuses it.
        File file = new File(pFile);
        if (file.exists()) {
            if (!file.delete()) {
                logger.warn(lang.entxt("ERROR_DELETING_FILE", file.getAbsoluteFile()), lang.txt("ERROR_DELETING_FILE", file.getAbsoluteFile()));
            }
        }
    }

    /**
     * customPFiles -> modifies main upg pfiles according to user requests
     */
    public void customPFiles() {
        // Check whether the config has the ParamModifier interface and exit if not.
        if (!(config instanceof ParamModifier)) {
            // Configs that do not implement ParamModifier carry no user changes, so nothing is
            // edited.
            return;
        }

        // Otherwise we cast the object
        ParamModifier modifier = (ParamModifier) config;

        // During pfile modifications
        deleteParametersInPFile(modifier.getGlobalDelDuringUpgradePFile(), duringUpgPFile);
        // For each target, deletions run before additions, so a parameter both deleted and added
        // ends up present with the added value.
        addParametersToPFile(modifier.getGlobalAddDuringUpgradePFile(), duringUpgPFile);

        deleteParametersInPFile(modifier.getGlobalDelAfterUpgradePFile(), afterUpgPFile);
        addParametersToPFile(modifier.getGlobalAddAfterUpgradePFile(), afterUpgPFile);

        // Local changes run after the global ones for the same file, so a local addition or
        // deletion has the last word over a global one.
        deleteParametersInPFile(modifier.getLocalDelDuringUpgradePFile(), duringUpgPFile);
        addParametersToPFile(modifier.getLocalAddDuringUpgradePFile(), duringUpgPFile);

        deleteParametersInPFile(modifier.getLocalDelAfterUpgradePFile(), afterUpgPFile);
        addParametersToPFile(modifier.getLocalAddAfterUpgradePFile(), afterUpgPFile);
    }

    /**
     * Deletes a parameter from a pfile given in input
     *
     * @param parameter  parameter to be deleted
     * @param targetPfile target pfile from which the parameter needs to be deleted
     */
    public void deleteParameterInPFile(String parameter, String targetPfile) {

        // An empty name is ignored; removal failures are only logged, so callers get no exception.
        if (parameter.isEmpty()) {
            return;
        }

        logger.info(lang.entxt("PFA_M15", parameter, targetPfile));

        // Creating a new pfile manager for the target file
        PFileManager pfm = PFileManager.newSmartInstance(new File(targetPfile), logger);

        try {
            pfm.removeParameter(parameter);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Removes the parameters which are present in listOfParameters pfile
     * from the targetPfile
     *
     * @param listOfParameters pfile holding parameters to be deleted
     * @param targetPfile      pfile that will act as target holding params to be deleted
     */
    private void deleteParametersInPFile(final String listOfParameters, final String targetPfile) {

        // "N/A" is the value that means no list file was given; any other string is read as a
        // path.
        if (listOfParameters.equals("N/A")) {
            return;
        }

        logger.info(lang.entxt("PFA_M1", listOfParameters, targetPfile));

        // Creating a new pfile manager for the target file
        PFileManager pfm = PFileManager.newSmartInstance(new File(targetPfile), logger);
        // The try spans the whole loop, so an IOException while reading the list or removing one
        // parameter stops the remaining lines of that list.
        try {
            List<String> parameters = Files.readAllLines(Paths.get(listOfParameters));

            for (String parameter : parameters) {
                // Skipping strings which look like a comment
                Matcher commentPattern = pfm.getCommentRegex().matcher(parameter);
                // Lines matching the manager's comment pattern are skipped before any removal is
                // attempted.
                if (commentPattern.find()) {
                    continue;
                }
                // Check if we found a concrete parameter -> with usual syntax = ...
                Matcher parameterPattern = pfm.getParamRegex().matcher(parameter);
                // A line that does not match the parameter pattern is passed whole as the name to
                // remove; a line in "name = value" form is parsed so only its prefixed name is
                // used.
                if (!parameterPattern.find()) {
                    pfm.removeParameter(parameter);
                } else {
                    // We found a parameter like TARGET = value, so we split the parameter so we can find the right param.
                    PFileEntry paramToRemove = pfm.buildPFileEntry(parameter);
                    pfm.removeParameter(paramToRemove.getParamNameWithPrefix());
                }
            }
        } catch (IOException e) {
            // Failures are logged, not thrown, so customPFiles continues with the next list.
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Add the list of parameters to be added to the target pfile
     *
     * @param listOfParameters addParameters pfile
     * @param targetPfile      pfile acting as target container for parameters to be added
     */
    private void addParametersToPFile(String listOfParameters, String targetPfile) {
        if (listOfParameters.equals("N/A")) {
            return;
        }

        logger.info(lang.entxt("PFA_M3", listOfParameters, targetPfile));

        // The list file is read through its own PFileManager, so its entries are parsed with the
        // same pfile syntax as the target.
        PFileManager source = PFileManager.newSmartInstance(new File(listOfParameters), logger);
        PFileManager target = PFileManager.newSmartInstance(new File(targetPfile), logger);

        // Each entry has its own try, so a failure on one parameter is logged and the rest are
        // still applied.
        for (PFileEntry param : source.getParamEntriesInPFile()) {
            try {
                // Removing the name first means the added entry takes the place of any earlier
                // entry of that name, with the source value and its comment, or null when it has
                // none.
                target.removeParameter(param.getParamNameWithPrefix());
                target.addParameterToPFile(param.getParamNameWithPrefix(), param.getValueAsPFileFormat(), param.getParamComment().orElse(null));
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Runs only for ParamModifier configs with the remove-underscore option set, and touches only
     * the during and after files; the before file keeps its parameters.
     */
    public void removeHiddenParameters() {
        // Check whether the config has the interface and exit if not.
        if (!(config instanceof ParamModifier)) {
            return;
        }

        ParamModifier modifier = (ParamModifier) config;

        if (!modifier.isRemoveUnderscoreParameters()) {
            return;
        }

        List<String> pfiles = Arrays.asList(duringUpgPFile, afterUpgPFile);

        for (String pfile: pfiles) {
            PFileManager manager = PFileManager.newSmartInstance(new File(pfile), logger);
            manager.removeHiddenParameters();
        }

    }

    /**
     * Returns the path fixed at construction, whether or not the file currently exists.
     */
    public String getDuringUpgPFile() {
        return duringUpgPFile;
    }

    public String getAfterUpgPFile() {
        return afterUpgPFile;
    }

    /**
     * Immutable pair of the two hash strings read from one file's marker comment.
     */
    private static class PFileData {
        private final String buildHash;
        private final String contentHash;

        PFileData(String buildHash, String contentHash) {
            this.buildHash = buildHash;
            this.contentHash = contentHash;
        }
    }
}
