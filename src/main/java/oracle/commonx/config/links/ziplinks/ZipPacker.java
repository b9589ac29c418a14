package oracle.commonx.config.links.ziplinks;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Copies the files to pack into a staging folder, leaving out those the exclusion list names (by absolute
 * path of the file or of a folder above it, or by file name), and packs the staging folder into a zip file.
 */
public final class ZipPacker {

    private final List<String> exclusions;

    /**
     * @param exclusions paths or file names to leave out
     */
    public ZipPacker(List<String> exclusions) {
        this.exclusions = new ArrayList<>(exclusions);
    }

    /**
     * @param path a file or folder
     * @return true if the exclusion list names it or a folder above it
     */
    public boolean isExcluded(Path path) {
        final Path absolute = path.toAbsolutePath().normalize();
        final String name = absolute.getFileName() == null ? "" : absolute.getFileName().toString();
        for (String exclusion : exclusions) {
            final String entry = exclusion.trim();
            if (entry.isEmpty()) {
                continue;
            }
            if (entry.equals(name) || absolute.startsWith(Path.of(entry).toAbsolutePath().normalize())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies a file, or a folder with what it holds, into the staging folder. Links are not followed; what
     * is missing or left out is skipped.
     *
     * @param source the file or folder
     * @param target where it goes in the staging folder
     * @throws IOException if a file can't be copied
     */
    public void copy(Path source, Path target) throws IOException {
        if (!Files.exists(source, LinkOption.NOFOLLOW_LINKS) || isExcluded(source)) {
            return;
        }
        if (!Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                if (isExcluded(dir)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                Files.createDirectories(target.resolve(source.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                if (attrs.isRegularFile() && !isExcluded(file) && Files.isReadable(file)) {
                    Files.copy(file, target.resolve(source.relativize(file).toString()),
                            StandardCopyOption.REPLACE_EXISTING);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                // a file that went away or can't be read is not packed
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Packs a folder into a zip file, its entries relative to the folder.
     *
     * @param folder  the folder
     * @param zipFile the zip file, replaced if it exists
     * @throws IOException if the zip file can't be written
     */
    public static void pack(Path folder, Path zipFile) throws IOException {
        Files.createDirectories(zipFile.toAbsolutePath().getParent());
        try (OutputStream out = Files.newOutputStream(zipFile);
             ZipOutputStream zip = new ZipOutputStream(out);
             Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }
}
