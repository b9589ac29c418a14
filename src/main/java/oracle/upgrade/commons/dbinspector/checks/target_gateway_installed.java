/*
 * Warns when the source home has directories named dg4* or pg4* that have no matching admin
 * directory in the target home. The target home comes from config; when it is "N/A" or absent the
 * check passes. The direct children of the source home are listed, each matching directory is
 * mapped to <targetHome>/<name>/admin, and the missing paths are returned as a "#"-separated
 * table, or "SUCCESS" when none is missing.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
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

@CheckInfo(contact = "mlee", fixable = false,
 lastModified = "01/19/23")
public class target_gateway_installed<CONFIG extends CommonConfig,
        STAGE extends Enum<STAGE> & StageMethods,
        CONTEXT extends Enum<CONTEXT>,
        JOB extends CommonJob<STAGE,
                CONTEXT,
                JOB>> extends CommonCheck<CONFIG,
        STAGE,
        CONTEXT,
        JOB> {

    public target_gateway_installed(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
        // Not PDB compatible, so it runs against the whole database; AUTOPATCH scope, WARNING
        // severity, prechecks.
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
        // Only the target home is tested for "N/A" or existence; if the source home cannot be
        // listed, Files.list throws an IOException that leaves checkCode.
        String sourceHome = config.getSourceOrabaseHome();
        String targetHome = config.getTargetOrabaseHome();

        // nothing to check if targetHome is not found
        if (targetHome.equals("N/A") || !Files.exists(Paths.get(targetHome))) {
            return Action.newJavaResult("SUCCESS");
        }

        List<String> missingDirectories = new ArrayList<>();
        // scan directories starting by dg4* or pg4* inside sourceHome
        List<Path> dg4List;
        // Lists only direct children, not subdirectories, and try-with-resources closes the
        // directory stream once the list is collected.
        try (Stream<Path> entries = Files.list(Paths.get(sourceHome))) {
            dg4List = entries.filter(dir -> Files.isDirectory(dir)).filter(file -> file.getFileName().toString().startsWith("dg4") || file.getFileName().toString().startsWith("pg4")).collect(Collectors.toList());
        }

        // check if each dg4* or pg4* directory fonud in sourceHome, the corresponding admin directory exist in targetHome
        for (Path sourceDg4Dir : dg4List) {
            // For example, a source directory dg4odbc maps to <targetHome>/dg4odbc/admin; only
            // that admin subdirectory is checked, not the gateway directory itself.
            Path targetDg4AdminDir = Paths.get(targetHome, sourceDg4Dir.getFileName().toString(), "admin");
            if (!Files.exists(targetDg4AdminDir)) {
                missingDirectories.add(targetDg4AdminDir.toString());
            }
        }

        if (!missingDirectories.isEmpty()) {
            // Each missing path becomes one row under the single column header "Parameter".
            return Action.newJavaResult(engine.serializeTable(missingDirectories, "#", "Parameter"));
        } else {
            return Action.newJavaResult("SUCCESS");
        }
    }
}
