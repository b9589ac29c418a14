/*
 * Handles password-console commands for the ARU credential group. A leading -user or -csi flag in
 * the parameters picks the target: -csi is handed entirely to a CSIGroupProcessor, and with no
 * flag, delete and list act on both ARU and CSI. Adding first clears every stored ARU entry: the
 * secret under ARU_MAP/ARU_SECRET and the ARU.T and ARU.E aliases. It then stores either a secret
 * for the given id or a device-flow bearer token. Removing anything resets cached ARU state
 * through AruUtils and the CSI group.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.aru.AruDeviceFlow;
import oracle.commons.aru.AruUtils;
import oracle.commons.aru.BearerToken;
import oracle.commons.boot.BootSettings;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.ARU102;
import oracle.commons.utils.errors.ARU103;
import oracle.commons.utils.errors.ARU109;
import oracle.commons.utils.errors.ARU110;
import oracle.commons.utils.errors.COM116;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.TDE100;
import oracle.commons.utils.errors.TDE105;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

public class AruGroupProcessor implements GroupProcessor {
    private final CSIGroupProcessor csiGroup;
    private final KeyStoreManager keyStoreManager;
    private final PasswordConsoleUtils utils;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();

    public AruGroupProcessor(final KeyStoreManager keyStoreManager, final UpgLogger logger) {
        this.csiGroup = new CSIGroupProcessor(keyStoreManager, logger);
        this.keyStoreManager = keyStoreManager;
        this.utils = new PasswordConsoleUtils(logger);
        this.logger = logger;
    }

    @Override
    public void process(final PasswordConsoleOption option, final String optionParams) throws CommonException {
        logger.info(lang.entxt("LOG_TWO_VALUES", option, optionParams));

        // The match is case-insensitive and anchored at the start, after optional whitespace. For
        // example, "  -CSI x" yields "csi". When there is no flag the result is the empty string,
        // and delete and list then also act on CSI.
        final Pattern userOrCsiPattern = Pattern.compile("^\\s*-(user|csi)", Pattern.CASE_INSENSITIVE);
        final Matcher userOrCsiMatcher = userOrCsiPattern.matcher(optionParams);
        final String userOrCsi = userOrCsiMatcher.find() ? userOrCsiMatcher.group(1).toLowerCase() : "";

        // Handle CSI
        if (userOrCsi.equals("csi")) {
            csiGroup.process(option, optionParams);
            return;
        }

        switch (option) {
            case ADD:
                // The whole parameter string must be "-user" followed by one id made of word
                // characters, @, ., _, + or -. For example, "-user abc_1" captures "abc_1", while
                // any trailing token makes the match fail.
                final Pattern optionPattern = Pattern.compile("^\\s*-user\\s+([\\w@._+-]+)$", Pattern.CASE_INSENSITIVE);
                final Matcher optionMatcher = optionPattern.matcher(optionParams);

                // validate the user id
                if (!optionMatcher.matches()) {
                    // An invalid id only prints a message, and the keystore is left untouched.
                    utils.printToScreenAndLog("ARU_INVALID_ID");
                    return;
                }

                addCredentials(optionMatcher.group(1), false);
                break;
            case DELETE:
                deleteCredentials();
                // With "-user" only the ARU entries are removed; with no flag the CSI entry is
                // deleted as well.
                if (userOrCsi.equals("")) {
                    csiGroup.deleteCSI();
                }
                break;
            case LIST:
                listCredentialInfo();
                if (userOrCsi.equals("")) {
                    // The blank line separates the ARU listing from the CSI listing that follows.
                    StdUtil.println();
                    csiGroup.listCSI();
                }
                break;
            case SAVE:
                // SAVE ignores the parameters and delegates to the CSI group with an empty
                // parameter string.
                csiGroup.process(PasswordConsoleOption.SAVE, "");
                break;
            default:
                utils.printToScreenAndLog("PC_OPTION_NOT_IMPLEMENTED", option, getGroupId());
        }
    }

    /**
     * Existing entries are removed before storing, so a new secret or token never sits beside an
     * old one. The replacement notice is printed only when something was actually removed.
     */
    private void addCredentials(final String aruId, final boolean useDeviceFlow)
            throws COM116, TDE100, TDE105 {
        logger.info(lang.entxt("LOG_ONE_VALUE", useDeviceFlow));

        final boolean removeExisting = removeExisting();
        if (removeExisting) {
            StdUtil.println(lang.entxt("ARU_CREDENTIAL_REPLACE"));
        }

        if (useDeviceFlow) {
            addToken();
        } else {
            addPassword(aruId);
        }
    }

    private void addPassword(final String aruId) throws TDE100, TDE105 {
        keyStoreManager.addCredentials("ARU_MAP", "ARU_SECRET", aruId);
    }

    private void addToken() {
        logger.info(lang.txt("ARU_STARTING_DEVICE_FLOW"));

        try {
            // getToken may fail with ExecutionException or InterruptedException while the token is
            // obtained, and both are handled below.
            final BearerToken token = AruDeviceFlow.newInstance().getToken();

            // The access token and its expiry string are stored as two separate aliases, each
            // supplied lazily from the captured token.
            this.keyStoreManager.addAlias("ARU.T", () -> token.getAccessToken().toCharArray());
            this.keyStoreManager.addAlias("ARU.E",
                    () -> token.getExpiresAtString().toCharArray());
        } catch (CommonException | ExecutionException e) {
            logger.info(lang.txt("ARU_DID_NOT_OBTAIN_TOKEN"), e);
            StdUtil.println(lang.txt("ARU_DID_NOT_OBTAIN_TOKEN"));
        } catch (InterruptedException e) {
            // This restores the interrupt flag so callers can observe it. No message is printed on
            // this path.
            Thread.currentThread().interrupt();
        } finally {
            logger.info(lang.entxt("STOP"));
        }
    }

    /**
     * All three deletions run unconditionally, without short-circuiting, so each entry is removed
     * even when an earlier one was absent. The method returns true if at least one entry was
     * removed.
     */
    private boolean removeExisting() throws COM116, TDE100, TDE105 {
        final boolean deleteCredentials = keyStoreManager.deleteCredentials("ARU_MAP",
                "ARU_SECRET");

        final boolean deleteAlias1 = keyStoreManager.deleteAlias("ARU.T");

        final boolean deleteAlias2 = keyStoreManager.deleteAlias("ARU.E");

        if (!deleteCredentials && !deleteAlias1 && !deleteAlias2) {
            return false;
        }

        // Cached state is reset only when the keystore actually changed.
        AruUtils.reset();
        csiGroup.runResetUsingReflection(logger);
        return true;

    }

    private void deleteCredentials() throws COM116, TDE100, TDE105 {
        final boolean removeExisting = removeExisting();

        if (!removeExisting) {
            // When nothing was stored, the message includes the utility name.
            utils.printToScreenAndLog("ARU_NO_DELETE_CREDENTIALS", BootSettings.utilityName.get());
        }
    }

    private void listCredentialInfo() {
        final boolean credentialsLoaded = AruUtils.keystoreHasARUCredentials();
        final boolean tokenLoaded = AruUtils.keystoreHasARUToken();

        if (!credentialsLoaded && !tokenLoaded) {
            utils.printToScreenAndLog("ARU_NO_CREDENTIALS_LOADED");
        }

        else {
            final String okMsgKey;
            final String failMsgKey;

            // Credentials take precedence over the token
            if (credentialsLoaded) {
                okMsgKey = "ARU_CREDENTIALS_LOADED_OK";
                failMsgKey = "ARU_CREDENTIALS_LOADED_FAIL";
            } else {
                okMsgKey = "ARU_TOKEN_OK";
                failMsgKey = "ARU_OLD_TOKEN";
            }

            // Connectivity is tested with whichever kind of credential is loaded. Only the four
            // listed ARU errors are reported, using their root message.
            try {
                AruUtils.getInstance().canConnectToAru();
                utils.printToScreenAndLog(okMsgKey);
            } catch (final ARU103 | ARU102 | ARU109 | ARU110 e) {
                utils.printToScreenAndLog(failMsgKey, Utilities.getRootMessage(e, false));
            }
        }
    }

    @Override
    public String getGroupId() {
        return PasswordGroup.MOS.name();
    }

}
