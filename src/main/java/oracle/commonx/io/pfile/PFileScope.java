package oracle.commonx.io.pfile;

import java.util.Locale;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.Directory;

/**
 * The parameter files a job keeps for a database: the one read before the upgrade, the one the upgrade runs
 * with, and the one the database starts with after it. Each lives in the temporary folder of the job, named
 * after its scope and the SID ({@code during_upgrade_pfile_<SID>.ora}).
 */
public enum PFileScope {
    BEFORE_UPGRADE,
    DURING_UPGRADE,
    AFTER_UPGRADE;

    private static final String EXTENSION = ".ora";

    /**
     * @return the start of the names of the parameter files of this scope, e.g. {@code during_upgrade_pfile_}
     */
    public String getFileNamePrefix() {
        return name().toLowerCase(Locale.ENGLISH) + "_pfile_";
    }

    /**
     * @param sid the database
     * @return the name of the parameter file of this scope for the database
     */
    public String getFileName(String sid) {
        return getFileNamePrefix() + sid + EXTENSION;
    }

    /**
     * @param config the configuration of the job
     * @return the full path of the parameter file of this scope for the database of the job
     */
    public String getFullPFileLocation(CommonConfig config) {
        return config.getPath(Directory.TEMP_DIR).resolve(getFileName(config.getSid())).toString();
    }
}
