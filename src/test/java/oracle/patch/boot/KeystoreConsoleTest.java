/*
 * Drives the keystore console of both utilities by typed stdin against a stub home holding one
 * open 19c non-CDB, KS1, whose query answers come from a JSON state file. Before each test the
 * fresh temp folder gets the home, the database state and a TDE wallet made with a known password.
 * The helpers build the command line and join the typed lines with newlines. They then run either
 * the upgrade entry through TestKit or PatchBoot.runAutoPatch through TestKit.capture. After the
 * runs the saved keystore is opened directly with the wallet classes to see which secrets were
 * really stored.
 */
package oracle.patch.boot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.StubHome;
import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.utils.pojos.ExitCode;
import oracle.security.pki.OracleSecretStore;
import oracle.security.pki.OracleWallet;
import oracle.testkit.TestKit;
import oracle.testkit.TestKit.Run;

/**
 * The keystore console of {@code -config <file> -load_password}, in both utilities, typed as a new
 * user would (stdin), and the keystore it leaves read back after a restart of the program.
 */
class KeystoreConsoleTest {

    /**
     * Accepted by the console where "short" is refused; it is typed twice to create a keystore and
     * once to reopen one.
     */
    private static final String KEYSTORE_PASSWORD = "ksPassw0rd1";
    /**
     * Saved as the password of the database's own TDE wallet in setup, then loaded into the
     * keystore as the TDE secret the console checks against that wallet.
     */
    private static final String TDE_PASSWORD = "tdepw12345";

    /** Only the answers the configuration of one open non-CDB and its TDE keystore need. */
    private static final String STATE = """
            {"state": {"status": "OPEN"},
             "rman_catalog": {"connect": "catdb", "user": "rco", "password": "rcopw"},
             "answers": [
              {"match": "select version(_full)? from sys\\\\.v_?\\\\$instance", "rows": ["19.18.0.0.0"]},
              {"match": "trim\\\\(edition\\\\)\\\\) from", "rows": ["EE"]},
              {"match": "select status from (sys\\\\.)?v_?\\\\$instance", "rows": ["${status}"]},
              {"match": "select instance_name from", "rows": ["KS1"]},
              {"match": "db_unique_name from sys\\\\.v_?\\\\$database", "rows": ["KS1"]},
              {"match": "select cdb from sys\\\\.v_?\\\\$database", "rows": ["NO"]},
              {"match": "select database_role from", "rows": ["PRIMARY"]},
              {"match": "name=.compatible", "rows": ["19.0.0"]},
              {"match": "name=.cpu_count", "rows": ["4"]},
              {"match": "name=.parallel_threads_per_cpu", "rows": ["2"]},
              {"match": "name ?= ?.cluster_database", "rows": ["FALSE"]},
              {"match": "name=.dg_broker_start", "rows": ["FALSE"]},
              {"match": "dataguard_config", "rows": ["0"]},
              {"match": "^select con_id \\\\|\\\\| .:_:. \\\\|\\\\| name from sys\\\\.v\\\\$containers$", "rows": ["0:_:KS1"]},
              {"match": "from sys\\\\.v\\\\$containers v, sys\\\\.container\\\\$ c",
               "rows": ["0:_:1234:_:ABCD:_:KS1:_:NO:_:NO:_:NO:_:N/A:_:NO:_:NO:_:-1"]},
              {"match": "Diag Trace", "rows": ["TRACE"]},
              {"match": "v\\\\$encryption_wallet", "rows": ["TDE_DIR/#FILE#OPEN#PASSWORD#NONE#SINGLE"]}
             ]}
            """;

    /**
     * Message keys are turned into the printed texts, so assertions follow the bundles rather than
     * fixed strings.
     */
    private final Language lang = Language.getInstance();

    @TempDir
    Path dir;

    private Path home;

    /**
     * Runs in each test's fresh temp folder, so every test starts with no keystore.
     */
    @BeforeEach
    void database() throws IOException {
        home = StubHome.home(dir, "home", "19.18.0.0.0");
        // state() is used rather than STATE so the placeholders hold this test's folders.
        StubHome.state("KS1", state(), home);
        // the database's own TDE keystore, which the console checks the loaded TDE password against
        new OracleWallet().saveAs(dir.resolve("tde").toString(), TDE_PASSWORD.toCharArray());
        // what the patch utility reads of the home: its OS groups (the user's own group) and OPatch release
        String group = userGroup();
        StubHome.write(home.resolve("rdbms/lib/config.c"),
                "#define SS_DBA_GRP \"" + group + "\"", "#define SS_OPER_GRP \"" + group + "\"");
        StubHome.write(home.resolve("OPatch/version.txt"), "OPATCH_VERSION:12.2.0.1.36");
    }

    @Test
    void secretsOfEachGroupAreSavedReadBackAfterARestartAndChecked() throws Exception {
        Path keyStore = dir.resolve("ks");
        Path upgradeConfig = upgradeConfig(keyStore);

        // Typed in order: the keystore password and its confirmation for a new keystore, then each
        // add with its secret typed twice. The rman add with wrongpw should be refused as an
        // invalid credential, and the second tde add with an empty line as an empty secret; "save"
        // then "y" saves with auto-login.
        Run first = upgrade(upgradeConfig, KEYSTORE_PASSWORD, KEYSTORE_PASSWORD,
                "add pwd KS1 -user system", "secret1", "secret1",
                "add rman KS1 -user rco", "wrongpw", "wrongpw",
                "add rman KS1 -user rco", "rcopw", "rcopw",
                "add tde KS1", TDE_PASSWORD, TDE_PASSWORD,
                "add tde KS1", "",
                "save", "y", "exit");

        assertEquals(ExitCode.SUCCESS, first.exitCode(), first.output());
        assertTrue(first.output().contains(lang.txt("PWDP_INVALID_CREDENTIAL")), first.output());
        assertTrue(first.output().contains(lang.txt("KSM_EMPTY_SECRET")), first.output());
        assertTrue(Files.exists(keyStore.resolve(OracleWallet.AUTO_LOGIN_WALLET)));
        OracleSecretStore saved = open(keyStore, KEYSTORE_PASSWORD);
        assertArrayEquals("secret1".toCharArray(), saved.getSecret("PWD.KS1.SYSTEM"));
        assertArrayEquals("rcopw".toCharArray(), saved.getSecret("RMAN.KS1.RCO"));
        assertArrayEquals(TDE_PASSWORD.toCharArray(), saved.getSecret("TDE.KS1"));
        // SECRET.KS1 is stored though no command names it; only its presence is checked.
        assertTrue(saved.containsAlias("SECRET.KS1"));

        // a restart opens the auto-login form without the password; the stored TDE password opens the
        // database's keystore; deleting a secret and saving (with the keystore password, as the auto-login
        // form was opened) without auto-login leaves the password form only
        Run second = upgrade(upgradeConfig, "list tde", "delete rman KS1 -user rco", "save", KEYSTORE_PASSWORD, "n",
                "exit");

        assertEquals(ExitCode.SUCCESS, second.exitCode(), second.output());
        // The table bar before the verified text marks the stored TDE password as having opened
        // the database's wallet.
        assertTrue(second.output().contains("|" + lang.txt("PI_VERIFIED")), second.output());
        assertFalse(Files.exists(keyStore.resolve(OracleWallet.AUTO_LOGIN_WALLET)));
        OracleSecretStore after = open(keyStore, KEYSTORE_PASSWORD);
        assertFalse(after.containsAlias("RMAN.KS1.RCO"));
        assertArrayEquals("secret1".toCharArray(), after.getSecret("PWD.KS1.SYSTEM"));

        // a job reads the database password from the keystore: the database now refuses operating system
        // authentication, and the first statement the analysis runs on it changes its state
        StubHome.state("KS1", state().replace("\"answers\": [", "\"users\": {\"SYSTEM\": \"secret1\"}, \"answers\": ["
                + "{\"match\": \"select log_mode from sys\\\\.v\\\\$database\", \"rows\": [\"ARCHIVELOG\"],"
                + " \"set\": {\"log_mode_read\": \"yes\"}},"), home);
        String[] analyze = {"-config", upgradeConfig.toString(), "-mode", "analyze", "-noconsole"};
        // The auto-login form was removed by the second session, so the keystore password is
        // supplied on stdin.
        StubHome.withInput(KEYSTORE_PASSWORD + "\n", () -> TestKit.upgrade(analyze));
        assertTrue(StubHome.read(home.resolve("dbs/state_KS1.json")).contains("log_mode_read"));

        // the patch utility: its own keystore, the download-site credentials and a database password,
        // reopened with the keystore password
        StubHome.state("KS1", state(), home);
        Path patchKeyStore = dir.resolve("pks");
        Path patchConfig = patchConfig(patchKeyStore);
        // Opens like the first upgrade session; "n" at save leaves only the password form, so the
        // next session must type the keystore password.
        Run patchFirst = patch(patchConfig, KEYSTORE_PASSWORD, KEYSTORE_PASSWORD,
                "add mos -user me@example.com", "mospw", "mospw",
                "add pwd KS1 -user system", "secret1", "secret1",
                "save", "n", "exit");

        assertEquals(ExitCode.SUCCESS, patchFirst.exitCode(), patchFirst.output());
        OracleSecretStore patchSaved = open(patchKeyStore, KEYSTORE_PASSWORD);
        // The download-site login is stored as a username and password credential under ARU_MAP
        // and ARU_SECRET, not as a plain secret.
        assertEquals("me@example.com", patchSaved.getUsernameCredential("ARU_MAP", "ARU_SECRET"));
        assertArrayEquals("mospw".toCharArray(), patchSaved.getPasswordCredential("ARU_MAP", "ARU_SECRET"));

        // Only the keystore password is typed, then list commands whose output is checked for the
        // formatted alias line.
        Run patchSecond = patch(patchConfig, KEYSTORE_PASSWORD, "list pwd", "list", "list tde", "exit");

        assertEquals(ExitCode.SUCCESS, patchSecond.exitCode(), patchSecond.output());
        assertTrue(patchSecond.output().contains(lang.txt("PWDP_LIST_ALIAS", "KS1", "SYSTEM")), patchSecond.output());
        // the texts of the shared keystore classes, not their keys
        assertFalse(Pattern.compile("\\b(AR|PV|PI|SV|CSI)_[A-Z_]+").matcher(patchSecond.output()).find(),
                patchSecond.output());
    }

    @Test
    void aWrongOrUnconfirmedKeystorePasswordAndAMissingKeystoreFolderStopTheConsole() throws Exception {
        Path keyStore = dir.resolve("ks");
        Path config = upgradeConfig(keyStore);

        // The confirmation differs from the first entry, so creation fails and no password wallet
        // file is written.
        Run mismatch = upgrade(config, KEYSTORE_PASSWORD, "another1pw");
        assertEquals(ExitCode.ERROR, mismatch.exitCode(), mismatch.output());
        assertFalse(Files.exists(keyStore.resolve(OracleWallet.PASSWORD_WALLET)));

        // Typed twice identically, the short password still ends the run in error without a
        // wallet.
        Run tooShort = upgrade(config, "short", "short");
        assertEquals(ExitCode.ERROR, tooShort.exitCode(), tooShort.output());
        assertFalse(Files.exists(keyStore.resolve(OracleWallet.PASSWORD_WALLET)));

        // A keystore now exists with the real password, so the wrong one typed next cannot open
        // it.
        new OracleWallet().saveAs(keyStore.toString(), KEYSTORE_PASSWORD.toCharArray());
        Run wrong = upgrade(config, "wrongPassw0rd", "exit");
        assertEquals(ExitCode.ERROR, wrong.exitCode(), wrong.output());

        // Multiline mode lets ^ and $ match at each line, so only the global.keystore line is
        // blanked and the rest of the config stays.
        Path noKeyStore = StubHome.write(dir.resolve("nokeystore.cfg"), StubHome.read(config)
                .replaceAll("(?m)^global\\.keystore=.*$", ""));
        Run missing = upgrade(noKeyStore, "exit");
        assertEquals(ExitCode.ERROR, missing.exitCode(), missing.output());
        // The error output names the missing parameter.
        assertTrue(missing.output().contains("global.keystore"), missing.output());
    }

    @Test
    void theWindowsCredentialOptionDoesNothingElsewhere() {
        // Skipped on Windows, where the option does a task of its own.
        assumeFalse(Constants.IS_WINDOWS);
        Path config = upgradeConfig(dir.resolve("ks"));

        // The option replaces -load_password, and nothing is typed.
        Run run = upgrade(config, List.of("-load_win_credential"), Collections.emptyList());

        // elsewhere than on Windows the option is no task of its own: the run still needs a mode
        assertEquals(ExitCode.ERROR, run.exitCode(), run.output());
        assertTrue(run.output().contains(lang.txt("CPV_OPTION_REQUIRED", "-mode", "AutoUpgrade")), run.output());
        // The keystore folder is never created.
        assertFalse(Files.exists(dir.resolve("ks")));
    }

    private String state() {
        return STATE.replace("TDE_DIR", dir.resolve("tde").toString()).replace("TRACE", dir.resolve("trace").toString());
    }

    /**
     * Source and target are the same stub home; the catalog connect string matches the connect in
     * the state's rman_catalog block.
     */
    private Path upgradeConfig(Path keyStore) {
        return StubHome.write(dir.resolve("upgrade.cfg"),
                "global.global_log_dir=" + dir.resolve("g"),
                "global.keystore=" + keyStore,
                "ks1.log_dir=" + dir.resolve("j"),
                "ks1.sid=KS1",
                "ks1.source_home=" + home,
                "ks1.target_home=" + home,
                "ks1.rman_catalog_connect_string=catdb");
    }

    /**
     * The patch entry also needs an inventory location and group, an existing patch folder and a
     * separate target home; download is off.
     */
    private Path patchConfig(Path keyStore) throws IOException {
        return StubHome.write(dir.resolve("patch.cfg"),
                "global.global_log_dir=" + dir.resolve("pg"),
                "global.keystore=" + keyStore,
                "global.inventory_location=" + dir.resolve("inventory"),
                "global.inventory_group=" + userGroup(),
                "kp1.log_dir=" + dir.resolve("pj"),
                "kp1.sid=KS1",
                "kp1.source_home=" + home,
                "kp1.target_home=" + dir.resolve("home2"),
                "kp1.folder=" + Files.createDirectories(dir.resolve("patches")),
                "kp1.patch=RU",
                "kp1.download=NO");
    }

    /** The group of the files the user makes: the user's own group. */
    private String userGroup() throws IOException {
        // Read from a file setup just wrote, so it is the group the running user's new files get;
        // this needs POSIX attributes.
        return Files.readAttributes(home.resolve("install/stub_home.json"), PosixFileAttributes.class).group().getName();
    }

    private static Run upgrade(Path config, String... typed) {
        return upgrade(config, List.of("-load_password"), List.of(typed));
    }

    private static Run upgrade(Path config, List<String> options, List<String> typed) {
        String[] args = arguments(config, options);
        return StubHome.withInput(input(typed), () -> TestKit.upgrade(args));
    }

    private static Run patch(Path config, String... typed) {
        String[] args = arguments(config, List.of("-load_password"));
        // The patch entry is called directly with null as its second argument, and TestKit.capture
        // collects its output.
        return StubHome.withInput(input(List.of(typed)),
                () -> TestKit.capture(() -> PatchBoot.runAutoPatch(args, null)));
    }

    private static String[] arguments(Path config, List<String> options) {
        // The first two slots hold -config and its path, and the options follow in order:
        // [-load_password] gives {-config, path, -load_password}.
        String[] args = new String[options.size() + 2];
        args[0] = "-config";
        args[1] = config.toString();
        for (int i = 0; i < options.size(); i++) {
            args[i + 2] = options.get(i);
        }
        return args;
    }

    private static String input(List<String> typed) {
        // Each typed line ends with \n, so ["a", "b"] becomes "a\nb\n"; no lines gives empty
        // input, not a lone newline.
        return typed.isEmpty() ? "" : String.join("\n", typed) + "\n";
    }

    /**
     * Opens the password form apart from the console, so the assertions see what was actually
     * saved.
     */
    private static OracleSecretStore open(Path keyStore, String password) throws IOException {
        OracleWallet wallet = new OracleWallet();
        wallet.open(keyStore.toString(), password.toCharArray());
        return wallet.getSecretStore();
    }
}
