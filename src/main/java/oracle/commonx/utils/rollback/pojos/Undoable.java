/*
 * Serializable undo action exposing a remote flag, node, file path and file id.
 */
package oracle.commonx.utils.rollback.pojos;

import java.io.Serializable;
import java.nio.file.Path;

public interface Undoable extends Serializable {
    
    boolean isRemote();
    
    String node();
    
    Path path();
    
    String fileId();

}
