/*
 * STAND-IN: this file stands in for the maker's wallet library (oracle.security.pki), which can't be
 * had here. It holds only the members the utilities call.
 *
 * The wallet is kept in two files of a wallet directory:
 *  - ewallet.p12: the password-protected form. The secrets are encrypted with AES-GCM under a key
 *    derived from the wallet password (PBKDF2 with a random salt); a wrong password fails the
 *    authentication of the data and the wallet does not open.
 *  - cwallet.sso: the auto-login form, which opens without a password. Its key is kept in the file
 *    itself, so its protection is the file permissions only (owner read/write).
 * The formats are this stand-in's own; they are not the ones of the maker's library.
 */
package oracle.security.pki;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A wallet holding a {@link OracleSecretStore}, read from and written to a wallet directory.
 */
public class OracleWallet
{
    /** File name of the password-protected wallet. */
    public static final String PASSWORD_WALLET = "ewallet.p12";
    /** File name of the auto-login wallet. */
    public static final String AUTO_LOGIN_WALLET = "cwallet.sso";

    private static final byte[] MAGIC_PASSWORD = "AUSTUBPW1".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] MAGIC_AUTO_LOGIN = "AUSTUBSSO1".getBytes(StandardCharsets.US_ASCII);
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int KEY_BITS = 256;
    private static final int ITERATIONS = 65536;
    private static final int TAG_BITS = 128;

    private final SecureRandom random = new SecureRandom();
    private final OracleSecretStore secretStore = new OracleSecretStore();

    /**
     * Creates an empty wallet, written nowhere until saved.
     */
    public OracleWallet()
    {
    }

    /**
     * @return the secrets of this wallet
     * @throws IOException never for this in-memory store, kept for the callers' signature
     */
    public OracleSecretStore getSecretStore() throws IOException
    {
        return secretStore;
    }

    /**
     * @param walletDir the wallet directory
     * @return true if the directory holds a password-protected wallet
     */
    public static boolean exists(String walletDir)
    {
        return Files.isRegularFile(Paths.get(walletDir, PASSWORD_WALLET));
    }

    /**
     * @param walletDir the wallet directory
     * @return true if the directory holds an auto-login wallet
     */
    public static boolean autoLoginExists(String walletDir)
    {
        return Files.isRegularFile(Paths.get(walletDir, AUTO_LOGIN_WALLET));
    }

    /**
     * Opens the wallet of a directory: the password-protected file when a password is given,
     * else the auto-login file.
     *
     * @param walletDir the wallet directory
     * @param password the wallet password, or null for the auto-login wallet
     * @throws IOException if the file can't be read, is not a wallet, or the password is wrong
     */
    public void open(String walletDir, char[] password) throws IOException
    {
        if (password == null)
        {
            setWalletArray(Files.readAllBytes(Paths.get(walletDir, AUTO_LOGIN_WALLET)), null);
        }
        else
        {
            setWalletArray(Files.readAllBytes(Paths.get(walletDir, PASSWORD_WALLET)), password);
        }
    }

    /**
     * Loads the wallet from the content of a wallet file.
     *
     * @param walletBytes content of an ewallet.p12 (with a password) or cwallet.sso (password null)
     * @param password the wallet password, or null for an auto-login wallet
     * @throws IOException if the content is not a wallet or the password is wrong
     */
    public void setWalletArray(byte[] walletBytes, char[] password) throws IOException
    {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(walletBytes)))
        {
            final byte[] magic = new byte[(password == null) ? MAGIC_AUTO_LOGIN.length : MAGIC_PASSWORD.length];
            in.readFully(magic);
            final byte[] key;
            if (password == null)
            {
                if (!Arrays.equals(magic, MAGIC_AUTO_LOGIN))
                {
                    throw new IOException("not an auto-login wallet");
                }
                key = readBlock(in);
            }
            else
            {
                if (!Arrays.equals(magic, MAGIC_PASSWORD))
                {
                    throw new IOException("not a password-protected wallet");
                }
                key = deriveKey(password, readBlock(in));
            }
            final byte[] iv = readBlock(in);
            final byte[] sealed = readBlock(in);
            final byte[] plain = crypt(Cipher.DECRYPT_MODE, key, iv, sealed);
            secretStore.replaceEntries(decode(plain));
            Arrays.fill(plain, (byte) 0);
        }
        catch (AEADBadTagException e)
        {
            throw new IOException("wallet password incorrect or wallet damaged", e);
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * @param password the password protecting the content, or null for the auto-login form
     * @return the content of the wallet file of this wallet
     * @throws IOException if the content can't be made
     */
    public byte[] getWalletArray(char[] password) throws IOException
    {
        try
        {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            final byte[] key;
            if (password == null)
            {
                out.write(MAGIC_AUTO_LOGIN);
                key = randomBytes(KEY_BITS / 8);
                writeBlock(out, key);
            }
            else
            {
                out.write(MAGIC_PASSWORD);
                final byte[] salt = randomBytes(SALT_LENGTH);
                writeBlock(out, salt);
                key = deriveKey(password, salt);
            }
            final byte[] iv = randomBytes(IV_LENGTH);
            writeBlock(out, iv);
            final byte[] plain = encode(secretStore.entries());
            writeBlock(out, crypt(Cipher.ENCRYPT_MODE, key, iv, plain));
            Arrays.fill(plain, (byte) 0);
            out.flush();
            return bytes.toByteArray();
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Writes the password-protected wallet file (ewallet.p12) into a directory, creating it.
     *
     * @param walletDir the wallet directory
     * @param password the wallet password
     * @throws IOException if the file can't be written
     */
    public void saveAs(String walletDir, char[] password) throws IOException
    {
        if (password == null || password.length == 0)
        {
            throw new IOException("a wallet password is required");
        }
        write(Paths.get(walletDir, PASSWORD_WALLET), getWalletArray(password));
    }

    /**
     * Writes the auto-login wallet file (cwallet.sso) into a directory, creating it.
     *
     * @param walletDir the wallet directory
     * @throws IOException if the file can't be written
     */
    public void createSSO(String walletDir) throws IOException
    {
        write(Paths.get(walletDir, AUTO_LOGIN_WALLET), getWalletArray(null));
    }

    /**
     * Removes the auto-login wallet file of a directory, if any.
     *
     * @param walletDir the wallet directory
     * @return true if a file was removed
     * @throws IOException if the file can't be removed
     */
    public static boolean deleteSSO(String walletDir) throws IOException
    {
        return Files.deleteIfExists(Paths.get(walletDir, AUTO_LOGIN_WALLET));
    }

    private void write(Path file, byte[] content) throws IOException
    {
        final Path dir = file.toAbsolutePath().getParent();
        Files.createDirectories(dir);
        final Path temp = Files.createTempFile(dir, file.getFileName().toString(), ".tmp");
        try
        {
            if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix"))
            {
                Files.setPosixFilePermissions(temp, PosixFilePermissions.fromString("rw-------"));
            }
            Files.write(temp, content);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        finally
        {
            Files.deleteIfExists(temp);
        }
    }

    private byte[] randomBytes(int length)
    {
        final byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] deriveKey(char[] password, byte[] salt) throws GeneralSecurityException
    {
        final KeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, KEY_BITS);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }

    private static byte[] crypt(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException
    {
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher.doFinal(data);
    }

    private static void writeBlock(DataOutputStream out, byte[] block) throws IOException
    {
        out.writeInt(block.length);
        out.write(block);
    }

    private static byte[] readBlock(DataInputStream in) throws IOException
    {
        final int length = in.readInt();
        if (length < 0 || length > in.available())
        {
            throw new IOException("damaged wallet");
        }
        final byte[] block = new byte[length];
        in.readFully(block);
        return block;
    }

    private static byte[] encode(Map<String, char[]> entries) throws IOException
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(entries.size());
        for (Map.Entry<String, char[]> entry : entries.entrySet())
        {
            out.writeUTF(entry.getKey());
            out.writeInt(entry.getValue().length);
            for (char c : entry.getValue())
            {
                out.writeChar(c);
            }
        }
        out.flush();
        return bytes.toByteArray();
    }

    private static Map<String, char[]> decode(byte[] plain) throws IOException
    {
        final Map<String, char[]> entries = new LinkedHashMap<>();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain)))
        {
            final int count = in.readInt();
            for (int i = 0; i < count; i++)
            {
                final String alias = in.readUTF();
                final char[] value = new char[in.readInt()];
                for (int c = 0; c < value.length; c++)
                {
                    value[c] = in.readChar();
                }
                entries.put(alias, value);
            }
        }
        return entries;
    }
}
