/*
 * Drives the patch utility's download mode end to end against a local sign-in and download server
 * that shell scripts start. Setup builds the served zips and starts the server. It points system
 * properties and the JVM-wide default TLS context at the server's wallet and trust store, builds a
 * source home and a config, then saves the user's credentials through a scripted -load_password
 * session. All fields are static and shared by both tests, so this work runs once. Teardown stops
 * the server and puts back the TLS default and each property that set() changed.
 */
package oracle.patch.boot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.StubHome;
import oracle.commonx.utils.pojos.ExitCode;

/**
 * Mode download: {@code -patch -config <file> -mode download} against the sign-in and download
 * server stand-in ({@code stubs/aru_server}), with the user's download credentials loaded through
 * {@code -patch -load_password}. The server serves a release update, OPatch and one extra patch.
 */
class PatchDownloadTest {

    private static final String SID = "DB1";
    private static final String KEYSTORE_PASSWORD = "ksPassw0rd1";
    /**
     * Zip names that are served and then looked up by the same name in the patch folder; the
     * release update and the extra patch carry the numbers given to StubHome.patchZip below.
     */
    private static final String RU = "p34765931_190000_Linux-x86-64.zip";
    private static final String OPATCH = "p6880880_190000_Linux-x86-64.zip";
    private static final String ONE_OFF = "p35000001_190000_Linux-x86-64.zip";

    @TempDir
    static Path dir;

    private static Path served;
    private static Path config;
    private static Path folder;
    /**
     * Read from server.env, which start.sh writes; teardown uses it to stop the server process.
     */
    private static long serverPid;
    /**
     * Restored in teardown, because SSLContext.setDefault changes the whole JVM and the
     * replacement trusts only the server's trust store.
     */
    private static SSLContext sslBefore;
    /**
     * Value each property had before set() first touched it, with null for an unset one;
     * putIfAbsent keeps that first value even if a key is set twice.
     */
    private static final Map<String, String> propertiesBefore = new HashMap<>();

    @BeforeAll
    static void startServerAndLoadCredentials() throws Exception {
        served = Files.createDirectories(dir.resolve("served"));
        // The served OPatch zip holds version.txt at 12.2.0.1.41, newer than the 12.2.0.1.36
        // written into the home below.
        StubHome.patchZip(served.resolve(RU), 34765931, "Database Release Update : 19.18.0.0.230117 (34765931)");
        StubHome.patchZip(served.resolve(ONE_OFF), 35000001, "ONE-OFF FIX FOR BUG 35000001");
        zip(served.resolve(OPATCH), "OPatch/version.txt", "OPATCH_VERSION:12.2.0.1.41\n");

        Path state = dir.resolve("aru");
        // start.sh gets "0", the served folder and a state folder, and writes server.env there;
        // its ARU_STUB_* values feed every step below.
        script("start.sh", "0", served.toString(), state.toString());
        Map<String, String> server = env(state.resolve("server.env"));
        // Throws NumberFormatException if server.env lacks ARU_STUB_PID, which fails setup before
        // any property is changed.
        serverPid = Long.parseLong(server.get("ARU_STUB_PID"));
        // Writes client.env into the same state folder; its wallet path and password become system
        // properties.
        script("make_client_wallet.sh", state.toString());
        Map<String, String> client = env(state.resolve("client.env"));

        set("oracle.commons.aru.identity_server", server.get("ARU_STUB_URL"));
        set("oracle.commons.aru.client_wallet", client.get("ORACLE_COMMONS_ARU_CLIENT_WALLET"));
        set("oracle.commons.aru.client_wallet_password", client.get("ORACLE_COMMONS_ARU_CLIENT_WALLET_PASSWORD"));
        // Saved before the default is replaced, so that teardown has something to restore.
        sslBefore = SSLContext.getDefault();
        // HTTPS calls that use the default context then accept the server's certificate from its
        // PKCS12 trust store.
        SSLContext.setDefault(trusting(Paths.get(server.get("ARU_STUB_TRUSTSTORE")),
                server.get("ARU_STUB_TRUSTSTORE_PASSWORD").toCharArray()));

        // Source home at 19.17 with DB1 in the patch-config state, an older OPatch, and a config.c
        // naming the group StubHome.group() returns for both DBA and OPER.
        Path home = StubHome.home(dir, "src", "19.17.0.0.0");
        StubHome.state(SID, StubHome.PATCH_CONFIG_STATE, home);
        StubHome.write(home.resolve("OPatch/version.txt"), "OPATCH_VERSION:12.2.0.1.36");
        String group = StubHome.group();
        StubHome.write(home.resolve("rdbms/lib/config.c"), "#define SS_DBA_GRP \"" + group + "\"",
                "#define SS_OPER_GRP \"" + group + "\"");
        // Not created here; the download run writes the zips and patches_info.json into it.
        folder = dir.resolve("patches");
        config = config("RU:19.18,OPATCH,35000001", "linux.x64", home);

        // Console lines in order: keystore password twice, the add command with the server user,
        // the server password twice, save, YES, exit; the trailing empty string ends exit with a
        // newline.
        String input = String.join("\n", KEYSTORE_PASSWORD, KEYSTORE_PASSWORD,
                "add MOS -user " + server.get("ARU_STUB_USER"),
                server.get("ARU_STUB_PASSWORD"), server.get("ARU_STUB_PASSWORD"),
                "save", "YES", "exit", "");
        ExitCode loaded = StubHome.withInput(input,
                () -> PatchBoot.runAutoPatch(new String[] {"-config", config.toString(), "-load_password"}, null));
        assertEquals(ExitCode.SUCCESS, loaded);
        // The wallet file under the path given as global.keystore shows that the credentials were
        // saved.
        assertTrue(Files.exists(dir.resolve("keystore/cwallet.sso")));
    }

    @AfterAll
    static void stopServer() throws Exception {
        // ifPresent skips the destroy when the process has already gone.
        ProcessHandle.of(serverPid).ifPresent(ProcessHandle::destroy);
        if (sslBefore != null) {
            SSLContext.setDefault(sslBefore);
        }
        // A null value means the property was unset at first, so it is cleared; System.setProperty
        // throws NullPointerException for a null value.
        propertiesBefore.forEach((key, value) -> {
            if (value == null) {
                System.clearProperty(key);
            } else {
                System.setProperty(key, value);
            }
        });
    }

    @Test
    void downloadFetchesTheReleaseUpdateOPatchAndTheExtraPatchAndChecksThem() throws Exception {
        ExitCode code = run(config);

        assertEquals(ExitCode.SUCCESS, code);
        // Byte-for-byte comparison of each served zip with its downloaded copy, with the zip name
        // as the failure message.
        for (String name : List.of(RU, OPATCH, ONE_OFF)) {
            assertArrayEquals(Files.readAllBytes(served.resolve(name)), Files.readAllBytes(folder.resolve(name)), name);
        }
        // The info file must name both numbered patches the server supplied.
        String info = StubHome.read(folder.resolve("patches_info.json"));
        assertTrue(info.contains("34765931") && info.contains("35000001"), info);

        // a second run finds the checked files in place and keeps them
        long modified = Files.getLastModifiedTime(folder.resolve(RU)).toMillis();
        assertEquals(ExitCode.SUCCESS, run(config));
        // An equal millisecond timestamp shows that the second run did not rewrite the release
        // update zip.
        assertEquals(modified, Files.getLastModifiedTime(folder.resolve(RU)).toMillis());
    }

    @Test
    void aPatchTheServerDoesNotHaveOrAWrongPlatformDownloadsNothing() throws Exception {
        // Names the home by the path dir/src instead of the Path that setup returned.
        Path home = dir.resolve("src");
        // 39999999 has no zip in the served folder, and aix.x64 is not the platform the served
        // names carry.
        Path unknown = config("RU:19.18,OPATCH,39999999", "linux.x64", home);
        Path aix = config("RU:19.18,OPATCH,35000001", "aix.x64", home);
        // Never created here, so zipsIn returns an empty list unless a run creates it and writes
        // zips.
        Path empty = dir.resolve("empty");

        for (Path wrong : List.of(unknown, aix)) {
            // Repoints patch1.folder from the shared patches folder to an empty one, e.g.
            // "patch1.folder=<dir>/patches" becomes "patch1.folder=<dir>/empty", so zips from the
            // other test cannot count.
            String text = StubHome.read(wrong).replace("=" + folder, "=" + empty);
            StubHome.write(wrong, text);
            assertEquals(ExitCode.ERROR, run(wrong), text);
            // Holds whether or not the failed run created the folder.
            assertEquals(List.of(), zipsIn(empty), text);
        }
    }

    /**
     * Runs download mode with an empty scripted input, relying on the credentials saved during
     * setup.
     */
    private static ExitCode run(Path cfg) {
        return StubHome.withInput("",
                () -> PatchBoot.runAutoPatch(new String[] {"-config", cfg.toString(), "-mode", "download"}, null));
    }

    /**
     * Names of the .zip files directly in the folder; a missing folder yields an empty list
     * instead of an exception from Files.list.
     */
    private static List<String> zipsIn(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(folder)) {
            return files.map(f -> f.getFileName().toString()).filter(f -> f.endsWith(".zip")).collect(Collectors.toList());
        }
    }

    private static Path config(String patch, String platform, Path home) {
        // Derives the file name from the request, e.g. "RU:19.18,OPATCH,35000001" with "linux.x64"
        // gives RU_19_18_OPATCH_35000001_linux_x64.cfg, since \W turns ':', '.' and ',' into '_'.
        String name = patch.replaceAll("\\W", "_") + "_" + platform.replace('.', '_');
        // Every config uses the shared folder field and patch1 prefix; download=YES makes the run
        // fetch the requested patches into that folder.
        return StubHome.write(dir.resolve(name + ".cfg"),
                "global.global_log_dir=" + dir.resolve("logs/global"),
                "global.keystore=" + dir.resolve("keystore"),
                "patch1.log_dir=" + dir.resolve("logs/jobs"),
                "patch1.sid=" + SID,
                "patch1.source_home=" + home,
                "patch1.target_home=" + dir.resolve("new_home"),
                "patch1.folder=" + folder,
                "patch1.patch=" + patch,
                "patch1.platform=" + platform,
                "patch1.download=YES",
                "patch1.inventory_location=" + dir.resolve("oraInventory"),
                "patch1.inventory_group=" + StubHome.group());
    }

    private static void set(String key, String value) {
        // Records the prior value before overwriting, so teardown can restore it.
        propertiesBefore.putIfAbsent(key, System.getProperty(key));
        System.setProperty(key, value);
    }

    /** Runs a script of the server stand-in with this JVM's Java. */
    private static void script(String name, String... args) throws Exception {
        // The script path is resolved against the working directory, so tests must start from the
        // project root.
        List<String> command = new java.util.ArrayList<>(List.of("bash", Paths.get("stubs", "aru_server", name).toString()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // Hands the scripts the Java installation running these tests.
        builder.environment().put("JAVA_HOME", System.getProperty("java.home"));
        Process process = builder.start();
        // Reads all merged output before waitFor, so a full pipe cannot block the script, and the
        // output becomes the failure message.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
    }

    /** Reads the NAME='value' lines the server scripts write. */
    private static Map<String, String> env(Path file) {
        Map<String, String> values = new HashMap<>();
        // Each line such as ARU_STUB_PID='4242' maps to key ARU_STUB_PID and value 4242; only one
        // leading and one trailing quote are removed.
        for (String line : StubHome.read(file).split("\n")) {
            int eq = line.indexOf('=');
            // eq > 0 skips lines with no '=' or with '=' as the first character.
            if (eq > 0) {
                values.put(line.substring(0, eq), line.substring(eq + 1).replaceAll("^'|'$", ""));
            }
        }
        // An empty map means the script wrote nothing usable, so setup stops here.
        assertFalse(values.isEmpty(), file.toString());
        return values;
    }

    private static SSLContext trusting(Path trustStore, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(trustStore)) {
            store.load(in, password);
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers, so this context offers no client certificate; only the trust managers
        // from the loaded store decide which servers are accepted.
        context.init(null, factory.getTrustManagers(), null);
        return context;
    }

    private static void zip(Path file, String entry, String content) throws IOException {
        // Resources close in reverse order, so the zip stream writes its central directory before
        // the file stream closes.
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }
}
