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
 * <p>This class keeps the user name and password in memory, encrypted 
 * with AES/GCM under a random key.</p>
 *
 */
public class Security
{
  private class SecurityItem
  {
    private byte[] secret = null;
    private byte[] iv     = null;
    private SecretKeySpec pbeKey;

    private void addSecret(byte[] pass) throws CommonException
    {
      try
      {
        pbeKey = new SecretKeySpec(getRandomKey(), AES);
        Cipher pbeCipher = Cipher.getInstance(GCM);
        iv = new byte[GCM_IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        final GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
        pbeCipher.init(Cipher.ENCRYPT_MODE, pbeKey, spec);
        secret = pbeCipher.doFinal(pass);
      }
      catch(Exception e)
      {
        if (logger != null)
        {
          logger.error(e.getMessage());
        }
        throw new SEC100(e);
      }
    }

    private byte[] getSecret() throws CommonException
    {        
      if (secret == null || iv == null)
      {
        return "".getBytes();
      }

      try
      {
        Cipher pbeCipher = Cipher.getInstance(GCM);
        final GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
        pbeCipher.init(Cipher.DECRYPT_MODE, pbeKey, spec);
        return pbeCipher.doFinal(secret);
      }
      catch(Exception e)
      {
        if (logger != null)
        {
          logger.error(e.getMessage());
        }
        throw new SEC100(e);
      }
    }
    
    private byte[] getRandomKey()
    {
        final byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return key;
    }

  }
  
  private final SecurityItem username = new SecurityItem();
  private final SecurityItem password = new SecurityItem();
  private UpgLogger logger;

  private static Security security = null;

  private Security()
  {
    // EMPTY PRIVATE CONSTRUCTOR
  }

  /**
   *  Static method used to instantiate.
   *  
   * @return the shared Security instance
   */
  public static Security newInstance()
  {
    if (security == null)    
    {
      security = new Security();
    }
    
    return security;
  }
  
  public static boolean passwordBeingUsed()
  {
    return security != null &&
           security.username.secret != null && 
           security.password.secret != null;
  }
  
  public static void reset()
  {
    security = null;
  }

  /**
   * This method puts the password to memory.
   * @param pass
   * @throws CommonException
   */
  public void putPass(byte[] pass) throws CommonException
  {
    password.addSecret(pass);
  }

  public void putPass(Supplier<char[]> pass) throws CommonException
  {
    final char[] secret = pass.get();
    final ByteBuffer byteBuffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(secret));
    password.addSecret(Arrays.copyOf(byteBuffer.array(), byteBuffer.limit()));
  }
  
  public byte[] getPass() throws CommonException
  {
    return password.getSecret();
  }

  public void putUser(byte[] user) throws CommonException
  {
    username.addSecret(user);
  }
  
  public byte[] getUser() throws CommonException
  {
    return username.getSecret();
  }
  
  public void setLogger(UpgLogger logger) 
  {
    this.logger = logger;
  }
  
  private static final String AES                  = "AES";
  private static final String GCM                  = "AES/GCM/NoPadding";
  private static final int    GCM_IV_LENGTH        = 12;
  private static final int    GCM_TAG_LENGTH       = 128;
}
