/*
 * Keeps a user name and a password in memory, each encrypted with AES-GCM under its own random
 * 256-bit key and a fresh 12-byte IV. The put methods encrypt and the get methods decrypt,
 * returning an empty array when nothing has been stored. One shared instance comes from
 * newInstance, and reset discards it together with its keys. passwordBeingUsed reports whether
 * both values are stored on that instance. Any cipher failure is logged through the optional
 * logger and rethrown as SEC100.
 */
package oracle.commonx.security;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.SEC100;
import oracle.commonx.logger.UpgLogger;

/**
 * Class is responsible to store the username and password
 * encrypted in memory.
 *
 * <p>This class keeps the user name and password in memory, encrypted
 * with AES/GCM under a random key.</p>
 */
public class Security {

    /**
     * Innerclass the responsible to encrypt the password and user
     */

    private class SecurityItem {

        /**
         * Replaced on every addSecret together with iv and secret, so the three always belong to
         * the same encryption; getSecret needs this key to read secret back.
         */
        private SecretKeySpec pbeKey;

        private byte[] secret = null;
        private byte[] iv = null;

        private void addSecret(final byte[] pass) throws CommonException {
            try {
                // 32 random bytes, so the cipher runs as AES-256; an earlier key for this item is
                // lost here.
                this.pbeKey = new SecretKeySpec(this.getRandomKey(), AES);
                final Cipher pbeCipher = Cipher.getInstance(GCM);
                this.iv = new byte[GCM_IV_LENGTH];
                new SecureRandom().nextBytes(this.iv);
                // The tag length is in bits, so doFinal appends a 16-byte tag, for example an
                // 8-byte password becomes 24 bytes of ciphertext.
                GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH, this.iv);
                pbeCipher.init(Cipher.ENCRYPT_MODE, this.pbeKey, spec);
                this.secret = pbeCipher.doFinal(pass);
            } catch (final Exception e) {
                // The logger is null until setLogger is called; the exception is rethrown either
                // way.
                if (logger != null) {
                    logger.error(e.getMessage());
                }
                throw new SEC100(e);
            }
        }

        private byte[] getSecret() throws CommonException {
            // Both fields stay null until the first addSecret, which is the only case that skips
            // decryption.
            if (this.secret != null && this.iv != null) {
                try {
                    final Cipher pbeCipher = Cipher.getInstance(GCM);
                    GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH, this.iv);
                    pbeCipher.init(Cipher.DECRYPT_MODE, this.pbeKey, spec);
                    // doFinal checks the GCM tag before returning, so ciphertext, IV and key that
                    // do not match throw, and the result is wrapped as SEC100.
                    return pbeCipher.doFinal(this.secret);
                } catch (final Exception e) {
                    if (logger != null) {
                        logger.error(e.getMessage());
                    }
                    throw new SEC100(e);
                }
            }
            // Returned when nothing is stored, so an empty result alone does not show whether a
            // value was ever set.
            return "".getBytes();
        }

        private byte[] getRandomKey() {
            final byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            return key;
        }

    }

    /**
     * Two independent items, each with its own key and IV.
     */
    private final SecurityItem username = new SecurityItem();
    private final SecurityItem password = new SecurityItem();

    private UpgLogger logger;

    /**
     * Null until newInstance and again after reset.
     */
    private static Security security = null;

    private static final String AES = "AES";
    private static final String GCM = "AES/GCM/NoPadding";
    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_LENGTH = 128;

    private Security() {
        // EMPTY PRIVATE CONSTRUCTOR
    }

    /**
     *  Static method used to instantiate.
     *
     * @return the shared Security instance
     */
    public static Security newInstance() {
        // Created lazily on the first call; later calls return the same object until reset.
        if (security == null) {
            security = new Security();
        }
        return security;
    }

    /**
     * Checks only that both ciphertexts exist, without decrypting them.
     */
    public static boolean passwordBeingUsed() {
        return security != null
                && security.username.secret != null
                && security.password.secret != null;
    }

    public static void reset() {
        // Dropping the instance also drops its keys, so previously stored values cannot be read
        // and the next newInstance starts empty.
        security = null;
    }

    /**
     * This method puts the password to memory.
     * @param pass
     * @throws CommonException
     */
    public void putPass(final byte[] pass) throws CommonException {
        this.password.addSecret(pass);
    }

    public void putPass(final Supplier<char[]> pass) throws CommonException {
        final char[] secret = pass.get();
        // The encoder's backing array can be longer than the encoded text, so only bytes up to
        // limit are copied: for example, two ASCII chars give limit 2 and a 2-byte copy.
        final ByteBuffer byteBuffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(secret));
        this.password.addSecret(Arrays.copyOf(byteBuffer.array(), byteBuffer.limit()));
    }

    public byte[] getPass() throws CommonException {
        // Decrypts on every call and returns a new plaintext array each time.
        return this.password.getSecret();
    }

    public void putUser(final byte[] user) throws CommonException {
        this.username.addSecret(user);
    }

    public byte[] getUser() throws CommonException {
        return this.username.getSecret();
    }

    public void setLogger(final UpgLogger logger) {
        // Also used by both SecurityItem instances, because the inner class reads this outer
        // field.
        this.logger = logger;
    }

}
