/*
 * Specialises ZipInventory for a Release Update: it keeps the version string that
 * ZipInventory.newInstance pulls from the patch description, and it reports the patch's own id as
 * its single included patch.
 */
package oracle.patch.patchzip;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

public class RuInventory extends ZipInventory implements RU {

    private final String ruVersion;

    RuInventory(ZipInventoryParser zipinv, Path localZipPath, String ruVersion) {
        super(zipinv, localZipPath);

        this.ruVersion = ruVersion;
    }

    @Override
    public String getVersion() {
        return ruVersion;
    }

    @Override
    public List<Integer> getIncludedPatches() {
        return Collections.singletonList(getPatchId());
    }

    @Override
    public String toString() {
        return "RuInventory{" +
                "ruVersion='" + ruVersion + '\'' + "} " +
                super.toString();
    }
}
