package oracle.patch.patchzip;

import java.io.Serializable;

import oracle.commons.xml.XmlUtilities;

import org.w3c.dom.Node;

/**
 * An executable of the home that a patch changes, read from an element of the executables group
 * of the patch inventory, e.g. &lt;executable path="%ORACLE_HOME%/bin/oracle"/&gt;.
 */
class PatchExecutable implements Serializable {

    private final String path;

    PatchExecutable(final Node executable) {
        this.path = XmlUtilities.getAttributeOrElse(executable, "path");
    }

    @Override
    public String toString() {
        return "PatchExecutable{" +
                "path='" + path + '\'' +
                '}';
    }
}
