package oracle.commonx.utils.security;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.CommonSettings;
import oracle.commons.config.Settings;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.logger.UpgLogger;

/**
 * Keeps the files the utility writes (logs, state and settings files, keystore, job files that may hold
 * sensitive data) readable and writable by their owner only.
 */
public class SetProtection {

    private static final boolean IS_POSIX = FileSystems.getDefault().supportedFileAttributeViews().contains("posix");
    private static final Set<PosixFilePermission> DIR_PERMISSIONS = PosixFilePermissions.fromString("rwx------");
    private static final Set<PosixFilePermission> FILE_PERMISSIONS = PosixFilePermissions.fromString("rw-------");

    private final UpgLogger logger;

    /** Further paths to protect, by job id. */
    private final Map<Integer, Set<Path>> jobPaths = new ConcurrentHashMap<>();

    public SetProtection(UpgLogger logger) {
        this.logger = logger;
    }

    /**
     * Give the path (and, for a directory, all it holds) owner-only permissions now.
     *
     * @param path   file or directory
     * @param logger logger
     * @throws IOException if the permissions can't be set
     */
    public static void protectOwnerPathNow(Path path, UpgLogger logger) throws IOException {
        protectOwnerPath(path, List.of(), logger);
    }

    private static void protectOwnerPath(Path path, List<Path> excluded, UpgLogger logger) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        List<Path> paths;
        if (Files.isDirectory(path)) {
            try (Stream<Path> walk = Files.walk(path)) {
                paths = walk.collect(Collectors.toList());
            }
        } else {
            paths = new ArrayList<>();
            paths.add(path);
        }
        for (Path current : paths) {
            Path absolute = current.toAbsolutePath();
            if (excluded.stream().noneMatch(absolute::startsWith)) {
                try {
                    protect(current);
                } catch (NoSuchFileException e) {
                    // the file went after it was listed; nothing left to protect
                }
            }
        }
        logger.debug("owner-only permissions set on " + path);
    }

    private static void protect(Path path) throws IOException {
        if (Files.isSymbolicLink(path)) {
            return;
        }
        boolean isDirectory = Files.isDirectory(path);
        if (IS_POSIX) {
            Files.setPosixFilePermissions(path, isDirectory ? DIR_PERMISSIONS : FILE_PERMISSIONS);
        } else {
            File file = path.toFile();
            file.setReadable(false, false);
            file.setReadable(true, true);
            file.setWritable(false, false);
            file.setWritable(true, true);
            if (isDirectory) {
                file.setExecutable(false, false);
                file.setExecutable(true, true);
            }
        }
    }

    /**
     * Protect a further path of a job whenever the job's files are protected.
     *
     * @param job      job owning the path
     * @param path     file or directory
     * @param optional true if the path may not exist yet (it is then protected once it exists)
     */
    public void addPath(CommonJob<?, ?, ?> job, Path path, boolean optional) {
        jobPaths.computeIfAbsent(job.getJobId(), id -> ConcurrentHashMap.newKeySet()).add(path);
        if (!optional || Files.exists(path)) {
            protectQuietly(path);
        }
    }

    /**
     * Protect the files of the run: the state and settings files and the global logs.
     */
    public void setGlobalProtections() {
        if (!Settings.isSettingsDefined()) {
            return;
        }
        CommonSettings<?, ?, ?> settings = Settings.getInstance();
        protectQuietly(settings.getConfigFilesBase());
        protectQuietly(settings.getGlobalLogsDir());
    }

    /**
     * Protect the files of a job: its log directory and the paths added for it.
     *
     * @param job the job
     */
    public void setJobProtections(CommonJob<?, ?, ?> job) {
        if (Settings.isSettingsDefined()) {
            for (CommonConfig config : Settings.getInstance().getConfigEntries()) {
                if (config.getSid() != null && config.getSid().equalsIgnoreCase(job.getOracleSid())
                        && config.getLogDir() != null) {
                    protectQuietly(Paths.get(config.getLogDir(), Integer.toString(job.getJobId())).toString());
                }
            }
        }
        for (Path path : jobPaths.getOrDefault(job.getJobId(), Set.of())) {
            protectQuietly(path);
        }
    }

    private void protectQuietly(String path) {
        if (path != null && !path.equals("N/A")) {
            protectQuietly(Paths.get(path));
        }
    }

    private void protectQuietly(Path path) {
        List<Path> excluded = BootSettings.getOptions().getPathsToNotProtect().stream()
                .map(Path::toAbsolutePath)
                .collect(Collectors.toList());
        try {
            protectOwnerPath(path, excluded, logger);
        } catch (IOException | UncheckedIOException | SecurityException | UnsupportedOperationException e) {
            // a file that goes while the folder is walked (a log's lock file) ends the walk
            logger.warn(e.getMessage(), e);
        }
    }
}
