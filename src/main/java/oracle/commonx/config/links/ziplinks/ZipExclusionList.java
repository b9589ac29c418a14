package oracle.commonx.config.links.ziplinks;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;

import oracle.commons.config.Settings;

/**
 * List of the paths that packing the logs (the zip option) leaves out: large files the jobs put under the logs
 * folder (extracted patches, gold images). The list is kept in a file of the global logs folder, one path a line,
 * so that a later run with the zip option finds it.
 */
public final class ZipExclusionList {

    static final String FILE_NAME = "zip_exclusion_list.txt";

    private final Path file;

    private ZipExclusionList(Path file) {
        this.file = file;
    }

    /**
     * @param globalLogsBase global logs folder of the configuration
     * @return the list kept in that folder
     */
    public static ZipExclusionList getInstance(String globalLogsBase) {
        return new ZipExclusionList(Paths.get(globalLogsBase, FILE_NAME));
    }

    /**
     * @return the paths in the list (empty if there is no list yet)
     */
    public ArrayList<String> getZipExclusionList() {
        if (!Files.isReadable(file)) {
            return new ArrayList<>();
        }
        try {
            ArrayList<String> paths = new ArrayList<>();
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !paths.contains(line.trim())) {
                    paths.add(line.trim());
                }
            }
            return paths;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Add a path to the list of the running configuration.
     *
     * @param path path to leave out of the packed files
     */
    public static synchronized void addToZipExclusionList(Path path) {
        if (path == null || !Settings.isSettingsDefined()) {
            return;
        }
        ZipExclusionList list = getInstance(Settings.getInstance().getGlobalLogsBase());
        String entry = path.toAbsolutePath().toString();
        if (list.getZipExclusionList().contains(entry)) {
            return;
        }
        try {
            Files.write(list.file, Collections.singletonList(entry), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
