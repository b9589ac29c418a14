package oracle.patch.updater;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import oracle.patch.utils.errors.UPDATER103;
import oracle.patch.utils.errors.UPDATER111;
import oracle.patch.utils.errors.UPDATER112;
import oracle.patch.utils.errors.UPDATER113;

/**
 * encrypt and decrypt UpdaterInfo
 * 
 */
final class StorageHelper {
 
  /**
   *  Utility class with static methods only, not instantiable
   */
  private StorageHelper() {}
  
  public static byte[] encrypt(Cipher cipher, char[] key, byte[] data) throws UPDATER111 ,UPDATER113 {
    PublicKey publicKey = null;
    try {
      // Convert key to Key.
      publicKey = UpdaterUtils.loadPublicKey(key);
      // Encrypt the data using the Public Key
      cipher.init(Cipher.ENCRYPT_MODE, publicKey);
      return cipher.doFinal(data);
    } catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
      throw new UPDATER111(e);
    }finally{
      publicKey = null;
    }
  }
  
  public static byte[] decrypt(Cipher cipher, char[] key, byte[] data) throws UPDATER103, UPDATER112 {
    PrivateKey privateKey = null;
    try {
      // Convert key to Key.
      privateKey = UpdaterUtils.loadPrivateKey(key);
      // Decrypt the data using the Private Key
      cipher.init(Cipher.DECRYPT_MODE, privateKey);
      return cipher.doFinal(data);
    } catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
      throw new UPDATER112(e);
    }finally{
      privateKey = null;
    }
  }

}
