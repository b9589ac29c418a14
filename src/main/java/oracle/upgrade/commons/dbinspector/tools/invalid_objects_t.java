/*
 * Serializable snapshot of invalid objects in two groups, ora and usr, each with a total count and
 * a per-owner list of inv_objs_by_owner_t. The fields are final, but the lists are stored as
 * given.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.io.Serializable;
import java.util.List;

/**
 * Invalid object data
 */
public class invalid_objects_t implements Serializable {

    private static final long serialVersionUID = -7132436188618084131L;

    public final long inv_ora_obj_cnt;
    public final long inv_usr_obj_cnt;
    public final List<inv_objs_by_owner_t> inv_ora_objs_by_owners;
    public final List<inv_objs_by_owner_t> inv_usr_objs_by_owners;

    /**
     * Package-private, so only code in this package builds these; the totals are not checked
     * against the per-owner lists.
     */
    invalid_objects_t(long inv_ora_obj_cnt, long inv_usr_obj_cnt, List<inv_objs_by_owner_t> inv_ora_objs_by_owners, List<inv_objs_by_owner_t> inv_usr_objs_by_owners) {
        this.inv_ora_obj_cnt = inv_ora_obj_cnt;
        this.inv_usr_obj_cnt = inv_usr_obj_cnt;
        this.inv_ora_objs_by_owners = inv_ora_objs_by_owners;
        this.inv_usr_objs_by_owners = inv_usr_objs_by_owners;
    }

}
