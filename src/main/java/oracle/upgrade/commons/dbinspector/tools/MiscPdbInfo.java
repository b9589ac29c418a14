package oracle.upgrade.commons.dbinspector.tools;

import java.io.Serializable;

/**
 * Details of a container shown in the reports: block size, container id, time zone version, log
 * mode, whether it is open read only, the edition of the database, whether it uses encryption (TDE)
 * and its invalid objects.
 */
public class MiscPdbInfo implements Serializable {

    private static final long serialVersionUID = -4263391675430227307L;

    public final String db_block_size;

    public final String conId;

    public final String tz;

    public final String logMode;

    public final String isReadOnly;

    public final String edition;

    public final boolean tdeUsage;

    public final invalid_objects_t invalidObjectDetails;

    public MiscPdbInfo(String db_block_size, String conId, String tz, String logMode, String isReadOnly,
                       String edition, boolean tdeUsage, invalid_objects_t invalidObjectDetails) {
        this.db_block_size = db_block_size;
        this.conId = conId;
        this.tz = tz;
        this.logMode = logMode;
        this.isReadOnly = isReadOnly;
        this.edition = edition;
        this.tdeUsage = tdeUsage;
        this.invalidObjectDetails = invalidObjectDetails;
    }

    @Override
    public String toString() {
        return "MiscPdbInfo{db_block_size=" + db_block_size + ", conId=" + conId + ", tz=" + tz
                + ", logMode=" + logMode + ", isReadOnly=" + isReadOnly + ", edition=" + edition
                + ", tdeUsage=" + tdeUsage + ", invalidOracleObjects=" + invalidObjectDetails.inv_ora_obj_cnt
                + ", invalidUserObjects=" + invalidObjectDetails.inv_usr_obj_cnt + "}";
    }
}
