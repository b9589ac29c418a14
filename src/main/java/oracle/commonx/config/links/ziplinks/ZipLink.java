package oracle.commonx.config.links.ziplinks;

import java.io.IOException;
import java.nio.file.Path;

import oracle.commons.config.CommonGear;

/**
 * A part of what the zip option packs besides the logs and the configuration of the jobs: each part copies
 * its files into the folder being packed.
 *
 * @param <GEAR> gear of the utility
 */
public interface ZipLink<GEAR extends CommonGear<?, ?, ?, ?>> {

    /**
     * Copies the files of this part.
     *
     * @param gear       gear of the run (the configuration file, the SIDs asked for, the exclusion list)
     * @param stagingDir the folder being packed
     * @param packer     copies files and folders into the staging folder, leaving out what the exclusion list
     *                   names
     * @throws IOException if the files can't be copied
     */
    void addFiles(GEAR gear, Path stagingDir, ZipPacker packer) throws IOException;
}
