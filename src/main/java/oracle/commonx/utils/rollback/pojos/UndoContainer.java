/*
 * Groups undo actions by instance key, keeping each key's actions in insertion order;
 * addUndoAction fills the map, undoActions exposes it, and toString summarizes per-key counts.
 */
package oracle.commonx.utils.rollback.pojos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UndoContainer implements Serializable {

    private static final long serialVersionUID = 5366425240213348601L;

    private final Map<String, List<Undoable>> rollbackActions = new HashMap<>();

    /**
     * Returns the live internal map, so caller changes alter this container.
     */
    public Map<String, List<Undoable>> undoActions() {
        return rollbackActions;
    }

    public void addUndoAction(String instance, Undoable action) {
        List<Undoable> undos;
        // A new list is created only for an unseen key; for an existing key, put re-stores the
        // same list.
        if (rollbackActions.containsKey(instance)) {
            undos = rollbackActions.get(instance);
        } else {
            undos = new ArrayList<>();
        }
        undos.add(action);
        rollbackActions.put(instance, undos);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<Undoable>> entry : rollbackActions.entrySet()) {
            sb.append("instance[").append(entry.getKey()).append("] undos[").append(entry.getValue().size()).append("],");
        }
        // Drops the trailing comma, giving e.g. "instance[a] undos[2],instance[b] undos[1]"; an
        // empty map yields "".
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }
}
