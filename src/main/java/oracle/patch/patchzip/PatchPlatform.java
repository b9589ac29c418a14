package oracle.patch.patchzip;

import java.io.Serializable;

import oracle.commons.xml.XmlUtilities;

import org.w3c.dom.Node;

/**
 * A platform a patch is built for, read from an element of the os_platforms group of the patch
 * inventory, e.g. &lt;platform name="Linux x86-64" id="226"/&gt;.
 */
class PatchPlatform implements Serializable {

    private final String name;
    private final int platformId;

    PatchPlatform(final Node platform) {
        this.name = XmlUtilities.getAttributeOrElse(platform, "name");
        this.platformId = PatchedBug.parseNumber(XmlUtilities.getAttributeOrElse(platform, "id"), "id");
    }

    int getPlatformId() {
        return this.platformId;
    }

    @Override
    public String toString() {
        return "PatchPlatform{" +
                "name='" + name + '\'' +
                ", platformId=" + platformId +
                '}';
    }
}
