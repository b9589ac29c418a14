package oracle.patch.updater;

import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.utils.security.SetProtection;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.utils.errors.UPDATER111;
import oracle.patch.utils.errors.UPDATER112;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;

public final class UpdaterStorageInfo {
	static final String TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

	private UpdaterStorageInfo() {
	}

	/**
	 * Encrypts the input char[] using the public key for identifier 'PKEY1' and then
	 * stores the results to a file on disk.
	 * @param data char[] to encrypt
	 * @param filePath File path to store the results to
	 * @throws UPDATER111
	 */
	public static void encryptToFile(char[] data, Path filePath) throws UPDATER111 {
		byte[] encrypted = null;
		try {
			encrypted = encrypt(data);
			PatchUtilities.writeBytesToFile(filePath, encrypted);
			SetProtection.protectOwnerPathNow(filePath, Utilities.getNoLoggingLogger());
		} catch (Exception e) {
			throw new UPDATER111(e);
		} finally {
			Utilities.clearByteArray(encrypted);
		}
	}

	/**
	 * Ensures that the keys are properly loaded and calls the encrypt method that will
	 * do the encryption using the public key.
	 * @param data char[] to encrypt
	 * @return byte[] of encrypted data
	 * @throws CommonException
	 * @throws NoSuchPaddingException
	 * @throws NoSuchAlgorithmException
	 */
	private static byte[] encrypt(char[] data) throws CommonException, NoSuchPaddingException, NoSuchAlgorithmException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        byte[] dataBytesToClear = null;

        try {
            byte[] dataBytes = Utilities.charArrayToByte(data);
            dataBytesToClear = dataBytes;
            ByteArrayContainer encryptedData = new ByteArrayContainer();
            KeyStore.getInstance().usePassword((publicKey) -> {
                encryptedData.setBytes(StorageHelper.encrypt(cipher, publicKey, dataBytes));
            }, "PKEY1");
            return encryptedData.getBytes();
        } finally {
            Utilities.clearByteArray(dataBytesToClear);
        }
	}

	/**
	 * Reads the encrypted data from the file and decrypts it into a char array.
	 * @param filePath File that contains the encrypted data to decrypt
	 * @return char[] of decrypted data that is in the file.
	 * @throws UPDATER112
	 */
	public static char[] decryptFromFile(Path filePath) throws UPDATER112 {
		byte[] bytes = null;
		try {
			bytes = PatchUtilities.readBytesFromFile(filePath);
			return decrypt(bytes);
		} catch (Exception e) {
			throw new UPDATER112(e);
		} finally {
			Utilities.clearByteArray(bytes);
		}
	}

	/**
	 * Ensures that the keys are properly loaded and calls the decrypt method that will
	 * do the decryption using the private key.
	 * @param encryptedData Encrypted byte[] to decrypt
	 * @return char[]
	 * @throws CommonException
	 * @throws NoSuchPaddingException
	 * @throws NoSuchAlgorithmException
	 */
	private static char[] decrypt(byte[] encryptedData) throws CommonException, NoSuchPaddingException,
			NoSuchAlgorithmException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        CharArrayContainer decryptedData = new CharArrayContainer();
        KeyStore.getInstance().usePassword((privateKey) -> {
            decryptedData.setCharArray(StorageHelper.decrypt(cipher, privateKey, encryptedData));
        }, "PKEY2");
        return decryptedData.getCharArray();
	}
}
