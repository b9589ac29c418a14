/*
 * Carries a text message, optionally with a table of string rows. hasTable is true only for
 * instances built with the two-argument constructor.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Result implements Serializable {
    private boolean hasTable = false;
    private String text = null;
    /**
     * Starts as an empty list, so the no-argument and text-only constructors never leave getTable
     * returning null.
     */
    private List<List<String>> table = new ArrayList<>();

    public Result() {
    }

    public Result(String text) {
        this.text = text;
        hasTable = false;
    }

    public Result(String text, List<List<String>> table) {
        this.text = text;
        hasTable = true;
        // The flag is set even when the supplied table is empty or null, so callers should not
        // take hasTable() to mean the table has rows.
        this.table = table;
    }

    public boolean hasTable() {
        return hasTable;
    }

    public String getText() {
        return text;
    }

    public List<List<String>> getTable() {
        return table;
    }
}
