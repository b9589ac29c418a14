package oracle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Shared helpers of the job tests: copies of the database home stand-in ({@code stubs/oracle_home}), the
 * state file of a database and a config file.
 */
public final class StubHome {

    /** Folder of the database home stand-in, relative to the project root where the build runs. */
    private static final Path STUB_HOME = Paths.get("stubs", "oracle_home");

    private StubHome() {
    }

    /**
     * Copies the stand-in into {@code dir/<name>} with its home file, its base table and the edition
     * library the config validation reads.
     *
     * @param dir     temporary folder of the test
     * @param name    folder name of the home
     * @param version release of the home, e.g. {@code 19.18.0.0.0}
     * @return the new home
     */
    public static Path home(Path dir, String name, String version) {
        Path home = dir.resolve(name);
        try (Stream<Path> files = Files.walk(STUB_HOME)) {
            for (Path source : (Iterable<Path>) files::iterator) {
                Path target = home.resolve(STUB_HOME.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
            Path base = Files.createDirectories(dir.resolve("base"));
            write(home.resolve("install/stub_home.json"), "{\"version\": \"" + version + "\"}");
            write(home.resolve("install/orabasetab"), home + ":" + base + ":" + name + ":N:");
            String major = version.substring(0, version.indexOf('.'));
            write(home.resolve("lib/" + (Integer.parseInt(major) < 21 ? "libedtn" + major + ".a" : "libedtn.a")),
                    "Enterprise Edition");
            return home;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes the state file of a database in a home; further homes link to it, so that the database moved
     * from one home to another keeps one state.
     *
     * @param sid   SID of the database
     * @param state content of {@code dbs/state_<SID>.json}
     * @param home  the home the state file is written in
     * @param other homes that share it
     * @return the state file
     */
    public static Path state(String sid, String state, Path home, Path... other) {
        try {
            Path file = write(home.resolve("dbs/state_" + sid + ".json"), state);
            for (Path h : other) {
                Path link = h.resolve("dbs/state_" + sid + ".json");
                Files.createDirectories(link.getParent());
                Files.deleteIfExists(link);
                Files.createSymbolicLink(link, file.toAbsolutePath());
            }
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Runs something with the given text as its standard input, then puts the standard input back.
     *
     * @param input what the user types, lines ended by {@code \n}
     * @param run   what reads it
     * @param <T>   what it returns
     * @return what it returned
     */
    public static <T> T withInput(String input, Supplier<T> run) {
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        try {
            return run.get();
        } finally {
            System.setIn(in);
        }
    }

    /**
     * Deletes a folder a run of a utility wrote in. A job thread may still write its last report there
     * after the utility returned (the JVM exit ends it in a run from the jar), so a folder that is not empty
     * yet is tried again, for at most two seconds.
     *
     * @param dir folder to delete
     */
    public static void delete(Path dir) {
        for (int attempt = 0; ; attempt++) {
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path file : (Iterable<Path>) files.sorted(java.util.Comparator.reverseOrder())::iterator) {
                    Files.deleteIfExists(file);
                }
                return;
            } catch (IOException e) {
                if (attempt == 20) {
                    throw new UncheckedIOException(e);
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * @param file a file
     * @return its content
     */
    public static String read(Path file) {
        try {
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes the lines to the file, making its folder.
     *
     * @param file  file to write
     * @param lines its lines
     * @return the file
     */
    public static Path write(Path file, String... lines) {
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            return Files.write(file, String.join("\n", lines).concat("\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
