package oracle.patch.patchzip;

import java.io.Serializable;

import oracle.commons.xml.XmlUtilities;

import org.w3c.dom.Node;

/**
 * One bug fixed by a patch, read from an element of the base_bugs group of the patch inventory,
 * e.g. &lt;bug number="12345678" description="..."/&gt;.
 */
class PatchedBug implements Serializable {

    private final int number;
    private final String description;

    PatchedBug(final Node bug) {
        this.number = parseNumber(XmlUtilities.getAttributeOrElse(bug, "number"), "number");
        this.description = XmlUtilities.getAttributeOrElse(bug, "description");
    }

    /**
     * Parse a numeric attribute of an inventory element; an unchecked exception is thrown so the
     * inventory loading fails as for a missing value.
     */
    static int parseNumber(final String value, final String field) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException | NullPointerException e) {
            throw new IllegalStateException(field, e);
        }
    }

    @Override
    public String toString() {
        return "PatchedBug{" +
                "number=" + number +
                ", description='" + description + '\'' +
                '}';
    }
}
