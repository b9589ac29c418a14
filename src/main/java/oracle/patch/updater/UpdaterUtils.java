package oracle.patch.updater;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.patch.utils.errors.UPDATER103;
import oracle.patch.utils.errors.UPDATER113;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;

public class UpdaterUtils {
	private UpdaterUtils() {
	}

	/**
	 * Check if there is an ARU credential stored in the keystore with alias CSI.
	 * @return true if ARU credential exists
	 */
	public static boolean keystoreHasCSIAlias() {
		try {
			return KeyStore.getInstance().hasAlias("CSI");
		} catch (CommonException e) {
			return false;
		}
	}

	/**
	 * Converts the private key into bytes then feeds that into a KeyFactory instance to generate a
	 * private key from those bytes.
	 * @param pw char[] containing the private key in base64
	 * @return Decoded private key
	 * @throws UPDATER103
	 */
	static PrivateKey loadPrivateKey(char[] pw) throws UPDATER103 {
		byte[] bytes = null;
		try {
			bytes = Utilities.charArrayToByte(pw);
			byte[] keyBytes = Base64.getDecoder().decode(bytes);
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
			KeyFactory kf = KeyFactory.getInstance("RSA");
			return kf.generatePrivate(spec);
		} catch (Exception e) {
			throw new UPDATER103(e);
		} finally {
			Utilities.clearByteArray(bytes);
		}
	}

	/**
	 * Converts the public key into bytes then feeds that into a KeyFactory instance to generate a
	 * decoded public key from those bytes.
	 * @param pw char[] containing the public key in base64
	 * @return Decoded public key
	 * @throws UPDATER113
	 */
	static PublicKey loadPublicKey(char[] pw) throws UPDATER113 {
		byte[] bytes = null;
		try {
			bytes = Utilities.charArrayToByte(pw);
			byte[] keyBytes = Base64.getDecoder().decode(bytes);
			X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
			KeyFactory kf = KeyFactory.getInstance("RSA");
			return kf.generatePublic(spec);
		} catch (Exception e) {
			throw new UPDATER113(e);
		} finally {
			Utilities.clearByteArray(bytes);
		}
	}
}
