/*
 * Handles password-console requests for the RMAN group, which keeps one recovery catalog
 * credential per database in the keystore. process sends ADD, DELETE and LIST to private helpers,
 * does nothing for SAVE, and reports any other option as not implemented. Adding parses the
 * options and checks the SID against the configured databases. It then checks that a catalog
 * connect string is set, stores the alias, and proves the credential by running rman against the
 * catalog before keeping it. Once that check has run, adding ends by listing the RMAN aliases held
 * in the keystore.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.commons.boot.BootSettings;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;

public class RmanGroupProcessor implements GroupProcessor {
    private final KeyStoreManager keyStoreManager;
    private final PasswordConsoleUtils utils;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();
    /**
     * Configured databases; addAlias looks a SID up here to find its source home and catalog
     * connect string.
     */
    private final List<? extends CommonConfig> configList;

    public RmanGroupProcessor(KeyStoreManager keyStoreManager, List<? extends CommonConfig> configList, UpgLogger logger){
        this.keyStoreManager = keyStoreManager;
        this.utils = new PasswordConsoleUtils(logger);
        this.logger = logger;
        this.configList = configList;
    }

    @Override
    public void process(PasswordConsoleOption option, String optionParams) throws CommonException {
        logger.info(lang.entxt("LOG_TWO_VALUES", option, optionParams));
        switch (option){
            case ADD:
                addAlias(optionParams);
                break;
            case DELETE:
                deleteAlias(optionParams);
                break;
            case LIST:
                listPasswordInfo();
                break;
            // SAVE needs no action for this group and returns without output.
            case SAVE:
                break;
            default:
                utils.printToScreenAndLog("PC_OPTION_NOT_IMPLEMENTED", option, PasswordGroup.RMAN);
                break;
        }
    }

    private void addAlias(String allOptions) throws CommonException{
        KeyStorePasswordInfo passInfo = KeyStoreUtils.parseOptions(PasswordGroup.RMAN, allOptions);
        if (passInfo == null) {
            utils.printToScreenAndLog("PWDP_INVALID_OPTIONS", PasswordConsoleOption.ADD);
        }
        else{
            logger.info(lang.entxt("LOG_TWO_VALUES", passInfo.getSid(), passInfo.getUser()));
            CommonConfig config = KeyStoreUtils.verfiySid(configList, passInfo.getSid(), false);
            if (config == null){
                utils.printToScreenAndLog("PWDP_INVALID_SID", passInfo.getSid());
            }
            else{
                // A connect string of N/A means no recovery catalog is set for this database, so
                // there is nothing to log in to.
                if (config.getRmanCatalogConnectString().equalsIgnoreCase("N/A")){
                    utils.printToScreenAndLog("RMAN_NOT_CONFIGED");
                }
                else{
                    // Finds the user already stored for this SID, if any, and from that user the
                    // alias of the earlier entry.
                    String username = KeyStoreUtils.lookUpPasswordInfo(PasswordGroup.RMAN, passInfo.getSid());
                    String existingAlias = username == null ? null :
                            KeyStoreUtils.getAlias(PasswordGroup.RMAN, passInfo.getSid(), username);
                    boolean sameAlias = existingAlias != null && existingAlias.equals(passInfo.getAlias());
                    // When the new alias equals the stored one, the old entry is removed first so
                    // addAlias writes a fresh value in its place.
                    if (sameAlias){
                        utils.printToScreenAndLog("PWDP_DELETE_EXISTING_ALIAS", username);
                        keyStoreManager.deleteAlias(existingAlias);
                    }
                    keyStoreManager.addAlias(passInfo.getAlias());
                    // A failed check removes the alias just added. A passed check removes an older
                    // alias for a different user of the same SID, so that earlier credential is
                    // dropped only after the new one is proven.
                    if (!verifyPassword(config,passInfo)){
                        utils.printToScreenAndLog("PWDP_INVALID_CREDENTIAL");
                        keyStoreManager.deleteAlias(passInfo.getAlias());
                    }
                    else if (existingAlias != null && !sameAlias){
                        utils.printToScreenAndLog("PWDP_DELETE_EXISTING_ALIAS", username);
                        keyStoreManager.deleteAlias(existingAlias);
                    }
                    listPasswordInfo();
                }
            }
        }
    }

    private void deleteAlias(String allOptions) throws CommonException{
        KeyStorePasswordInfo passInfo = KeyStoreUtils.parseOptions(PasswordGroup.RMAN, allOptions);
        if (passInfo == null) {
            utils.printToScreenAndLog("PWDP_INVALID_OPTIONS", PasswordConsoleOption.DELETE);
        } else {
            logger.info(lang.entxt("LOG_TWO_VALUES", passInfo.getSid(), passInfo.getUser()));
            // deleteAlias returns false when no such alias exists. Deletion does not check the SID
            // against the configuration.
            if (!keyStoreManager.deleteAlias(passInfo.getAlias())) {
                utils.printToScreenAndLog("PWDP_NO_ALIAS", passInfo.getSid(), passInfo.getUser(),
                        BootSettings.utilityName.get());
            }
        }
    }

    private void listPasswordInfo() throws CommonException{
        List<String> aliasList = KeyStore.getInstance().getAllAliases();
        if (aliasList.size() > 0){
            for (String alias: aliasList){
                // Only three-part aliases starting with RMAN are shown: RMAN.DB1.RCAT prints DB1
                // and RCAT, while TDE.DB1 or RMAN.DB1 are skipped.
                String[] tokens = alias.split("\\.");
                if (tokens.length == 3 && tokens[0].equalsIgnoreCase("RMAN")){
                    utils.printToScreenAndLog("PWDP_LIST_ALIAS", tokens[1], tokens[2]);
                }
            }
        }
    }

    private boolean verifyPassword(CommonConfig config, KeyStorePasswordInfo info) {

        ExecuteProcess process = new ExecuteProcess(ExecutionEnv.getSourceEnv(config), logger);
        // Runs the source home's rman as TARGET / with rcvcat user@connect string, sends LIST
        // FAILURE; as its command input, and hands the alias to doCmds. Only a non-null,
        // successful result counts as a valid credential.
        ExecuteProcess.ProcessResult result = process.doCmds(Arrays.asList(String.join(
                Constants.FILE_SEP, config.getSourceHome(), "bin", "rman"), "TARGET", "/", "rcvcat",
                info.getUser() + "@" + config.getRmanCatalogConnectString()), Arrays.asList("LIST FAILURE;"),
                null, false, Collections.emptyList(), info.getAlias());

        if (result != null && result.wasSuccessful()) return true;
        return false;
    }

    @Override
    public String getGroupId() {
        return PasswordGroup.RMAN.name();
    }
}
