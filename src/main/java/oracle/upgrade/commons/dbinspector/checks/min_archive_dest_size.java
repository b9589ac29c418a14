/*
 * Error check, not run per PDB, that compares the minimum archive log generation from ArchiveInfo
 * with the usable space at each archive destination returned by the C_CHECK_ALL_ARCH_DEST_STMT
 * query. For each destination it asks for ASM usable space first and falls back to file-system
 * usable space. It returns a <br>-formatted block for every destination below the minimum, then
 * '#' and the formatted minimum; otherwise it returns SUCCESS.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.ArchiveInfo;

@CheckInfo(contact = "cmlim",
        fixable = false,
        lastModified = "02/28/19")
public class min_archive_dest_size<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {
    public min_archive_dest_size(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
        PDBCompatible = false;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        stage = StageMapper.CommonStage.PRECHECKS;
        severity = Severity.ERROR;
        runScope = CommonRunScope.ALL;
    }

    @Override
    public Action checkCode(String oh, String conName)
            throws SQLException {
        String checkStmt1;
        final ArchiveInfo archiveInfo = engine.getArchiveInfo();
        logger.info(conName + " " + archiveInfo.toString());

        long min_archivelog_gen = archiveInfo.getMinArchiveGen();
        String dest_name = archiveInfo.getDestName();
        // The check only runs when a positive minimum and a destination parameter name are both
        // known; otherwise it passes.
        if ((min_archivelog_gen > 0) && (!dest_name.isEmpty())) {
            // Both archivelog_generation and dest_name are defined.
            // Check if it is higher than the usable storage
            checkStmt1 = engine.val("C_CHECK_ALL_ARCH_DEST_STMT").
                    replace(":minArchive", String.valueOf(min_archivelog_gen)) + ";";
            // The query text comes from the engine with :minArchive replaced by the minimum value
            // and a trailing ';' added.
            List<String> queryList = sql.quickSQL(conName, checkStmt1);

            StringBuilder arch_info = new StringBuilder();

            for (String row : queryList) {
                // Rows are '#'-separated; field 1 is the destination and field 2 the status, and
                // field 0 is not used.
                String[] cols = row.split("#");
                String destination = cols[1];
                String status = cols[2];
                long usable_space_mb = getASMUsableSpaceFromPath(destination);

                String is_asm_text;
                String usable_space_text;

                // A result of -1 means the ASM lookup gave no space, so the destination is tried
                // as a file-system path; -1 there too shows UNKNOWN.
                if (usable_space_mb == -1) {
                    is_asm_text = "NO";
                    usable_space_mb = getUsableSpaceFromPath(destination);
                    if (usable_space_mb == -1) {
                        usable_space_text = "UNKNOWN";
                    } else {
                        usable_space_text = engine.displayBytes(usable_space_mb);
                    }
                } else {
                    is_asm_text = "YES";
                    usable_space_text = engine.displayBytes(usable_space_mb);
                }

                // Only destinations with less usable space than the minimum are reported. Example:
                // a minimum of 2048 and usable space of 1024 is reported, and an unknown -1 is
                // always below a positive minimum.
                if (!(usable_space_mb < min_archivelog_gen)) {
                    continue;
                }

                // Append details
                arch_info.append("<br>").append("<br> Parameter    : ");
                arch_info.append(dest_name).append("<br> Destination  : ");
                arch_info.append(destination).append("<br> Status       : ");
                arch_info.append(status).append("<br> On ASM       : ");
                arch_info.append(is_asm_text).append("<br> Usable Space : ");
                arch_info.append(usable_space_text);
            }
            // Any reported destination fails the check with the details and the minimum; if none
            // were reported, control falls through to SUCCESS.
            if (arch_info.length() > 0) {
                return Action.newJavaResult(arch_info.toString() + "#" +
                        engine.displayBytes(min_archivelog_gen));
            }
        }
        return Action.newJavaResult("SUCCESS");
    }

    // Get usable space from a destination path
    private long getUsableSpaceFromPath(String path) {
        // A null or blank path returns -1 without calling Utilities; an IOException is logged and
        // also yields -1.
        if (path == null || path.trim().isEmpty()) {
            return -1;
        }
        try {
            return Utilities.getUsableSpace(engine.getConfig(), path, logger);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        return -1;
    }

    // Get ASM usable space from a path
    private long getASMUsableSpaceFromPath(String path) {
        // The path is trimmed before the ASM lookup. An IOException is swallowed without logging
        // and yields -1, which sends the caller to the file-system lookup.
        if (path == null || path.trim().isEmpty()) {
            return -1;
        }
        try {
            return Utilities.getASMUsableSpace(engine.getConfig(), path.trim(), logger);
        } catch (IOException e) {
            // Not on ASM or not readable; treated as unknown
        }
        return -1;
    }
}
