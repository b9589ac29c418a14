/*
 * Lists the patch stages and tells callers which group a stage falls in and which folder it works
 * in. isPre, isPost and isFixUps classify the check and fixup stages, isJobDone marks COMPLETED,
 * and getDirectory maps each stage to a Directory constant.
 */
package oracle.patch.pojo;

import oracle.commons.pojo.Directory;
import oracle.commons.pojo.StageMethods;

/**
 * AutoPatch Stages
 */
public enum PatchStage implements StageMethods
{
    /**
     * RESTORE is declared after COMPLETED, so ordinal comparisons place it last.
     */
    DISPATCH,
    PENDING,
    GRP,
    PREACTIONS,
    PRECHECKS,
    PREFIXUPS,
    GOLDIMAGE,
    EXTRACT,
    INSTALL,
    ROOH,
    OPTIONS,
    ROOTSH,
    DBTOOLS,
    OH_PATCHING,
    DB_PATCHING,
    POSTCHECKS,
    POSTFIXUPS,
    POSTACTIONS,
    DROPGRP,
    UPGRMAN,
    COMPLETED,
    RESTORE;

    @Override
    public boolean isPre()
    {
        // Only the two pre-patching check and fixup stages count; PREACTIONS is not included.
        return this == PRECHECKS || this == PREFIXUPS;
    }

    @Override
    public boolean isPost()
    {
        // Likewise, POSTACTIONS is not a post stage here.
        return this == POSTCHECKS || this == POSTFIXUPS;
    }    

    @Override
    public boolean isFixUps()
    {
        // Fixup stages of both phases match, so a stage can be both isPre or isPost and isFixUps.
        return this == PREFIXUPS || this == POSTFIXUPS;
    }

    @Override
    public boolean isJobDone()
    {
        // Only COMPLETED ends a job; RESTORE, though declared after it, does not.
        return this == COMPLETED;
    }

    @Override
    public Directory getDirectory()
    {
        Directory directory;

        // Each case assigns one constant; a stage added without its own case falls through to
        // JOB_DIRECTORY.
        switch (this)
        {
        case DISPATCH:
            directory = PatchDirectory.DISPATCH_DIR;
            break;

        case PENDING:
            directory = PatchDirectory.PENDING_DIR;
            break;

        case GRP:
            directory = PatchDirectory.GRP_DIR;
            break;

        case PREACTIONS:
            directory = PatchDirectory.PREACTION_DIR;
            break;

        case PRECHECKS:
            directory = PatchDirectory.PRECHECKS_DIR;
            break;

        case PREFIXUPS:
            directory = PatchDirectory.PREFIXUPS_DIR;
            break;

        case GOLDIMAGE:
            directory = PatchDirectory.GOLDIMAGE_DIR;
            break;

        case EXTRACT:
            directory = PatchDirectory.EXTRACT_DIR;
            break;

        case INSTALL:
            directory = PatchDirectory.INSTALL_DIR;
            break;

        case ROOH:
            directory = PatchDirectory.ROOH_DIR;
            break;

        case OPTIONS:
            directory = PatchDirectory.OPTIONS_DIR;
            break;

        case ROOTSH:
            directory = PatchDirectory.ROOTSH_DIR;
            break;

        case DBTOOLS:
            directory = PatchDirectory.DBTOOLS_DIR;
            break;

        case OH_PATCHING:
            directory = PatchDirectory.OH_PATCHING_DIR;
            break;

        case DB_PATCHING:
            directory = PatchDirectory.DB_PATCHING_DIR;
            break;

        case POSTCHECKS:
            directory = PatchDirectory.POSTCHECKS_DIR;
            break;

        case POSTFIXUPS:
            directory = PatchDirectory.POSTFIXUPS_DIR;
            break;

        case POSTACTIONS:
            directory = PatchDirectory.POSTACTION_DIR;
            break;

        // UPGRMAN is listed before DROPGRP here though declared after it; case order has no
        // effect.
        case UPGRMAN:
            directory = PatchDirectory.UPGRMAN_DIR;
            break;

        case DROPGRP:
            directory = PatchDirectory.DROPGRP_DIR;
            break;

        case RESTORE:
            directory = PatchDirectory.RESTORE_DIR;
            break;

        // COMPLETED has no stage folder of its own and uses JOB_DIRECTORY.
        default: // Covers COMPLETED
            directory = PatchDirectory.JOB_DIRECTORY;
        }

        return directory;
    }
}
