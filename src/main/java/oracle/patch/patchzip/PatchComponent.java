package oracle.patch.patchzip;

import java.io.Serializable;

import oracle.commons.xml.XmlUtilities;

import org.w3c.dom.Node;

/**
 * A home component a patch requires, read from an element of the required_components group of the
 * patch inventory, e.g. &lt;component internal_name="oracle.rdbms" version="19.0.0.0.0"/&gt;.
 */
class PatchComponent implements Serializable {

    private final String internalName;
    private final String version;

    PatchComponent(final Node component) {
        this.internalName = XmlUtilities.getAttributeOrElse(component, "internal_name");
        this.version = XmlUtilities.getAttributeOrElse(component, "version");
    }

    @Override
    public String toString() {
        return "PatchComponent{" +
                "internalName='" + internalName + '\'' +
                ", version='" + version + '\'' +
                '}';
    }
}
