/*
 * Builds the job-context keys under which a check's fixup result is stored, and reads them to tell
 * whether that fixup succeeded. A fixup counts as successful only when its key holds exactly
 * "N/A". A missing key reads as "", so it counts as not successful.
 */
package oracle.upgrade.commons.dbinspector.tools;

import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.schema.ContextStorage;

public class CheckUtils {

    private CheckUtils() {
    }

    public static String getCheckName(Class<?> checkClass) {
        return Utilities.getClassName(checkClass).toUpperCase();
    }

    /**
     * The key joins the upper-cased check name and the container name. If getClassName gives
     * "FooCheck", the key for container "PDB1" is "fixup-FOOCHECK-PDB1".
     */
    static String getFixupJobContextKey(Class<?> checkClass, String conName) {
        return String.format("fixup-%s-%s", getCheckName(checkClass), conName);
    }

    public static boolean fixupWasSuccessful(CommonJob<?, ?, ?> job, Class<?> checkClass, String conName) {
        return job.getJobContext(getFixupJobContextKey(checkClass, conName))
                .orElse("").equals("N/A");
    }

    public static boolean fixupWasSuccessful(ContextStorage<?> contextStorage, Class<?> checkClass, String conName) {
        return contextStorage.getJobContext(getFixupJobContextKey(checkClass, conName))
                .orElse("").equals("N/A");
    }

    /**
     * Reads the context persisted by earlier jobs through a fresh ContextStorage first. It falls
     * back to the current job's own context, so success recorded in either place is enough.
     */
    public static boolean fixupSuccessfulInPreviousJobOrThisOne(CommonJob<?, ?, ?> job,
                                                                CommonConfig upgcfg,
                                                                UpgLogger logger,
                                                                Class<?> checkClass,
                                                                String conName) {
        ContextStorage<?> contextStorage = new ContextStorage<>(job, upgcfg, logger);
        return fixupWasSuccessful(contextStorage, checkClass, conName)
                || fixupWasSuccessful(job, checkClass, conName);
    }
}
