/*
 * Brings the binary options of the target home into line with the differences that
 * BinaryOptionDifferences reports. After the per-platform step it computes the differences again
 * and throws PATCH114 if they still disagree. On non-Windows it relinks with make against
 * ins_rdbms.mk, using the reported make options. On Windows each chopt entry is handled by
 * renaming files for uniaud, copying DLLs for dnfs, or running chopt.bat for everything else;
 * ORA_LP_ENABLE is then written to the registry. Each helper builds its own
 * BinaryOptionDifferences, so the differences are evaluated fresh at every step.
 */
package oracle.patch.dispatcher.actions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import oracle.commons.helpers.Utilities;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.patch.config.PatchConfig;
import oracle.patch.dispatcher.def.ProcessPatchJobAction;
import oracle.patch.pojo.PatchDirectory;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.binaryoption.BinaryOption;
import oracle.patch.pojo.binaryoption.BinaryOptionDifferences;
import oracle.patch.utils.errors.PATCH113;
import oracle.patch.utils.errors.PATCH114;
import oracle.patch.utils.errors.PATCH115;

/**
 * Handle the binary options
 *
 */
@SuppressWarnings("Duplicates")
public class SyncBinaryOptions extends ProcessPatchJobAction {
    /**
     * Directory that receives make_oracle.log and sync_binary_option.log.
     */
    private final Path optionDir;
    private final Path targetOH;
    /**
     * bin under the target home, where the uniaud and dnfs marker files and the DLL live.
     */
    private final Path targetBin;

    public SyncBinaryOptions(final PatchConfig config, final PatchJob job, final UpgLogger jobLogger) {
        super(config, job, jobLogger, ExecutionEnv.SelectDB.TARGET);
        targetOH = Paths.get(config.getTargetHome());
        targetBin = targetOH.resolve("bin");

        optionDir = config.getPath(PatchDirectory.OPTIONS_DIR);
    }

    /**
     * Apply the binary options
     */
    @Override
    public boolean executePatchStage() throws PATCH113, PATCH114, PATCH115 {
        // On Windows the chopt changes are applied before the ORA_LP_ENABLE registry step.
        if (Utilities.isWindows()) {
            syncBinaryOptionsWindows();
            syncOraLpEnable();
        } else {
            syncBinaryOptions();
        }
        // verify the binary options in the new OH are now in sync.
        final BinaryOptionDifferences binaryDiff = new BinaryOptionDifferences(config, logger);
        if (binaryDiff.isNotInSync())
            throw new PATCH114(targetOH);
        return true;
    }

    /*
     * Build binary option on Linux/OSX
     */
    private void syncBinaryOptions() throws PATCH113, PATCH114, PATCH115 {
        logger.info(lang.entxt("START"));
        // An empty Optional means the options are already in sync, so make is never located or
        // run.
        final Optional<List<String>> makeOptions = getMakeOptions();
        if (!makeOptions.isPresent()) {
            logger.infoBoth("SBO_IN_SYNC");
            return;
        }
        // make is looked up as a utility and its absence raises PATCH115 naming "make"; this
        // happens only when options actually need changing.
        final Optional<Path> makeO = Utilities.getUtilityPath(null, "make");
        if (!makeO.isPresent())
            throw new PATCH115("make");
        final List<String> commandLine = new ArrayList<>();
        commandLine.add(makeO.get().toString());
        commandLine.add("-f");
        // The command takes the form make -f <home>/rdbms/lib/ins_rdbms.mk <options...> ioracle,
        // with the reported options placed before the ioracle target.
        commandLine.add(targetOH.resolve(Paths.get("rdbms", "lib", "ins_rdbms.mk")).toString());
        commandLine.addAll(makeOptions.get());
        commandLine.add("ioracle");
        final Path makeDest = optionDir.resolve("make_oracle.log");
        final ExecuteProcess.ProcessResult result
                = process.doCmds(commandLine, null, makeDest.toString(),
                Collections.singletonList((Consumer<String>) this::keepJobUpdated));
        // An unsuccessful make raises PATCH114 here; the full relink output is in make_oracle.log.
        if (!result.wasSuccessful())
            throw new PATCH114(targetOH);
        logger.info(lang.entxt("END"));
    }

    /*
     * Build binary option on Windows
     */
    void syncBinaryOptionsWindows() throws PATCH113, PATCH114, PATCH115 {
        logger.info(lang.entxt("START"));
        final Optional<List<String>> choptOptionsO = getChoptOptions();
        if (!choptOptionsO.isPresent()) {
            logger.infoBoth("SBO_IN_SYNC");
            return;
        }
        for (final String option : choptOptionsO.get()) {
            // Each entry is read as "<verb> <name>"; only "enable" in any case means enable, and
            // any other verb means disable. For example, "disable uniaud" gives enable=false and
            // name "uniaud".
            final String[] optionParts = option.split(" ");
            boolean enable = optionParts[0].equalsIgnoreCase("enable");
            if (optionParts[1].equalsIgnoreCase("uniaud")){
                final Path uniaudOnFile= targetBin.resolve(BinaryOption.UNIAUD_WIN.getOptionOn());
                final Path uniaudOffFile= targetBin.resolve(BinaryOption.UNIAUD_WIN.getOptionOff());
                try {
                    if (enable) {
                        // Files.move without REPLACE_EXISTING fails if the destination already
                        // exists or the source is missing, and that IOException becomes PATCH114.
                        Files.move(uniaudOffFile, uniaudOnFile);
                    } else {
                        Files.move(uniaudOnFile, uniaudOffFile);
                    }
                } catch (IOException e) {
                    throw new PATCH114(targetOH, e);
                }
                continue;
            }
            if (optionParts[1].equalsIgnoreCase("dnfs")) {
                try {
                    enableDisableDNFSWindows(enable);
                } catch (IOException e) {
                    throw new PATCH114(targetOH, e);
                }
                continue;
            }
            
            // chopt.bat is only looked up for options other than uniaud and dnfs, so a home
            // without it fails only when such an option is pending.
            final Path choptPath = targetOH.resolve(Paths.get("bin", "chopt.bat"));
            if (!Files.exists(choptPath))
                throw new PATCH115("chopt.bat");
            final List<String> commandLine = new ArrayList<>();
            commandLine.add(choptPath.toString());
            commandLine.add(optionParts[0]);
            commandLine.add(optionParts[1]);
            final Path choptDest = optionDir.resolve("sync_binary_option.log");
            final ExecuteProcess.ProcessResult result
                    = process.doCmds(commandLine, null, choptDest.toString(),
                    Collections.singletonList((Consumer<String>) this::keepJobUpdated));
            // The first failing chopt run stops the loop, leaving the later options unapplied.
            if (!result.wasSuccessful())
                throw new PATCH114(targetOH);
        }
        logger.info(lang.entxt("END"));
    }

    /*
     * Check if ORA_LP_ENABLE needs to be added in registry
     * on Windows
     */
    void syncOraLpEnable() {
        logger.info(lang.entxt("START"));
        final String oraLpEnable = config.getOraLpEnable();
        // The case-insensitive value "N/A" means there is nothing to set; any other value is
        // written for the target home through Utilities.setOraLpEnableFromRegistry.
        if (!config.getOraLpEnable().equalsIgnoreCase("N/A")) {
            logger.infoBoth("SBO_SET_LPENABLE", oraLpEnable);
            Utilities.setOraLpEnableFromRegistry(config.getTargetHome(), oraLpEnable, logger);
        }
        logger.info(lang.entxt("END"));
    }

    /*
     * Obtain the missing make options if any.
     */
    Optional<List<String>> getMakeOptions() throws PATCH113 {
        final BinaryOptionDifferences binaryDiff = new BinaryOptionDifferences(config, logger);
        // Returns empty when in sync, which is how the caller tells that there is no make step to
        // run.
        if (!binaryDiff.isNotInSync())
            return Optional.empty();
        return Optional.of(binaryDiff.getMakeOptions());
    }

    /*
     * Get chopt options on Windows
     */
    Optional<List<String>> getChoptOptions() throws PATCH113 {
        // Same sync test as getMakeOptions, but returns the chopt-style "<verb> <name>" entries
        // instead.
        final BinaryOptionDifferences binaryDiff = new BinaryOptionDifferences(config, logger);
        if (!binaryDiff.isNotInSync())
            return Optional.empty();
        return Optional.of(binaryDiff.getChoptOptions());
    }
    
    /*
     * Enable dNFS by backing up oraodm19.dll and replacing it, or disable it by restoring the backup
     */
    void enableDisableDNFSWindows(boolean enable) throws IOException {
        // To enable, the current DLL, if present, is copied to the option-off name, overwriting
        // any earlier backup, and then the option-on file is copied over the DLL. To disable, the
        // backup is copied back only if it exists; otherwise the DLL stays as it is and no error
        // is raised.
        final Path dnfsBinFile = targetBin.resolve("oraodm19.dll");
        final Path dnfsEnableFile = targetBin.resolve(BinaryOption.DNFS_WIN.getOptionOn());
        final Path dnfsSourceBackup = targetBin.resolve(BinaryOption.DNFS_WIN.getOptionOff());
        if (enable) {
            if (Files.exists(dnfsBinFile))
                Files.copy(dnfsBinFile, dnfsSourceBackup, StandardCopyOption.REPLACE_EXISTING);
            Files.copy(dnfsEnableFile, dnfsBinFile, StandardCopyOption.REPLACE_EXISTING);
        } else {
            if (Files.exists(dnfsSourceBackup))
                Files.copy(dnfsSourceBackup, dnfsBinFile, StandardCopyOption.REPLACE_EXISTING);
        }   
    }
}
