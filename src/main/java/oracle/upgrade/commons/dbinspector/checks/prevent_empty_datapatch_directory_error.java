package oracle.upgrade.commons.dbinspector.checks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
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

/**
 * Datapatch stops with an error on a patch folder of the home's sqlpatch folder that holds no
 * file (a patch folder, or a folder of one of its patch ids, left empty by a removed patch). The
 * check lists such folders of the target home; the fixup removes them (only empty folders are
 * removed).
 */
@CheckInfo(contact = "mlee", fixable = true,
 lastModified = "01/19/23")
public class prevent_empty_datapatch_directory_error<CONFIG extends CommonConfig,
        STAGE extends Enum<STAGE> & StageMethods,
        CONTEXT extends Enum<CONTEXT>,
        JOB extends CommonJob<STAGE,
                CONTEXT,
                JOB>> extends CommonCheck<CONFIG,
        STAGE,
        CONTEXT,
        JOB> {

    public prevent_empty_datapatch_directory_error(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
        PDBCompatible = false;
        fixable = true;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        stage = StageMapper.CommonStage.PRECHECKS;
        severity = Severity.WARNING;
        runScope = CommonRunScope.AUTOPATCH;
    }

    @Override
    public Action checkCode(String oh, String conName) throws IOException {
        List<Path> emptyDirectories = findEmptyPatchDirectories();
        if (emptyDirectories.isEmpty()) {
            return Action.newJavaResult("SUCCESS");
        }
        List<String> rows = emptyDirectories.stream().map(Path::toString).collect(Collectors.toList());
        return Action.newJavaResult(engine.serializeTable(rows, null, "Directory"));
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws IOException {
        if (!run) {
            return Action.newJavaFix();
        }
        for (Path dir : findEmptyPatchDirectories()) {
            // deepest first; a folder that is not empty is not removed
            List<Path> folders;
            try (Stream<Path> walk = Files.walk(dir)) {
                folders = walk.filter(Files::isDirectory).sorted(Comparator.reverseOrder()).collect(Collectors.toList());
            }
            for (Path folder : folders) {
                Files.delete(folder);
            }
            logger.info(lang.entxt("LOG_ONE_VALUE", dir.toString()));
        }
        return Action.newJavaFix();
    }

    /**
     * @return the folders of the target home's sqlpatch folder (patch folders and the folders of
     *     their patch ids) that hold no file
     */
    private List<Path> findEmptyPatchDirectories() throws IOException {
        List<Path> emptyDirectories = new ArrayList<>();
        String targetHome = config.getTargetHome();
        // nothing to check if targetHome is not found
        if (targetHome == null || targetHome.equals("N/A")) {
            return emptyDirectories;
        }
        Path sqlpatch = Paths.get(targetHome, "sqlpatch");
        if (!Files.isDirectory(sqlpatch)) {
            return emptyDirectories;
        }
        for (Path patchDir : listDirectories(sqlpatch)) {
            if (!holdsFiles(patchDir)) {
                emptyDirectories.add(patchDir);
                continue;
            }
            for (Path patchIdDir : listDirectories(patchDir)) {
                if (!holdsFiles(patchIdDir)) {
                    emptyDirectories.add(patchIdDir);
                }
            }
        }
        return emptyDirectories;
    }

    /**
     * @return the folders named by a number (patch folders, patch id folders) in a folder
     */
    private static List<Path> listDirectories(Path dir) throws IOException {
        try (Stream<Path> entries = Files.list(dir)) {
            return entries.filter(Files::isDirectory)
                    .filter(p -> p.getFileName().toString().matches("\\d+"))
                    .sorted().collect(Collectors.toList());
        }
    }

    private static boolean holdsFiles(Path dir) throws IOException {
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk.anyMatch(p -> !Files.isDirectory(p));
        }
    }
}
