package oracle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Shared helpers of the job tests: copies of the database home stand-in ({@code stubs/oracle_home}), the
 * state file of a database and a config file.
 */
public final class StubHome {

    /** Folder of the database home stand-in, relative to the project root where the build runs. */
    private static final Path STUB_HOME = Paths.get("stubs", "oracle_home");

    /**
     * The answers the configuration of a job asks of a non-CDB, from the {@code status}, {@code db_name},
     * {@code version} and {@code edition} of its state: lines of a state file's {@code answers} list, each
     * ended by a comma, for the answers of the test to follow.
     */
    public static final String NONCDB_ANSWERS = String.join("\n",
            "  {\"match\": \"^select status from (sys\\\\.)?v\\\\$instance$\", \"rows\": [\"${status}\"]},",
            "  {\"match\": \"select db_unique_name from sys\\\\.v_\\\\$database\", \"rows\": [\"${db_name}\"]},",
            "  {\"match\": \"^select (version|version_full) from (sys\\\\.)?v_?\\\\$instance$\", \"rows\": [\"${version}\"]},",
            "  {\"match\": \"select cdb from sys\\\\.v_\\\\$database\", \"rows\": [\"NO\"]},",
            "  {\"match\": \"select upper\\\\(trim\\\\(edition\\\\)\\\\) from sys\\\\.v_\\\\$instance\", \"rows\": [\"${edition}\"]},",
            "  {\"match\": \"select instance_name from sys\\\\.v_\\\\$instance\", \"rows\": [\"${sid}\"]},",
            "  {\"match\": \"from sys\\\\.v_\\\\$parameter where name='cpu_count'\", \"rows\": [\"4\"]},",
            "  {\"match\": \"from sys\\\\.v_\\\\$parameter where name='parallel_threads_per_cpu'\", \"rows\": [\"2\"]},",
            "  {\"match\": \"from sys\\\\.v_?\\\\$parameter2 where name='dg_broker_start'\", \"rows\": [\"FALSE\"]},");

    /** Only the answers the patch utility's configuration queries of an open 19c non-CDB need. */
    public static final String PATCH_CONFIG_STATE = """
            {"state": {"status": "OPEN", "open_mode": "READ WRITE"},
             "answers": [
              {"match": "select status from sys\\\\.v\\\\$instance", "rows": ["${status}"]},
              {"match": "select version(_full)? from sys\\\\.v\\\\$instance", "rows": ["19.17.0.0.0"]},
              {"match": "select instance_name from", "rows": ["${sid}"]},
              {"match": "EDITION\\\\)\\\\) from", "rows": ["EE"]},
              {"match": "select open_mode from", "rows": ["${open_mode}"]},
              {"match": "select db_unique_name from", "rows": ["${sid}"]},
              {"match": "select cdb from", "rows": ["NO"]},
              {"match": "select database_role from", "rows": ["PRIMARY"]},
              {"match": "name='compatible'", "rows": ["19.0.0"]},
              {"match": "name='cpu_count'", "rows": ["4"]},
              {"match": "name='parallel_threads_per_cpu'", "rows": ["2"]},
              {"match": "name ?= ?'cluster_database'", "rows": ["FALSE"]},
              {"match": "from sys\\\\.v\\\\$diag_info", "rows": ["/tmp"]},
              {"match": "from sys\\\\.v\\\\$containers v, sys\\\\.container\\\\$", "rows": ["0:_:1:_:A1:_:${sid}:_:NO:_:NO:_:NO:_:N/A:_:NO:_:NO:_:-1"]},
              {"match": "name from sys\\\\.v\\\\$containers", "rows": ["0:_:${sid}"]}
             ]}
            """;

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
            } catch (IOException | UncheckedIOException e) {
                // a lock file of a log may vanish while the folder is walked
                if (attempt == 20) {
                    throw e instanceof UncheckedIOException ? (UncheckedIOException) e
                            : new UncheckedIOException((IOException) e);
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
     * @return the primary group of the user running the tests, the group a home installed by this user has
     */
    public static String group() {
        try {
            Process id = new ProcessBuilder("id", "-gn").start();
            String group = new String(id.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            id.waitFor();
            return group;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the zip of a patch as the download server serves it: {@code <id>/etc/config/inventory.xml}, the
     * patch's inventory (a Release Update when the description says so).
     *
     * @param file        zip to write
     * @param patchId     number of the patch
     * @param description its description
     * @return the zip
     */
    public static Path patchZip(Path file, int patchId, String description) {
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(patchId + "/etc/config/inventory.xml"));
            zip.write(patchInventory(patchId, description, true).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The inventory of a patch ({@code etc/config/inventory.xml}).
     *
     * @param patchId     number of the patch
     * @param description its description (a Release Update when it says so)
     * @param complete    false to leave out the {@code online_rac_installable} entry
     * @return the XML
     */
    public static String patchInventory(int patchId, String description, boolean complete) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<oneoff_inventory>\n"
                + "  <opack_version version=\"12.2.0.1.36\"/>\n"
                + "  <minimum_opatch_version>12.2.0.1.36</minimum_opatch_version>\n"
                + "  <patch_id number=\"" + patchId + "\"/>\n"
                + "  <unique_patch_id>" + (patchId + 1) + "</unique_patch_id>\n"
                + "  <date_of_patch year=\"2023\" month=\"Jan\" day=\"17\" time=\"10:00:00 hrs\" zone=\"PST8PDT\"/>\n"
                + "  <base_bugs><bug number=\"" + patchId + "\" description=\"FIX\"/></base_bugs>\n"
                + "  <required_components><component internal_name=\"oracle.rdbms\" version=\"19.0.0.0.0\"/></required_components>\n"
                + "  <os_platforms><platform name=\"Linux x86-64\" id=\"226\"/></os_platforms>\n"
                + "  <executables><executable path=\"%ORACLE_HOME%/bin/oracle\"/></executables>\n"
                + "  <instance_shutdown>true</instance_shutdown>\n"
                + (complete ? "  <online_rac_installable>true</online_rac_installable>\n" : "")
                + "  <run_as_root>false</run_as_root>\n"
                + "  <sql_migrate>false</sql_migrate>\n"
                + "  <cannot_autorollback>false</cannot_autorollback>\n"
                + "  <auto>false</auto>\n"
                + "  <translatable>false</translatable>\n"
                + "  <patch_type value=\"singleton\"/>\n"
                + "  <patch_language value=\"en\"/>\n"
                + "  <product_family value=\"db\"/>\n"
                + "  <patching_model value=\"one-off\"/>\n"
                + "  <patch_description>" + description + "</patch_description>\n"
                + "</oneoff_inventory>\n";
    }

    /**
     * Registers homes in a central inventory {@code dir/inventory}, as their installation does: each home's
     * {@code oraInst.loc} points at it and its {@code ContentsXML/inventory.xml} lists them.
     *
     * @param dir   temporary folder of the test
     * @param homes the homes
     */
    public static void inventory(Path dir, Path... homes) {
        Path inventory = dir.resolve("inventory");
        StringBuilder xml = new StringBuilder("<INVENTORY>\n<HOME_LIST>\n");
        for (int i = 0; i < homes.length; i++) {
            write(homes[i].resolve("oraInst.loc"), "inventory_loc=" + inventory, "inst_group=" + group());
            xml.append("<HOME NAME=\"").append(homes[i].getFileName()).append("\" LOC=\"").append(homes[i])
                    .append("\" TYPE=\"O\" IDX=\"").append(i + 1).append("\"/>\n");
        }
        write(inventory.resolve("ContentsXML/inventory.xml"), xml.append("</HOME_LIST>\n</INVENTORY>").toString());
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

    /**
     * Writes {@code <dir>/db.cfg}: one entry for DB1 going from the source home to the target home, its logs
     * under {@code <dir>/logs}, with the given further local entries. Each test names its entry with a
     * prefix of its own: the parsed values of an entry's parameters outlive a run in the JVM.
     *
     * @param dir     folder of the run
     * @param prefix  prefix of the entry
     * @param source  source home
     * @param target  target home
     * @param entries further entries, without the prefix
     * @return the config file
     */
    public static Path config(Path dir, String prefix, Path source, Path target, String... entries) {
        List<String> lines = new ArrayList<>(List.of(
                "global.global_log_dir=" + dir.resolve("logs"),
                prefix + ".sid=DB1",
                prefix + ".source_home=" + source,
                prefix + ".target_home=" + target,
                prefix + ".log_dir=" + dir.resolve("logs/db1")));
        for (String entry : entries) {
            lines.add(prefix + "." + entry);
        }
        return write(dir.resolve("db.cfg"), lines.toArray(new String[0]));
    }

    /**
     * Writes a checklist that skips the given prechecks of a container.
     *
     * @param file      the checklist
     * @param container the container (the SID of a non-CDB)
     * @param checks    names of the checks
     * @return the checklist
     */
    public static Path skip(Path file, String container, String... checks) {
        List<String> lines = new ArrayList<>(List.of("[container]          [" + container + "]"));
        for (String check : checks) {
            lines.addAll(List.of("[checkname]          " + check, "[stage]              PRECHECKS",
                    "[fixup_available]    NO", "[runfix]             SKIP", "[severity]           ERROR",
                    "----------------------------------------------------"));
        }
        return write(file, lines.toArray(new String[0]));
    }
}
