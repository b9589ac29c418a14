package oracle.commons.helpers;

import java.io.CharArrayWriter;
import java.io.Writer;
import java.nio.file.FileVisitResult;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.SQLException;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.JsonWriter;
import javax.json.JsonWriterFactory;
import javax.json.stream.JsonGenerator;
import javax.xml.parsers.ParserConfigurationException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import oracle.commons.aru.HttpClient;
import oracle.commons.aru.JavaHttpClient;
import oracle.commons.aru.server.AruProductionServer;
import oracle.commons.aru.server.ConfiguredIdentityServer;
import oracle.commons.aru.server.IdentityServer;
import oracle.commons.boot.BootSettings;
import oracle.commons.boot.Utility;
import oracle.commons.config.Settings;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.Directory;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.COM100;
import oracle.commons.utils.errors.COM103;
import oracle.commons.utils.errors.COM109;
import oracle.commons.utils.errors.COM137;
import oracle.commons.utils.errors.COM140;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.OEM100;
import oracle.commons.utils.errors.SQL100;
import oracle.commons.xml.XmlUtilities;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.logger.UpgLoggerBuilder;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.Mark;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.pojos.ExitCode;
import oracle.commonx.windows.WinRegistry;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.security.keystore.AruInfo;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStoreUtils;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordGroup;
import oracle.upgrade.commons.dbinspector.tools.ChecksUtils;
import oracle.upgrade.commons.dbinspector.tools.Unit;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Helpers shared by both utilities: versions, files, text, dates, threads, loggers and the
 * process itself.
 */
public final class Utilities {

    /**
     * System property (or environment variable, upper case with underscores) giving the address of
     * the sign-in and download server to use instead of the production one.
     */
    public static final String IDENTITY_SERVER_PROPERTY = "oracle.commons.aru.identity_server";

    /**
     * System property (or environment variable, upper case with underscores) giving the wallet file holding
     * the sign-in service's credentials of this client.
     */
    public static final String CLIENT_WALLET_PROPERTY = "oracle.commons.aru.client_wallet";

    /**
     * System property (or environment variable, upper case with underscores) giving the password of the wallet
     * of {@link #CLIENT_WALLET_PROPERTY}.
     */
    public static final String CLIENT_WALLET_PASSWORD_PROPERTY = "oracle.commons.aru.client_wallet_password";

    private static final Language lang = Language.getInstance();
    private static final int VERSION_ELEMENTS = 5;
    private static final String CDB_ROOT = "CDB$ROOT";
    private static final Pattern TIMEZONE_FILE = Pattern.compile("timezone_(\\d+)\\.dat");
    private static final String RMAN_ERROR_STACK = "RMAN-00569";
    private static final String WIN_EDITION_VALUE = "ORACLE_BUNDLE_NAME";
    private static final String ORA_LP_ENABLE = "ORA_LP_ENABLE";
    private static final String EM_DATABASE_TYPE = "oracle_database";
    private static final String PATCH_37073604 = "37073604";

    private Utilities() {
    }

    /**
     * End the process with the code of the run.
     *
     * @param exitCode how the run ended
     */
    public static void exitJVM(ExitCode exitCode) {
        System.exit(exitCode.getVal());
    }

    /**
     * @param source    class whose public static fields are read (those it inherits included)
     * @param type      type of the fields kept
     * @param generator makes the array
     * @param <T>       type of the fields kept
     * @return values of the public static fields of the given type, in declaration order
     */
    public static <T> T[] getStaticFields(Class<?> source, Class<T> type, IntFunction<T[]> generator) {
        List<T> values = new ArrayList<>();
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = source; c != null && c != Object.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) && Modifier.isPublic(mod) && type.isAssignableFrom(field.getType())) {
                    try {
                        Object value = field.get(null);
                        if (value != null && !values.contains(value)) {
                            values.add(type.cast(value));
                        }
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(field.getName(), e);
                    }
                }
            }
        }
        return values.toArray(generator.apply(0));
    }

    /**
     * @return the sign-in and download server: the production one, unless the system property
     * {@link #IDENTITY_SERVER_PROPERTY} (or its environment variable) gives another address
     */
    public static IdentityServer getIdentityServer() {
        String configured = getSetting(IDENTITY_SERVER_PROPERTY);
        if (configured == null) {
            return new AruProductionServer();
        }
        return new ConfiguredIdentityServer(configured);
    }

    /**
     * Reads the wallet holding the sign-in service's credentials of this client (under the alias
     * {@link IdentityServer#getAlias()}). The wallet file is given by the system property
     * {@link #CLIENT_WALLET_PROPERTY} and its password by {@link #CLIENT_WALLET_PASSWORD_PROPERTY} (or their
     * environment variables, upper case with underscores); with no password the file is read as an auto-login
     * wallet.
     *
     * @param logger logger of the keystore
     * @return the client's credentials
     * @throws COM109 if no wallet is set, or it can't be read
     */
    public static AruInfo createClassInstance(UpgLogger logger) throws COM109 {
        String wallet = getSetting(CLIENT_WALLET_PROPERTY);
        if (wallet == null) {
            throw new COM109(new IllegalStateException(String.format(
                    "No client wallet of the sign-in service is set: give its file in the system property %s "
                            + "(or the environment variable %s) and its password in %s (or %s)",
                    CLIENT_WALLET_PROPERTY, toEnvName(CLIENT_WALLET_PROPERTY),
                    CLIENT_WALLET_PASSWORD_PROPERTY, toEnvName(CLIENT_WALLET_PASSWORD_PROPERTY))));
        }
        String password = getSetting(CLIENT_WALLET_PASSWORD_PROPERTY);
        char[] pw = password == null ? null : password.toCharArray();
        byte[] bytes = null;
        try {
            bytes = Files.readAllBytes(Paths.get(wallet));
            return new AruInfo(bytes, pw, logger);
        } catch (IOException e) {
            throw new COM109(new IllegalStateException(
                    String.format("The client wallet of the sign-in service %s can't be read: %s", wallet,
                            e.getMessage()), e));
        } finally {
            clearByteArray(bytes);
            clearCharArray(pw);
        }
    }

    /**
     * @param base64 HTTP Basic credential of the client: base64 of {@code client_id:client_secret} (RFC 7617)
     * @return the client id part of the credential
     * @throws IllegalArgumentException if the credential is not base64 of an id and a secret
     */
    public static char[] transform(char[] base64) {
        byte[] encoded = charArrayToByte(base64);
        byte[] decoded = null;
        char[] credential = null;
        try {
            decoded = Base64.getDecoder().decode(encoded);
            credential = byteArrayToChar(decoded);
            for (int i = 0; i < credential.length; i++) {
                if (credential[i] == ':') {
                    return Arrays.copyOf(credential, i);
                }
            }
            throw new IllegalArgumentException("not a client_id:client_secret credential");
        } finally {
            clearByteArray(encoded);
            clearByteArray(decoded);
            clearCharArray(credential);
        }
    }

    /**
     * @param property name of a system property
     * @return the value of the system property, else of its environment variable; null when neither is set
     */
    private static String getSetting(String property) {
        String value = System.getProperty(property);
        if (value == null || value.trim().isEmpty()) {
            value = System.getenv(toEnvName(property));
        }
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static String toEnvName(String property) {
        return property.toUpperCase(Locale.ENGLISH).replace('.', '_');
    }

    /**
     * @return client for the requests to the sign-in and download server
     */
    public static HttpClient getHttpClient() {
        return getHttpClient(getNoLoggingLogger());
    }

    /**
     * @param logger logger of the requests
     * @return client for the requests to the sign-in and download server
     */
    public static HttpClient getHttpClient(UpgLogger logger) {
        return JavaHttpClient.newJavaClient(logger);
    }

    /**
     * @return true when this is a build made for tests (its build information says so)
     */
    public static boolean isTestBuild() {
        return Boolean.getBoolean("oracle.commons.test_build");
    }

    /**
     * @param c   class
     * @param <T> type of the class
     * @return simple name of the class
     */
    public static <T> String getClassName(Class<T> c) {
        return getClassName(c, true);
    }

    /**
     * @param c      class
     * @param simple false for the full name
     * @param <T>    type of the class
     * @return name of the class
     */
    public static <T> String getClassName(Class<T> c, boolean simple) {
        if (!simple) {
            return c.getName();
        }
        String name = c.getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * @param o an object
     * @return simple name of its class
     */
    public static String getClassName(Object o) {
        return getClassName(o.getClass());
    }

    /**
     * @return a logger which writes nothing
     */
    public static UpgLogger getNoLoggingLogger() {
        return new UpgLoggerBuilder().create();
    }

    private static int[] versionElements(String version, int elements) {
        String[] parts = version.trim().split("\\.");
        int[] numbers = new int[elements];
        for (int i = 0; i < elements && i < parts.length; i++) {
            String digits = parts[i].replaceAll("\\D.*$", "");
            numbers[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
        return numbers;
    }

    /**
     * @param versionA a version, e.g. 12.1.0.2.0
     * @param versionB a version
     * @return 1 when versionA is higher, -1 when lower, 0 when equal over the first five elements
     */
    public static int cmpVersions(String versionA, String versionB) {
        return cmpVersions(versionA, versionB, VERSION_ELEMENTS - 1);
    }

    public static int cmpVersions(Version versionA, String versionB) {
        return cmpVersions(versionA.val(), versionB);
    }

    public static int cmpVersions(String versionA, Version versionB) {
        return cmpVersions(versionA, versionB.val());
    }

    public static int cmpVersions(Version versionA, Version versionB) {
        return cmpVersions(versionA.val(), versionB.val());
    }

    /**
     * @param versionA       a version
     * @param versionB       a version
     * @param number_of_dots how deep to compare: n for the first n + 1 elements (0: the major release only)
     * @return 1 when versionA is higher, -1 when lower, 0 when equal at that depth
     */
    public static int cmpVersions(String versionA, String versionB, int number_of_dots) {
        int elements = Math.min(Math.max(number_of_dots, 0) + 1, VERSION_ELEMENTS);
        int[] a = versionElements(versionA, elements);
        int[] b = versionElements(versionB, elements);
        for (int i = 0; i < elements; i++) {
            if (a[i] != b[i]) {
                return a[i] > b[i] ? 1 : -1;
            }
        }
        return 0;
    }

    public static int cmpVersions(Version versionA, String versionB, int number_of_dots) {
        return cmpVersions(versionA.val(), versionB, number_of_dots);
    }

    public static int cmpVersions(String versionA, Version versionB, int number_of_dots) {
        return cmpVersions(versionA, versionB.val(), number_of_dots);
    }

    public static int cmpVersions(Version versionA, Version versionB, int number_of_dots) {
        return cmpVersions(versionA.val(), versionB.val(), number_of_dots);
    }

    /**
     * @param version        a version, e.g. 12.1.0.2.130416
     * @param number_of_dots dots of the result; 0 gives the major release alone (19.3.0.0.0 gives 19)
     * @return the version with that many dots, padded with zeros
     */
    public static String convert_version_to_n_dots(String version, int number_of_dots) {
        int elements = Math.max(number_of_dots + 1, 1);
        String[] parts = version.trim().split("\\.");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < elements; i++) {
            out.add(i < parts.length ? parts[i] : "0");
        }
        return String.join(".", out);
    }

    /**
     * @param version a version, e.g. 19.3.0.0.0
     * @return its first element
     */
    public static int getMajorVersion(String version) {
        return versionElements(version, 1)[0];
    }

    /**
     * @param s text
     * @param c character
     * @return how often the character occurs in the text
     */
    public static int occurs(String s, char c) {
        return (int) s.chars().filter(ch -> ch == c).count();
    }

    public static int occurs(Version version, char c) {
        return occurs(version.val(), c);
    }

    /**
     * @return the current UTC date, formatted yyyy-MM-dd HH:mm:ss
     */
    public static String getUtcDate() {
        return LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    public static String getDateStr(LocalDateTime localDateTime, String format) {
        return localDateTime.format(DateTimeFormatter.ofPattern(format));
    }

    public static int getCurrentYear() {
        return LocalDateTime.now().getYear();
    }

    /**
     * @return a random UUID, 36 characters
     */
    public static String genUUID() {
        return UUID.randomUUID().toString();
    }

    public static void replaceStringBuilder(StringBuilder sb, int startIndex, int endIndex, String newWord) {
        sb.replace(startIndex, endIndex, newWord);
    }

    public static String list2text(List<String> lines) {
        return String.join(Constants.NEW_LINE, lines);
    }

    public static List<String> readFileToAry(String fileName) throws COM103 {
        try {
            return Files.readAllLines(Paths.get(fileName), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new COM103(e, fileName);
        }
    }

    public static List<String> readFileToAry(Path file) throws COM103 {
        return readFileToAry(file.toString());
    }

    public static String readFile(String path) throws COM103 {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new COM103(e, path);
        }
    }

    public static void writeAryToFile(Iterable<String> list, String fileName) throws CommonException {
        writeAryToFile(Paths.get(fileName), list);
    }

    public static void writeAryToFile(Path file, Iterable<String> list) throws CommonException {
        try {
            Files.write(file, list, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new COM100(e, file.toString());
        }
    }

    /**
     * @param source a path
     * @return the path with every symbolic link on it resolved
     * @throws IOException when a link cannot be read
     */
    public static Path getPathNoSymlinks(Path source) throws IOException {
        Path result = source.isAbsolute() ? source.getRoot() : Paths.get("");
        for (Path part : source) {
            result = result.resolve(part);
            while (Files.isSymbolicLink(result)) {
                Path target = Files.readSymbolicLink(result);
                result = (result.getParent() == null ? target : result.getParent().resolve(target)).normalize();
            }
        }
        return result.normalize();
    }

    public static boolean validateDirectory(String filePath, String reference, UpgLogger logger) {
        return validateDirectory(filePath, reference, logger, true);
    }

    /**
     * @param filePath  folder
     * @param reference name under which the folder is reported
     * @param logger    logger
     * @param report    false to report nothing
     * @return true when the folder exists and is a folder
     */
    public static boolean validateDirectory(String filePath, String reference, UpgLogger logger, boolean report) {
        File file = new File(filePath);
        if (file.isDirectory()) {
            return true;
        }
        if (report) {
            logger.error(lang.entxt("NOT_DIRECTORY", reference, filePath), lang.txt("NOT_DIRECTORY", reference, filePath));
        }
        return false;
    }

    /**
     * @param filePath configuration file
     * @return MD5 checksum of the file, "cfgfile not found" when it cannot be read
     */
    public static String configFileChecksum(String filePath) {
        try {
            return md5(Files.readAllBytes(Paths.get(filePath)));
        } catch (IOException | RuntimeException e) {
            return "cfgfile not found";
        }
    }

    /**
     * @param filePath file
     * @param logger   logger
     * @return SHA-256 checksum of the file in upper-case hexadecimal, as the download server gives it;
     * empty when it cannot be read
     */
    public static String fileCheckSum(String filePath, UpgLogger logger) {
        try (InputStream in = Files.newInputStream(Paths.get(filePath))) {
            MessageDigest digest = MessageDigest.getInstance(Constants.SHA_256);
            byte[] buffer = new byte[65536];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (IOException e) {
            logger.warn(e.toString());
            return "";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String fileCheckSum(Path filePath, UpgLogger logger) {
        return fileCheckSum(filePath.toString(), logger);
    }

    private static String md5(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param file1 a file
     * @param file2 a file
     * @return true when both hold the same bytes
     * @throws IOException when one cannot be read
     */
    public static boolean sameBinaryFile(Path file1, Path file2) throws IOException {
        return Files.size(file1) == Files.size(file2) && Arrays.equals(Files.readAllBytes(file1), Files.readAllBytes(file2));
    }

    /**
     * @param source list
     * @param length size of a batch
     * @param <T>    element type
     * @return the list cut in batches of the given size
     */
    public static <T> Stream<List<T>> batches(List<T> source, int length) {
        if (length <= 0) {
            throw new IllegalArgumentException(String.valueOf(length));
        }
        int size = source.size();
        int fullChunks = (size - 1) / length;
        return size == 0 ? Stream.empty()
                : IntStream.range(0, fullChunks + 1)
                .mapToObj(n -> source.subList(n * length, n == fullChunks ? size : (n + 1) * length));
    }

    /**
     * @param t error
     * @return its stack trace as text
     */
    public static String formatTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * @param t error
     * @return its stack trace, trimmed lines without the empty ones, joined by new lines
     */
    public static String formatTraceAutoPatch(Throwable t) {
        if (t == null) {
            return "";
        }
        return Arrays.stream(formatTrace(t).split("\\R")).filter(line -> !line.trim().isEmpty())
                .map(String::trim).collect(Collectors.joining(Constants.NEW_LINE));
    }

    /**
     * @param e error
     * @return message of the deepest cause
     */
    public static String getRootMessage(Throwable e) {
        return getRootMessage(e, false);
    }

    /**
     * @param e          error
     * @param withClass true to put the class name of the cause before its message
     * @return message of the deepest cause
     */
    public static String getRootMessage(Throwable e, boolean withClass) {
        Throwable root = e;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String message = root.getMessage() != null ? root.getMessage() : root.toString();
        return withClass ? getClassName(root.getClass()) + ": " + message : message;
    }

    /**
     * @param inputUnit   unit of the value
     * @param value       value
     * @param desiredUnit unit wanted
     * @param logger      logger
     * @return the value in the unit wanted
     */
    public static double convertUnits(Unit inputUnit, long value, Unit desiredUnit, UpgLogger logger) {
        return value * Math.pow(1024, inputUnit.ordinal() - desiredUnit.ordinal());
    }

    /**
     * @param str    size such as 10G, 512M, 100K or a number of bytes
     * @param logger logger
     * @return the size in bytes, -1 when it cannot be read
     */
    public static long convertToBytes(String str, UpgLogger logger) {
        String s = str.trim().toUpperCase();
        try {
            char last = s.charAt(s.length() - 1);
            String number = Character.isDigit(last) ? s : s.substring(0, s.length() - 1).trim();
            long value = Long.parseLong(number);
            switch (last) {
                case 'K':
                    return value * Constants.c_kb;
                case 'M':
                    return value * Constants.c_mb;
                case 'G':
                    return value * Constants.c_gb;
                case 'T':
                    return value * Constants.c_tb;
                default:
                    return value;
            }
        } catch (RuntimeException e) {
            logger.warn(e.toString());
            return -1;
        }
    }

    /**
     * @param threadPrefix prefix of the names of the threads
     * @return factory of numbered daemon threads
     */
    public static ThreadFactory threadPoolFactory(String threadPrefix) {
        AtomicInteger count = new AtomicInteger(0);
        return runnable -> {
            Thread thread = new Thread(runnable, threadPrefix + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    public static boolean isWindows() {
        return Constants.IS_WINDOWS;
    }

    /**
     * @param key name of an environment variable
     * @return its value, empty text when not set
     */
    public static String getEnv(String key) {
        String value = System.getenv(key);
        return value == null ? "" : value;
    }

    /**
     * @param value value of a parameter
     * @return the value, empty when it is "N/A" or null
     */
    public static Optional<String> getNotDefinedOptional(String value) {
        return Optional.ofNullable(value).filter(v -> !v.equalsIgnoreCase("N/A"));
    }

    public static <K, V> Optional<V> getMapValue(Map<K, V> map, K key) {
        return Optional.ofNullable(map.get(key));
    }

    public static void clearCharArray(char[] array) {
        if (array != null) {
            Arrays.fill(array, '\0');
        }
    }

    public static void clearByteArray(byte[] array) {
        if (array != null) {
            Arrays.fill(array, (byte) 0);
        }
    }

    public static void clearCharArrayWriter(CharArrayWriter writer) {
        if (writer != null) {
            char[] zeros = new char[writer.size()];
            writer.reset();
            writer.write(zeros, 0, zeros.length);
            writer.reset();
        }
    }

    /**
     * @param chars characters
     * @return their UTF-8 bytes, without making a string of them
     */
    public static byte[] charArrayToByte(char[] chars) {
        ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
        byte[] bytes = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
        Arrays.fill(buffer.array(), (byte) 0);
        return bytes;
    }

    /**
     * @param bytes UTF-8 bytes
     * @return their characters, without making a string of them
     */
    public static char[] byteArrayToChar(byte[] bytes) {
        CharBuffer buffer = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(bytes));
        char[] chars = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
        Arrays.fill(buffer.array(), '\0');
        return chars;
    }

    /**
     * @param chars digits
     * @return the number they write
     */
    public static int charArrayToInt(char[] chars) {
        int value = 0;
        for (char c : chars) {
            if (!Character.isDigit(c)) {
                throw new NumberFormatException();
            }
            value = Math.addExact(Math.multiplyExact(value, 10), c - '0');
        }
        return value;
    }

    /**
     * @param child  a path
     * @param parent a folder
     * @return true when the path is the folder or lies under it, symbolic links resolved
     * @throws IOException when a link on the paths cannot be resolved
     */
    public static boolean isSubDirOrSame(Path child, Path parent) throws IOException {
        return realPath(child).startsWith(realPath(parent));
    }

    /**
     * @param path a path, which may not exist yet
     * @return the path with its existing part resolved to the real path
     * @throws IOException when the existing part cannot be resolved
     */
    private static Path realPath(Path path) throws IOException {
        final Path absolute = path.toAbsolutePath().normalize();
        Path existing = absolute;
        while (existing != null && !Files.exists(existing)) {
            existing = existing.getParent();
        }
        if (existing == null) {
            return absolute;
        }
        return existing.toRealPath().resolve(existing.relativize(absolute)).normalize();
    }

    public static String generateSymbolHeader(int length, char symbol) {
        char[] chars = new char[length];
        Arrays.fill(chars, symbol);
        return new String(chars);
    }

    /**
     * Log the build information, one entry a line.
     *
     * @param logger    logger
     * @param buildInfo build information
     */
    public static void printBuildInfo(UpgLogger logger, Map<String, String> buildInfo) {
        buildInfo.forEach((key, value) -> logger.info(key + "=" + value));
    }

    /**
     * Log the properties of the Java process, sorted.
     *
     * @param logger logger
     */
    public static void logSystemProperties(UpgLogger logger) {
        System.getProperties().stringPropertyNames().stream().sorted()
                .forEach(name -> logger.info(name + "=" + System.getProperty(name)));
    }

    /**
     * @param c a class of the utility
     * @return the jar the class was loaded from, empty when it was not loaded from a jar
     */
    public static Optional<Path> runningInsideAU(Class<?> c) {
        try {
            Path path = Paths.get(c.getProtectionDomain().getCodeSource().getLocation().toURI());
            return Files.isRegularFile(path) && path.toString().endsWith(".jar") ? Optional.of(path) : Optional.empty();
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Sleep, unless the thread is interrupted (its flag stays set).
     *
     * @param units   unit of the time
     * @param timeout time
     * @param logger  logger
     */
    public static void sleepUnits(TimeUnit units, long timeout, UpgLogger logger) {
        try {
            units.sleep(timeout);
        } catch (InterruptedException e) {
            logger.warn(e.toString());
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Wait until a condition holds or a time has passed.
     *
     * @param timeoutUnit unit of the time to wait
     * @param timeout     time to wait
     * @param condition   condition waited for
     * @param probeUnit   unit of the time between two probes
     * @param probe       time between two probes
     * @param logger      logger
     * @return true when the condition holds
     */
    public static boolean probeFor(TimeUnit timeoutUnit, long timeout, BooleanSupplier condition, TimeUnit probeUnit,
                                   long probe, UpgLogger logger) {
        long end = System.nanoTime() + timeoutUnit.toNanos(timeout);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() >= end || Thread.currentThread().isInterrupted()) {
                return false;
            }
            sleepUnits(probeUnit, probe, logger);
        }
        return true;
    }

    /**
     * Delete a file, or a folder with all it holds.
     *
     * @param path   file or folder
     * @param logger logger
     * @throws IOException when something under the path cannot be deleted
     */
    public static void deletePath(Path path, UpgLogger logger) throws IOException {
        if (!Files.exists(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        logger.info(lang.entxt("LOG_ONE_VALUE", path));
        try (Stream<Path> walk = Files.walk(path)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.deleteIfExists(p);
            }
        }
    }

    /**
     * Move an existing file aside, adding a time stamp to its name, so that a new one can take its place.
     *
     * @param file   the file
     * @param logger logger
     */
    public static void backupFile(Path file, UpgLogger logger) {
        if (!Files.exists(file)) {
            return;
        }
        Path backup = file.resolveSibling(file.getFileName() + "."
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        try {
            Files.move(file, backup);
        } catch (IOException e) {
            logger.warn(e.toString());
        }
    }

    public static void backupFile(String file, UpgLogger logger) {
        backupFile(Paths.get(file), logger);
    }

    /**
     * @param dir a folder
     * @return names of its sub folders, sorted
     */
    public static List<String> getSubdirectoryNames(Path dir) {
        File[] dirs = dir.toFile().listFiles(File::isDirectory);
        if (dirs == null) {
            return new ArrayList<>();
        }
        return Arrays.stream(dirs).map(File::getName).sorted().collect(Collectors.toList());
    }

    /**
     * @param dir   a folder
     * @param depth how deep to look
     * @return the folder, or the first of its sub folders down to the depth, that can be written
     */
    public static Optional<Path> findWritableSubdirectory(Path dir, int depth) {
        if (Files.isDirectory(dir) && Files.isWritable(dir)) {
            return Optional.of(dir);
        }
        if (depth <= 0) {
            return Optional.empty();
        }
        for (String name : getSubdirectoryNames(dir)) {
            Optional<Path> found = findWritableSubdirectory(dir.resolve(name), depth - 1);
            if (found.isPresent()) {
                return found;
            }
        }
        return Optional.empty();
    }

    public static Optional<Path> findWritableSubdirectory(String dir, int depth) {
        return findWritableSubdirectory(Paths.get(dir), depth);
    }

    public static boolean isDirectoryEmpty(Path dir) {
        try (Stream<Path> entries = Files.list(dir)) {
            return !entries.findAny().isPresent();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @param home folder whose bin is looked at first, null for none
     * @param name name of a program
     * @return the program, from the folder or from the PATH
     */
    public static Optional<Path> getUtilityPath(String home, String name) {
        String exe = Constants.IS_WINDOWS ? name + ".exe" : name;
        List<String> dirs = new ArrayList<>();
        if (home != null) {
            dirs.add(Paths.get(home, "bin").toString());
        }
        dirs.addAll(Arrays.asList(getEnv("PATH").split(File.pathSeparator)));
        return dirs.stream().filter(d -> !d.isEmpty()).map(d -> Paths.get(d, exe))
                .filter(Files::isExecutable).findFirst();
    }

    /**
     * Run a program of the system, found on the PATH, and read its output.
     *
     * @param name   program
     * @param args   its arguments
     * @param logger logger
     * @return what it printed
     * @throws COM140 when it cannot be run or ends with an error
     */
    public static String runUtility(String name, List<String> args, UpgLogger logger) throws COM140 {
        final List<String> command = new ArrayList<>();
        command.add(getUtilityPath(null, name).map(Path::toString).orElse(name));
        command.addAll(args);
        final ExecuteProcess process = new ExecuteProcess(ExecutionEnv.getEmptyEnv(), logger);
        final ExecuteProcess.ProcessResult result = process.doCmds(command, null, null, false);
        if (!result.wasSuccessful()) {
            throw new COM140(name, result);
        }
        return result.getRawOutput();
    }

    public static String readFile(Path path) throws COM103 {
        return readFile(path.toString());
    }

    /**
     * @param source a list that may be missing
     * @param mapper makes an element of the result from an element of the list
     * @param <S>    element type of the list
     * @param <T>    element type of the result
     * @return the mapped list, empty when the list is missing
     */
    public static <S, T> Optional<List<T>> mapOptionalList(Optional<List<S>> source,
                                                           Function<? super S, ? extends T> mapper) {
        return source.map(list -> list.stream().<T>map(mapper).collect(Collectors.toList()));
    }

    /**
     * Read a JSON object into a new instance of a class: each field of the class takes the value of
     * the key of the same name (text, numbers and true/false).
     *
     * @param path JSON file
     * @param type class made, with a constructor without arguments
     * @param <T>  type made
     * @return the instance
     * @throws IOException when the file cannot be read or does not fit the class
     */
    public static <T> T parseFromJsonFile(String path, Class<T> type) throws IOException {
        final JsonObject json;
        try (JsonReader reader = Json.createReader(Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8))) {
            json = reader.readObject();
        } catch (JsonException e) {
            throw new IOException(path, e);
        }
        try {
            final java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            final T instance = constructor.newInstance();
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !json.containsKey(field.getName())
                        || json.isNull(field.getName())) {
                    continue;
                }
                field.setAccessible(true);
                field.set(instance, jsonValueOf(json.get(field.getName()), field.getType()));
            }
            return instance;
        } catch (ReflectiveOperationException | ClassCastException | IllegalArgumentException e) {
            throw new IOException(path, e);
        }
    }

    private static Object jsonValueOf(JsonValue value, Class<?> type) {
        final boolean isText = value.getValueType() == JsonValue.ValueType.STRING;
        final String text = isText ? ((JsonString) value).getString().trim() : value.toString();
        if (type == String.class) {
            return isText ? ((JsonString) value).getString() : text;
        }
        if (type == boolean.class || type == Boolean.class) {
            return isText ? Boolean.parseBoolean(text) : value.getValueType() == JsonValue.ValueType.TRUE;
        }
        if (type == int.class || type == Integer.class) {
            return isText ? Integer.parseInt(text) : ((JsonNumber) value).intValueExact();
        }
        if (type == long.class || type == Long.class) {
            return isText ? Long.parseLong(text) : ((JsonNumber) value).longValueExact();
        }
        if (type == double.class || type == Double.class) {
            return isText ? Double.parseDouble(text) : ((JsonNumber) value).doubleValue();
        }
        throw new IllegalArgumentException(type.getName());
    }

    /**
     * Write a JSON document to a file, replacing the file.
     *
     * @param file   the file
     * @param json   the document
     * @param logger logger, null for none
     */
    public static void writeJsonToFile(Path file, JsonObject json, UpgLogger logger) {
        writeJsonToFile(file, () -> json, logger);
    }

    /**
     * Write a JSON document to a file, replacing the file: the document is written beside the file
     * first and then moved in place, so that a reader never sees half a document.
     *
     * @param file   the file
     * @param json   makes the document
     * @param logger logger, null for none
     */
    public static void writeJsonToFile(Path file, Supplier<JsonObject> json, UpgLogger logger) {
        Path tmp = null;
        try {
            final Path dir = file.toAbsolutePath().getParent();
            Files.createDirectories(dir);
            tmp = Files.createTempFile(dir, file.getFileName().toString(), ".tmp");
            final JsonWriterFactory factory =
                    Json.createWriterFactory(Collections.singletonMap(JsonGenerator.PRETTY_PRINTING, true));
            try (Writer out = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8);
                 JsonWriter writer = factory.createWriter(out)) {
                writer.writeObject(json.get());
            }
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | JsonException e) {
            if (logger != null) {
                logger.warn(lang.entxt("WRITE_JSON_FILE_FAILED", file, e.getMessage()), e);
            }
            if (tmp != null) {
                try {
                    Files.deleteIfExists(tmp);
                } catch (IOException ignored) {
                    // the temporary file stays beside the document
                }
            }
        }
    }

    /**
     * Log how long each stage of a job took.
     *
     * @param jobsTable jobs of the run
     * @param jobId     the job
     * @param logger    logger of the job
     * @param <JOB>     job type
     */
    public static <JOB extends CommonJob<?, ?, ?>> void writeStageSummary(Map<Integer, JOB> jobsTable, int jobId,
                                                                          UpgLogger logger) {
        final JOB job = jobsTable.get(jobId);
        if (job == null) {
            return;
        }
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        logger.info(lang.entxt("STAGE_SUMMARY_HEADER", jobId, job.getOracleSid()));
        for (Mark<?> mark : job.getMarks()) {
            final Optional<LocalDateTime> start = mark.getStart();
            if (!start.isPresent()) {
                continue;
            }
            final Optional<LocalDateTime> end = mark.getEnd();
            final long seconds = start.get().until(end.orElse(LocalDateTime.now()), ChronoUnit.SECONDS);
            logger.info(lang.entxt("STAGE_SUMMARY_LINE", String.valueOf(mark.getStage()),
                    start.get().format(formatter), end.map(formatter::format).orElse("N/A"), seconds));
        }
    }

    /**
     * Make the logger of a job: its log, its user log and its error log in the job folder, named
     * after the utility and the start date of the job.
     *
     * @param job    the job
     * @param config configuration of the job, its folders set
     * @return the logger
     */
    public static UpgLogger createJobLogger(CommonJob<?, ?, ?> job, CommonConfig config) {
        final String baseName = BootSettings.getOptions().getUtility()
                .orElseThrow(IllegalStateException::new).getFilesystemName() + "_" + job.getLogExtension();
        final boolean debug = Settings.isSettingsDefined() && Settings.getInstance().isDebug();
        return new UpgLoggerBuilder(config.getPath(Directory.JOB_DIRECTORY).toString())
                .newAppender(baseName + ".log")
                .newLocalAppender(baseName + "_user.log")
                .newIncidentsAppender(baseName + "_err.log")
                .debug(debug)
                .create();
    }

    /**
     * Make the loggers of the containers a stage runs checks or fixups in, one log each in the
     * logs folder, sharing the user and error logs of the job.
     *
     * @param prefix   prefix of the log names (the stage)
     * @param config   configuration of the job
     * @param stage    the stage
     * @param dbiUtils containers of the job
     * @param logsBase folder of the logs
     * @param logger   logger of the job
     * @return the loggers by container name
     */
    public static <CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods,
            CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
    Map<String, UpgLogger> createTmpLoggers(String prefix, CONFIG config, STAGE stage,
                                            IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils, Path logsBase,
                                            UpgLogger logger) {
        final List<String> conNames = new ArrayList<>();
        if (config.isCdb()) {
            conNames.add(CDB_ROOT);
            conNames.addAll(dbiUtils.getPdbNamesList(stage));
        } else {
            conNames.add(config.getSid());
        }
        final Map<String, UpgLogger> loggers = new LinkedHashMap<>();
        for (String conName : conNames) {
            loggers.putAll(createTmpLogger(prefix, conName, logsBase, logger));
        }
        return loggers;
    }

    /**
     * Make the logger of one container a stage runs checks or fixups in.
     *
     * @param prefix   prefix of the log name (the stage)
     * @param conName  the container
     * @param logsBase folder of the log
     * @param logger   logger of the job, whose user and error logs are shared
     * @return the logger by container name
     */
    public static Map<String, UpgLogger> createTmpLogger(String prefix, String conName, Path logsBase,
                                                         UpgLogger logger) {
        final String logName = String.format("%s_%s.log", prefix, conName).toLowerCase(Locale.ENGLISH)
                .replaceAll("[^a-z0-9_.\\-]", "_");
        final UpgLogger conLogger = new UpgLoggerBuilder(logsBase.toString())
                .newAppender(logName)
                .shareLocalLoggers(logger)
                .shareIncidentLoggers(logger)
                .debug(logger.isDebug())
                .create();
        return Collections.singletonMap(conName, conLogger);
    }

    /**
     * Close the logs of the container loggers made by {@link #createTmpLoggers} and forget them;
     * the user and error logs they share with the job stay open.
     *
     * @param tmpLoggers the loggers by container name
     */
    public static void cleanUpTempLoggers(Map<String, UpgLogger> tmpLoggers) {
        tmpLoggers.values().forEach(UpgLogger::stopStageLogger);
        tmpLoggers.clear();
    }

    /**
     * @param config configuration of a job
     * @param stage  a stage
     * @return the container that stands for the whole database in the stage: the root of a CDB,
     * the database itself otherwise (or the PDB it becomes)
     */
    public static String configToConName(CommonConfig config, Enum<?> stage) {
        if (config.isCdb()) {
            return CDB_ROOT;
        }
        if (config.getPdbList().isEmpty()) {
            return config.getSid();
        }
        final List<String> conNames = config.getPdbNamesList(stage);
        return conNames.isEmpty() ? config.getSid() : conNames.get(0);
    }

    /**
     * @param config configuration of a job
     * @return true when the job only runs the fixups ahead of the upgrade
     */
    public static boolean isProactiveFixups(CommonConfig config) {
        return config.getCommonWorkOption().isProactiveFixups();
    }

    /**
     * @param config configuration of a job
     * @return true when the Windows services are handled without a credential file
     */
    public static boolean isWinLegacyMethod(CommonConfig config) {
        return !getNotDefinedOptional(config.getWinCredential()).isPresent();
    }

    /**
     * @param config configuration of a job
     * @return true when the Windows credential file is the job's own (named after its SID), not the
     * one shared by all jobs
     */
    public static boolean isWinCredLocal(CommonConfig config) {
        return getNotDefinedOptional(config.getWinCredential())
                .map(file -> file.endsWith(config.getSid() + ".xml"))
                .orElse(false);
    }

    /**
     * @param config configuration of a job
     * @return true when the target home is set and exists
     */
    public static boolean isTargetHomeAvailable(CommonConfig config) {
        return getNotDefinedOptional(config.getTargetHome())
                .map(home -> Files.isDirectory(Paths.get(home)))
                .orElse(false);
    }

    /**
     * @return true when the utility runs in a development view (ADE_VIEW_ROOT is set)
     */
    public static boolean isADE() {
        return !getEnv("ADE_VIEW_ROOT").trim().isEmpty();
    }

    /**
     * @param filePath  a program
     * @param reference name under which the program is reported
     * @param logger    logger
     * @return true when the program exists and can be run
     */
    public static boolean validateExecutable(String filePath, String reference, UpgLogger logger) {
        final Path file = Paths.get(filePath);
        if (Files.isRegularFile(file) && Files.isExecutable(file)) {
            return true;
        }
        logger.error(lang.entxt("NOT_EXECUTABLE", reference, filePath), lang.txt("NOT_EXECUTABLE", reference, filePath));
        return false;
    }

    /**
     * @param version a release, e.g. 19.3.0.0.0 or 12.2.0.1
     * @return suffix of the resource files of the release: _ and the major release, with the
     * second element for releases before 18 (e.g. _19, _122)
     */
    public static String getFileSuffix(String version) {
        final int[] elements = versionElements(version, 2);
        return elements[0] >= 18 ? "_" + elements[0] : "_" + elements[0] + elements[1];
    }

    /**
     * @param version release of a database
     * @return the session parameter that, set to FALSE, shows the seed in the CDB views; empty for
     * releases before 12.1.0.2 which do not have it
     */
    public static Optional<String> getExcludeSeedParam(String version) {
        if (version == null || version.trim().isEmpty() || version.equalsIgnoreCase("N/A")
                || cmpVersions(version, Version.V12102) < 0) {
            return Optional.empty();
        }
        return Optional.of("_exclude_seed_cdb_view");
    }

    /**
     * @param containerName container upgraded, null for a non-CDB
     * @param dbName        name of the database
     * @return the part of the upgrade log names that tells the container (e.g. cdb_root, pdb_seed)
     */
    public static String getUpgradeLogName(String containerName, String dbName) {
        final String name = containerName != null ? containerName : dbName;
        return name.toLowerCase(Locale.ENGLISH).replace('$', '_');
    }

    /**
     * Name of a configuration entry when a home is created: the entry has no database, so its
     * prefix stands for the SID. Prefixes that differ only in case get a number added.
     *
     * @param prefixes all prefixes of the configuration
     * @param prefix   the prefix
     * @return the name, empty when the prefix is not one of the configuration
     */
    public static Optional<String> getCreateHomePrefix(Set<String> prefixes, String prefix) {
        if (prefix == null || !prefixes.contains(prefix)) {
            return Optional.empty();
        }
        final List<String> sameName = prefixes.stream().filter(p -> p.equalsIgnoreCase(prefix)).sorted()
                .collect(Collectors.toList());
        final int index = sameName.indexOf(prefix);
        return Optional.of(index == 0 ? prefix : prefix + "_" + index);
    }

    /**
     * @param container a container of the database
     * @param config    configuration of the job
     * @return the cloning options of the container, if it is cloned
     */
    public static Optional<ClonedDB> getClonedDB(Container container, CommonConfig config) {
        if (container == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(config.getCloneOptions().get(container));
    }

    /**
     * @param path path on a file system or in ASM (+DISKGROUP/...)
     * @return true when it is in ASM
     */
    private static boolean isAsmPath(String path) {
        return path.trim().startsWith("+");
    }

    /**
     * @param config configuration of the job
     * @param path   a folder, on a file system or in ASM
     * @param logger logger
     * @return bytes free for the user in the folder's file system or disk group
     * @throws IOException when it cannot be found out
     */
    public static long getUsableSpace(CommonConfig config, String path, UpgLogger logger) throws IOException {
        if (isAsmPath(path)) {
            return getASMUsableSpace(config, path, logger);
        }
        final long usable = Files.getFileStore(Paths.get(path.trim())).getUsableSpace();
        logger.info(lang.entxt("LOG_TWO_VALUES", path, usable));
        return usable;
    }

    /**
     * @param config configuration of the job
     * @param path   a folder
     * @param logger logger
     * @return bytes taken by the files under the folder
     * @throws IOException when the folder cannot be read
     */
    public static long getUsedSpace(CommonConfig config, String path, UpgLogger logger) throws IOException {
        final AtomicLong size = new AtomicLong(0L);
        Files.walkFileTree(Paths.get(path), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                if (attrs.isRegularFile()) {
                    size.addAndGet(attrs.size());
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                logger.warn(exc.toString());
                return FileVisitResult.CONTINUE;
            }
        });
        logger.info(lang.entxt("LOG_TWO_VALUES", path, size.get()));
        return size.get();
    }

    /**
     * @param config configuration of the job, whose source database reports its disk groups
     * @param path   a path in ASM (+DISKGROUP/...)
     * @param logger logger
     * @return bytes free for the user in the disk group
     * @throws IOException when the path is not in ASM or the database does not report the group
     */
    public static long getASMUsableSpace(CommonConfig config, String path, UpgLogger logger) throws IOException {
        if (!isAsmPath(path)) {
            throw new IOException(lang.entxt("NOT_ASM_PATH", path));
        }
        final String diskGroup = path.trim().substring(1).split("[/\\\\]", 2)[0].toUpperCase(Locale.ENGLISH);
        if (!diskGroup.matches("[A-Z0-9_$#]+")) {
            throw new IOException(lang.entxt("NOT_ASM_PATH", path));
        }
        final String usableMb;
        try {
            usableMb = ExecuteSql.execFromSource(logger, config).simpleQuery(
                    "SELECT usable_file_mb FROM sys.v$asm_diskgroup WHERE name = '" + diskGroup + "';");
        } catch (SQLException e) {
            throw new IOException(e.getMessage(), e);
        }
        if (usableMb == null || !usableMb.trim().matches("-?\\d+")) {
            throw new IOException(lang.entxt("NOT_ASM_PATH", path));
        }
        return Long.parseLong(usableMb.trim()) * Constants.c_mb;
    }

    /**
     * @param logger  logger
     * @param sql     runs the query in the database
     * @param conName container, null for the one the session opens in
     * @return the release of the time zone file the database uses
     * @throws CommonException when the database does not tell it
     */
    public static String getTimeZone(UpgLogger logger, ExecuteSql sql, String conName) throws CommonException {
        final String version;
        try {
            version = sql.simpleQuery(conName, "SELECT version FROM sys.v$timezone_file;");
        } catch (SQLException e) {
            throw new SQL100(e);
        }
        if (version == null || version.trim().isEmpty()) {
            throw new SQL100(new SQLException(lang.entxt("NO_TIMEZONE_VERSION", conName)));
        }
        logger.info(lang.entxt("LOG_TWO_VALUES", conName, version.trim()));
        return version.trim();
    }

    /**
     * @param zoneInfoDir    time zone folder of a home (oracore/zoneinfo)
     * @param defaultVersion release of the time zone file the home was built with
     * @param logger         logger
     * @return the highest time zone file release the home holds
     */
    public static int getTimeZoneReleasedVersion(String zoneInfoDir, int defaultVersion, UpgLogger logger) {
        int highest = defaultVersion;
        final File[] files = new File(zoneInfoDir).listFiles();
        if (files != null) {
            for (File file : files) {
                final Matcher matcher = TIMEZONE_FILE.matcher(file.getName());
                if (file.isFile() && matcher.matches()) {
                    highest = Math.max(highest, Integer.parseInt(matcher.group(1)));
                }
            }
        }
        logger.info(lang.entxt("LOG_TWO_VALUES", zoneInfoDir, highest));
        return highest;
    }

    /**
     * @param oracleHome a home
     * @return the key of the home under HKEY_LOCAL_MACHINE (SOFTWARE\ORACLE\KEY_...), empty when the
     * registry holds none for it
     */
    public static Optional<String> getWindowsRegistryKey(String oracleHome) {
        if (!getNotDefinedOptional(oracleHome).isPresent()) {
            return Optional.empty();
        }
        final UpgLogger logger = getNoLoggingLogger();
        final String root = WinRegistry.WIN_KEYS.LOCAL_MACHINE.value + WinRegistry.WIN_KEYS.SOFTWARE_ORACLE.value;
        final List<String> command = new ArrayList<>(Arrays.asList(WinRegistry.WIN_KEYS.REG.value,
                WinRegistry.WIN_KEYS.QUERY.value, root));
        if (Constants.OS_ARCH.contains("64") && Constants.JAVA_VM_ARCH.contains("32")) {
            command.add("/reg:64");
        }
        final ExecuteProcess process = new ExecuteProcess(ExecutionEnv.getEmptyEnv(), logger);
        final ExecuteProcess.ProcessResult result = process.doCmds(command, null, null, true);
        if (!result.wasSuccessful()) {
            return Optional.empty();
        }
        final String home = normalizeHome(oracleHome);
        for (String line : result.getRawOutput().split("\\R")) {
            final String key = line.trim();
            if (!key.regionMatches(true, 0, root + "\\", 0, root.length() + 1)) {
                continue;
            }
            final String keyPath = key.substring(WinRegistry.WIN_KEYS.LOCAL_MACHINE.value.length());
            final Optional<String> keyHome = WinRegistry.readStringValue(WinRegistry.WIN_KEYS.LOCAL_MACHINE, keyPath,
                    ExecutionEnv.EnvVar.ORACLE_HOME.name(), logger);
            if (keyHome.isPresent() && normalizeHome(keyHome.get()).equalsIgnoreCase(home)) {
                return Optional.of(keyPath);
            }
        }
        return Optional.empty();
    }

    private static String normalizeHome(String home) {
        String path = Paths.get(home.trim()).normalize().toString();
        while (path.length() > 1 && (path.endsWith("\\") || path.endsWith("/"))) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * @param oracleHome a home
     * @param logger     logger
     * @return the edition of the home, as its registry entry names it
     */
    public static Optional<DbEdition> extractWindowsEditionFromRegistry(String oracleHome, UpgLogger logger) {
        return getWindowsRegistryKey(oracleHome)
                .flatMap(key -> WinRegistry.readStringValue(WinRegistry.WIN_KEYS.LOCAL_MACHINE, key,
                        WIN_EDITION_VALUE, logger))
                .flatMap(bundle -> {
                    final Optional<DbEdition> edition = DbEdition.getEdition(bundle);
                    return edition.isPresent() ? edition : DbEdition.getEdition(bundle.trim() + " Edition");
                });
    }

    /**
     * @param oracleHome a home
     * @param logger     logger
     * @return the ORA_LP_ENABLE value of the home's registry entry
     */
    public static Optional<String> extractOraLpEnableFromRegistry(String oracleHome, UpgLogger logger) {
        return getWindowsRegistryKey(oracleHome)
                .flatMap(key -> WinRegistry.readStringValue(WinRegistry.WIN_KEYS.LOCAL_MACHINE, key,
                        ORA_LP_ENABLE, logger));
    }

    /**
     * Set the ORA_LP_ENABLE value of the home's registry entry.
     *
     * @param oracleHome a home
     * @param value      the value
     * @param logger     logger
     */
    public static void setOraLpEnableFromRegistry(String oracleHome, String value, UpgLogger logger) {
        final Optional<String> key = getWindowsRegistryKey(oracleHome);
        if (!key.isPresent()) {
            logger.warn(lang.entxt("WINREG_UNABLE_TO_READ", oracleHome + " - " + ORA_LP_ENABLE));
            return;
        }
        WinRegistry.writeRegistryValue(WinRegistry.WIN_KEYS.LOCAL_MACHINE, key.get(), ORA_LP_ENABLE, value,
                WinRegistry.WIN_KEYS.REG_SZ, logger);
    }

    /**
     * @param config configuration of a job
     * @return the name of the blackout the utility puts on the job's database in the monitoring
     * console: the target name and the blackout suffix (the utility name when none is set)
     */
    private static String getBlackoutName(CommonConfig config) {
        final String suffix = getNotDefinedOptional(config.getEmBlackoutSuffix())
                .orElseGet(() -> BootSettings.getOptions().getUtility()
                        .map(Utility::getFilesystemName).orElse("blackout"));
        return config.getEmTargetName() + "_" + suffix;
    }

    /**
     * @param config configuration of a job
     * @return true when the job's database is a target of the monitoring console that the
     * configuration gives the command line tool of
     */
    private static boolean isEmTargetDefined(CommonConfig config) {
        return getNotDefinedOptional(config.getEmcliPath()).isPresent()
                && getNotDefinedOptional(config.getEmTargetName()).isPresent();
    }

    private static void runEmcli(CommonConfig config, List<String> arguments, UpgLogger logger) throws OEM100 {
        final List<String> command = new ArrayList<>();
        command.add(Paths.get(config.getEmcliPath(), Constants.IS_WINDOWS ? "emcli.bat" : "emcli").toString());
        command.addAll(arguments);
        final ExecuteProcess process = new ExecuteProcess(ExecutionEnv.getEmptyEnv(), logger);
        final ExecuteProcess.ProcessResult result = process.doCmds(command, null, null, false);
        if (!result.wasSuccessful()) {
            throw new OEM100(result.getLoggedOutput());
        }
    }

    /**
     * Put a blackout on the job's database in the monitoring console, for the given time, so that
     * the console raises no alert while the database is down.
     *
     * @param config  configuration of the job
     * @param logger  logger
     * @param hours   hours of the blackout
     * @param minutes minutes of the blackout
     * @throws CommonException when the console refuses it
     */
    public static void blackoutOemAgent(CommonConfig config, UpgLogger logger, int hours, int minutes)
            throws CommonException {
        if (!isEmTargetDefined(config)) {
            logger.info(lang.entxt("OEM_NOT_CONFIGURED", config.getSid()));
            return;
        }
        runEmcli(config, Arrays.asList("create_blackout",
                "-name=" + getBlackoutName(config),
                "-add_targets=" + config.getEmTargetName() + ":" + EM_DATABASE_TYPE,
                "-reason=" + BootSettings.utilityName.get(),
                String.format("-schedule=duration:%d:%02d", hours, minutes)), logger);
    }

    /**
     * Point the monitoring console at the home the job's database runs from.
     *
     * @param config       configuration of the job
     * @param logger       logger
     * @param targetHome   true for the target home, false for the source home
     * @param stopBlackout true to end the blackout put on the database
     * @throws CommonException when the console refuses it
     */
    public static void modifyOemAgent(CommonConfig config, UpgLogger logger, boolean targetHome, boolean stopBlackout)
            throws CommonException {
        if (!isEmTargetDefined(config)) {
            logger.info(lang.entxt("OEM_NOT_CONFIGURED", config.getSid()));
            return;
        }
        final String home = targetHome ? config.getTargetHome() : config.getSourceHome();
        runEmcli(config, Arrays.asList("modify_target",
                "-name=" + config.getEmTargetName(),
                "-type=" + EM_DATABASE_TYPE,
                "-properties=OracleHome:" + home,
                "-on_agent"), logger);
        if (stopBlackout) {
            runEmcli(config, Arrays.asList("stop_blackout", "-name=" + getBlackoutName(config)), logger);
        }
    }

    /**
     * Upgrade the recovery catalog of the job's database with the target home's RMAN. The catalog
     * user's password comes from the keystore when it holds one for the database.
     *
     * @param config configuration of the job
     * @param logger logger
     * @throws CommonException when the upgrade fails
     */
    public static void upgradeRmanCatalog(CommonConfig config, UpgLogger logger) throws CommonException {
        final Optional<String> connect = getNotDefinedOptional(config.getRmanCatalogConnectString());
        if (!connect.isPresent()) {
            return;
        }
        final String user = KeyStoreUtils.lookUpPasswordInfo(PasswordGroup.RMAN, config.getSid());
        final String catalog = user != null ? user + "@" + connect.get() : connect.get();
        final String alias = user != null ? KeyStoreUtils.getAlias(PasswordGroup.RMAN, config.getSid(), user) : null;
        final ExecuteProcess process = new ExecuteProcess(ExecutionEnv.getTargetEnv(config), logger);
        final ExecuteProcess.ProcessResult result = process.doCmds(
                Arrays.asList(Paths.get(config.getTargetHome(), "bin", "rman").toString(), "TARGET", "/", "rcvcat",
                        catalog),
                Arrays.asList("UPGRADE CATALOG;", "UPGRADE CATALOG;", "EXIT;"),
                null, false, Collections.emptyList(), alias);
        if (!result.wasSuccessful() || result.getRawOutput().contains(RMAN_ERROR_STACK)) {
            throw new COM137(result.getLoggedOutput());
        }
    }

    /**
     * Read the patch inventory of a home (opatch lsinventory -xml).
     *
     * @param oracleHome the home
     * @param logger     logger
     * @return the inventory, empty when it cannot be read
     */
    public static Optional<Document> getPatchInventory(String oracleHome, UpgLogger logger) {
        if (!getNotDefinedOptional(oracleHome).isPresent()) {
            return Optional.empty();
        }
        final Path opatch = Paths.get(oracleHome, "OPatch", Constants.IS_WINDOWS ? "opatch.bat" : "opatch");
        if (!Files.isRegularFile(opatch)) {
            logger.warn(lang.entxt("FILE_DOES_NOT_EXIST", opatch));
            return Optional.empty();
        }
        Path xml = null;
        try {
            xml = Files.createTempFile("lsinventory", ".xml");
            Files.delete(xml);
            final ExecuteProcess process = new ExecuteProcess(ExecutionEnv.getOracleHomeOnlyEnv(oracleHome), logger);
            final ExecuteProcess.ProcessResult result = process.doCmds(
                    Arrays.asList(opatch.toString(), "lsinventory", "-xml", xml.toString()), null, null, false);
            if (!result.wasSuccessful() || !Files.isRegularFile(xml)) {
                return Optional.empty();
            }
            try (InputStream in = Files.newInputStream(xml)) {
                return Optional.of(XmlUtilities.loadXml(in));
            }
        } catch (IOException | ParserConfigurationException | SAXException e) {
            logger.warn(e.toString(), e);
            return Optional.empty();
        } finally {
            if (xml != null) {
                try {
                    Files.deleteIfExists(xml);
                } catch (IOException e) {
                    logger.warn(e.toString());
                }
            }
        }
    }

    /**
     * @param config configuration of a job
     * @param logger logger
     * @return the patch inventory of the source home
     */
    public static Optional<Document> genSourcePatchInventory(CommonConfig config, UpgLogger logger) {
        return getPatchInventory(config.getSourceHome(), logger);
    }

    /**
     * @param config configuration of a job
     * @param logger logger
     * @return the patch inventory of the target home
     */
    public static Optional<Document> genTargetPatchInventory(CommonConfig config, UpgLogger logger) {
        return getPatchInventory(config.getTargetHome(), logger);
    }

    /**
     * @param config configuration of a job
     * @param logger logger
     * @return true when the source home holds patch 37073604, which restoring the database to it
     * needs
     */
    public static boolean checkPatch37073604(CommonConfig config, UpgLogger logger) {
        return ChecksUtils.verifyPatch(PATCH_37073604, genSourcePatchInventory(config, logger).orElse(null));
    }
}
