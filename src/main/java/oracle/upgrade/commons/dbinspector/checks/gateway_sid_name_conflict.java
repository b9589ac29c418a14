/*
 * Lists the direct subfolders of the source home whose names start with dg4 or pg4. In each one's
 * admin folder it reads the regular files named init<name>.ora and compares <name>, ignoring case,
 * with the database SID. Each match becomes a Gateway#SID#File row, and the engine serializes the
 * rows into a table. With no match, or no usable source home or SID, the result is SUCCESS. Only
 * the file system is read.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

/**
 * Warns when a gateway of the source home (a dg4* or pg4* folder) is configured with the SID of
 * the database (its admin/init&lt;SID&gt;.ora): when the network and configuration files are
 * moved to the target home, the gateway and the database entries would take the same name.
 */
@CheckInfo(contact = "mlee", fixable = false, lastModified = "01/19/23")
public class gateway_sid_name_conflict<CONFIG extends CommonConfig,
        STAGE extends Enum<STAGE> & StageMethods,
        CONTEXT extends Enum<CONTEXT>,
        JOB extends CommonJob<STAGE,
                CONTEXT,
                JOB>> extends CommonCheck<CONFIG,
        STAGE,
        CONTEXT,
        JOB> {

    public gateway_sid_name_conflict(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
        PDBCompatible = false;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        stage = StageMapper.CommonStage.PRECHECKS;
        severity = Severity.WARNING;
        runScope = CommonRunScope.AUTOPATCH;
    }

    @Override
    public Action checkCode(String oh, String conName) throws IOException {
        String sourceHome = config.getSourceOrabaseHome();
        String dbSid = config.getSid();

        // nothing to check without a source home
        if (sourceHome == null || sourceHome.equals("N/A") || !Files.isDirectory(Paths.get(sourceHome))
                || dbSid == null) {
            // A home set to "N/A" counts as absent, and a null SID leaves nothing to compare.
            return Action.newJavaResult("SUCCESS");
        }

        // scan directories starting by dg4* or pg4* inside sourceHome
        List<Path> gatewayDirs;
        // Try-with-resources closes the directory stream, and only one level is listed. The
        // dg4/pg4 prefix test is case-sensitive, unlike the init file test below. An IOException
        // goes to the caller.
        try (Stream<Path> entries = Files.list(Paths.get(sourceHome))) {
            gatewayDirs = entries.filter(dir -> Files.isDirectory(dir)).filter(file -> file.getFileName().toString().startsWith("dg4") || file.getFileName().toString().startsWith("pg4")).collect(Collectors.toList());
        }

        List<String> conflicts = new ArrayList<>();
        for (Path gatewayDir : gatewayDirs) {
            Path adminDir = gatewayDir.resolve("admin");
            // A gateway folder without an admin subfolder is skipped.
            if (!Files.isDirectory(adminDir)) {
                continue;
            }
            List<Path> initFiles;
            try (Stream<Path> entries = Files.list(adminDir)) {
                // Keeps only regular files, so a subfolder named like an init file is ignored.
                initFiles = entries.filter(Files::isRegularFile).collect(Collectors.toList());
            }
            for (Path initFile : initFiles) {
                String fileName = initFile.getFileName().toString();
                // Lowercases with the ENGLISH locale, so the prefix and suffix tests ignore case
                // whatever the host locale is.
                String lower = fileName.toLowerCase(Locale.ENGLISH);
                // init<SID>.ora names the gateway SID
                if (!lower.startsWith("init") || !lower.endsWith(".ora") || lower.length() <= "init.ora".length()) {
                    continue;
                }
                // Cuts the SID from the original name and keeps its case: initDG4MSQL.ora gives
                // DG4MSQL. The length test above rejects a bare init.ora, which would give an
                // empty SID.
                String gatewaySid = fileName.substring("init".length(), fileName.length() - ".ora".length());
                // Compares without case, so initorcl.ora conflicts with SID ORCL.
                if (gatewaySid.equalsIgnoreCase(dbSid)) {
                    // Builds three '#'-separated cells (gateway folder name, SID as written in the
                    // file name, full file path), in the order of the header below.
                    conflicts.add(gatewayDir.getFileName().toString() + "#" + gatewaySid + "#" + initFile.toString());
                }
            }
        }

        if (!conflicts.isEmpty()) {
            return Action.newJavaResult(engine.serializeTable(conflicts, "#", "Gateway#SID#File"));
        } else {
            return Action.newJavaResult("SUCCESS");
        }
    }
}
