/*
 * Walks a file tree and copies each regular file whose last-modified time is later than the job's
 * start time, recreating the directory structure under the target as it goes. Directories whose
 * names begin with a dot are skipped along with everything below them. getTargetDest maps each
 * visited path to its destination, and both directory creation and file copying rely on it. A
 * failed directory creation skips that subtree, a failed copy is logged as a warning, and entries
 * that cannot be read are passed over, so the walk keeps going in each case.
 */
package oracle.patch.helpers;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.ZoneId;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.pojo.PatchJob;

/**
 * Copy files modified after the start of the job
 * <br>
 *
 */
class CopyFilesSinceJobStarted implements FileVisitor<Path> {

    private final Path source, target;

    private final boolean sourceIsDirectory;

    /**
     * Compared strictly with isAfter, so a file modified exactly at this instant is not copied.
     */
    private final LocalDateTime jobStartTime;

    private final UpgLogger logger;

    private final Language lang = Language.getInstance();

    CopyFilesSinceJobStarted(PatchJob job, Path source, Path target, UpgLogger logger) {
        this.source = source;
        this.sourceIsDirectory = Files.isDirectory(source);
        this.target = target;
        // A null job or a missing start time falls back to LocalDateTime.MIN, so every regular
        // file counts as modified after the start and is copied.
        this.jobStartTime = job == null || job.getStartTime() == null ?
                LocalDateTime.MIN : job.getStartTime();
        this.logger = logger;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
        String dirName = dir.getFileName().toString();
        // The check also applies to the root of the walk, so a source directory whose own name
        // starts with a dot copies nothing.
        if (dirName.startsWith(".")) {
            logger.info(lang.entxt("LOG_ONE_VALUE", dir));
            return FileVisitResult.SKIP_SUBTREE;
        }

        Path dest = getTargetDest(dir);
        logger.info(lang.entxt("LOG_TWO_VALUES", dir, dest));
        try {
            // Succeeds when the directory already exists, so a second run over the same target
            // does not stop here; on failure the subtree is skipped because its files would have
            // nowhere to land.
            Files.createDirectories(dest);
            return FileVisitResult.CONTINUE;
        } catch (IOException e) {
            logger.warn(e.getMessage(), e);
            return FileVisitResult.SKIP_SUBTREE;
        }
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        // Directories are handled in preVisitDirectory, and other entries that are not regular
        // files are not copied.
        if (!attrs.isRegularFile()) {
            return FileVisitResult.CONTINUE;
        }

        // The file time is turned into a local date-time in the system default zone so it can be
        // compared with jobStartTime, which has no zone of its own.
        LocalDateTime modifiedTime = LocalDateTime.ofInstant(attrs.lastModifiedTime().toInstant(),
                ZoneId.systemDefault());
        boolean modifiedAfterJobStarted = modifiedTime.isAfter(jobStartTime);

        Path dest = getTargetDest(file);
        // Used only for the log line, since the copy below overwrites an existing target anyway.
        boolean exists = Files.exists(dest);

        logger.info(lang.entxt("LOG_FOUR_VALUES", file, dest, exists, modifiedAfterJobStarted));
        if (modifiedAfterJobStarted) {
            try {
                Files.copy(file, dest, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                logger.warn(e.getMessage(), e);
            }
        }

        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exc) {
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
        return FileVisitResult.CONTINUE;
    }

    /**
     * For a directory source /a/src, target /b and file /a/src/x/y.txt, relativize gives x/y.txt
     * and the result is /b/src/x/y.txt; the root itself relativizes to an empty path and maps to
     * /b/src. For a file source /a/f.txt the result is /b/f.txt.
     */
    private Path getTargetDest(Path p) {
        if (sourceIsDirectory) {
            Path relativePath = source.relativize(p);
            return target.resolve(source.getFileName()).resolve(relativePath);
        }

        return target.resolve(p.getFileName());
    }
}
