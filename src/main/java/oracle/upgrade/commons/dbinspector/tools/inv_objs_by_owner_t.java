/*
 * Immutable, serializable pairing of an owner with its count of invalid objects; only this package
 * can create one, and invalid_objects_t holds lists of them.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.io.Serializable;

/**
 * Invalid objects by owner
 */
public class inv_objs_by_owner_t implements Serializable {

    private static final long serialVersionUID = 4065439398213381382L;

    public final String owner;
    public final long inv_obj_cnt;

    inv_objs_by_owner_t(String owner, long inv_obj_cnt) {
        this.owner = owner;
        this.inv_obj_cnt = inv_obj_cnt;
    }
}
