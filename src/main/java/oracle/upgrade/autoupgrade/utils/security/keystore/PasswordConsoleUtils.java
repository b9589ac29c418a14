package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.AEADBadTagException;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.helpers.AnyFile;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.wallet.KeyStoreDetails;
import oracle.security.pki.OracleWallet;

/**
 * Input and output of the keystore console: messages to the screen and the log, secrets typed
 * by the user, generated secrets and the check of a TDE password against the keystore file of
 * a database.
 */
public class PasswordConsoleUtils {

  private static final String GENERATED_CHARS =
      "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
  private static final int GENERATED_LENGTH = 24;
  private static final SecureRandom random = new SecureRandom();
  private static BufferedReader stdinReader;
  private static InputStream stdinOfReader;

  private final UpgLogger logger;
  private final Language lang = Language.getInstance();

  public PasswordConsoleUtils(UpgLogger logger) {
    this.logger = logger;
  }

  /**
   * The reader of the standard input shared by the keystore console and its prompts, so that
   * no input is lost between two readers. A new reader is made when the standard input was
   * replaced (System.setIn).
   *
   * @return the reader of the standard input
   */
  public static synchronized BufferedReader stdinReader() {
    if (stdinReader == null || stdinOfReader != System.in) {
      stdinOfReader = System.in;
      stdinReader = new BufferedReader(new InputStreamReader(stdinOfReader, StandardCharsets.UTF_8));
    }
    return stdinReader;
  }

  /**
   * Prints a message to the screen and writes it to the log.
   *
   * @param msgKey a message key, or a text already made
   * @param values the values of the message
   */
  public void printToScreenAndLog(String msgKey, Object... values) {
    StdUtil.println(lang.txt(msgKey, values));
    logger.info(lang.entxt(msgKey, values));
  }

  /**
   * Asks the user for a line of text.
   *
   * @param promptKey message key of the question
   * @param values the values of the question
   * @return the line typed, trimmed, or null at the end of the input
   * @throws IOException if the input can't be read
   */
  public String readLine(String promptKey, Object... values) throws IOException {
    StdUtil.print(lang.txt(promptKey, values));
    final String line = stdinReader().readLine();
    return (line != null) ? line.trim() : null;
  }

  /**
   * Asks the user for a secret. On a terminal the secret is not echoed.
   *
   * @param promptKey message key of the question
   * @param values the values of the question
   * @return the secret typed, or null at the end of the input
   * @throws IOException if the input can't be read
   */
  public char[] readSecret(String promptKey, Object... values) throws IOException {
    final Console console = System.console();
    if (console != null) {
      return console.readPassword("%s", lang.txt(promptKey, values));
    }
    StdUtil.print(lang.txt(promptKey, values));
    final String line = stdinReader().readLine();
    return (line != null) ? line.toCharArray() : null;
  }

  /**
   * Asks the user for a new secret twice.
   *
   * @param promptKey message key of the first question
   * @param confirmKey message key of the second question
   * @param values the values of the questions
   * @return the secret, or null if it is empty or the two entries differ (the user is told)
   * @throws IOException if the input can't be read
   */
  public char[] readNewSecret(String promptKey, String confirmKey, Object... values) throws IOException {
    final char[] secret = readSecret(promptKey, values);
    if (secret == null || secret.length == 0) {
      printToScreenAndLog("KSM_EMPTY_SECRET");
      return null;
    }
    final char[] confirm = readSecret(confirmKey, values);
    try {
      if (confirm == null || !java.util.Arrays.equals(secret, confirm)) {
        CommonTDEUtils.clearCharArray(secret);
        printToScreenAndLog("KSM_SECRET_MISMATCH");
        return null;
      }
      return secret;
    } finally {
      CommonTDEUtils.clearCharArray(confirm);
    }
  }

  /**
   * Makes a random secret, for the secrets the utility keeps for itself.
   *
   * @param sid the database the secret is for (logged only)
   * @return the secret: letters and digits, starting with a letter
   */
  public char[] systemGeneratedPassword(String sid) {
    logger.info(lang.entxt("LOG_ONE_VALUE", sid));
    final char[] secret = new char[GENERATED_LENGTH];
    for (int i = 0; i < secret.length; i++) {
      char c;
      do {
        c = GENERATED_CHARS.charAt(random.nextInt(GENERATED_CHARS.length()));
      } while (i == 0 && !Character.isLetter(c));
      secret[i] = c;
    }
    return secret;
  }

  /**
   * Checks the TDE password of a database held in the keystore against the database's
   * password-protected keystore file (ewallet.p12).
   *
   * @param keyStore the keystore holding the TDE password
   * @param keyStoreDetails what the database reports of its keystore, may be null
   * @param sid the database
   * @param tdeAlias the alias of the TDE password
   * @param walletRootDir the WALLET_ROOT of the database, may be null
   * @return the result of the check
   */
  PasswordValidation validateDbKeyStore(KeyStore keyStore, KeyStoreDetails keyStoreDetails, String sid,
                                        String tdeAlias, AnyFile walletRootDir) {
    logger.info(lang.entxt("LOG_THREE_VALUES", sid, tdeAlias, walletRootDir));
    final Path walletDir = getWalletDir(keyStoreDetails, walletRootDir);
    if (walletDir == null) {
      return PasswordValidation.NO_VERIFICATION_POSSIBLE;
    }
    final boolean ewalletExists = (keyStoreDetails != null)
        ? keyStoreDetails.isEwalletFileExists()
        : Files.exists(walletDir.resolve(OracleWallet.PASSWORD_WALLET));
    if (!ewalletExists) {
      return PasswordValidation.EWALLET_FILE_DOES_NOT_EXIST;
    }
    if (!Files.isReadable(walletDir.resolve(OracleWallet.PASSWORD_WALLET))) {
      // Keystore on another system or not readable by this user
      return PasswordValidation.NO_VERIFICATION_POSSIBLE;
    }
    final AtomicReference<PasswordValidation> validation =
        new AtomicReference<>(PasswordValidation.NO_PASSWORD_LOADED);
    try {
      keyStore.usePassword(pw -> {
        if (pw == null) {
          return;
        }
        try {
          new OracleWallet().open(walletDir.toString(), pw);
          validation.set(PasswordValidation.VERIFIED);
        } catch (IOException e) {
          logger.info(lang.entxt("LOG_TWO_VALUES", sid, e.getMessage()));
          validation.set((e.getCause() instanceof AEADBadTagException)
              ? PasswordValidation.INVALID : PasswordValidation.NO_VERIFICATION_POSSIBLE);
        }
      }, tdeAlias);
    } catch (CommonException e) {
      logger.warn(lang.txt("PI_ERROR", sid), e);
      return PasswordValidation.FAILURE;
    }
    return validation.get();
  }

  private Path getWalletDir(KeyStoreDetails keyStoreDetails, AnyFile walletRootDir) {
    if (keyStoreDetails != null && keyStoreDetails.getWalletDir() != null
        && !keyStoreDetails.getWalletDir().isEmpty()) {
      return Paths.get(keyStoreDetails.getWalletDir());
    }
    if (walletRootDir != null) {
      return walletRootDir.getPath().resolve("tde");
    }
    return null;
  }
}
