/*
 * Serves password-console requests for the TDE group. process sends ADD and DELETE through
 * parseOptions, which matches a SID with an optional -pdb name, resolves both against the password
 * info of the configured databases, and builds the keystore alias. LIST prints a table of that
 * info, and SAVE fills in missing generated secrets. The populator reads the same KeyStoreManager
 * through a PopulatedKeyStore, so after an add or delete, reloadPasswordValidation on the resolved
 * entry reflects the change. Any other option is reported as not implemented.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.boot.BootSettings;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;

public class TDEGroupProcessor implements GroupProcessor {
    private final KeyStoreManager keyStoreManager;
    private final PasswordConsoleUtils utils;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();
    /**
     * Source of the TDEPasswordInfo for each configured database and container; every SID and PDB
     * lookup in this class goes through it.
     */
    private final TDEPasswordInfoPopulator tdePasswordInfoPopulator;
    private final Pattern optionPattern;

    public TDEGroupProcessor(KeyStoreManager keyStoreManager, List<? extends CommonConfig> configs, UpgLogger logger) {
        this.keyStoreManager = keyStoreManager;
        this.utils = new PasswordConsoleUtils(logger);
        this.logger = logger;
        this.tdePasswordInfoPopulator = new TDEPasswordInfoPopulator(configs,
                null,
                new PopulatedKeyStore(keyStoreManager),
                logger,
                4);
        // A name starts with a letter followed by up to 127 letters, digits or underscores, so it
        // is at most 128 characters.
        final String sidPattern = "[A-Za-z][A-Za-z0-9_]{0,127}";
        final String pdbPattern = "[A-Za-z][A-Za-z0-9_]{0,127}";
        // Accepts DB19 alone, which leaves group 3 null for the root container, or DB19 -pdb PDB1,
        // which gives DB19 in group 1 and PDB1 in group 3. Group 2 is the optional -pdb clause,
        // and the whole string must match.
        final String patternString = String.format("^(%s)(\\s+-pdb\\s+(%s))?$", sidPattern, pdbPattern);
        optionPattern = Pattern.compile(patternString);
        logger.info(lang.entxt("LOG_ONE_VALUE", optionPattern.toString()));
    }

    @Override
    public void process(PasswordConsoleOption option, String optionParams) throws CommonException {
        logger.info(lang.entxt("LOG_TWO_VALUES", option, optionParams));
        switch (option) {
            case ADD:
                addAlias(optionParams);
                break;
            case DELETE:
                deleteAlias(optionParams);
                break;
            case LIST:
                listPasswordInfo();
                break;
            case SAVE:
                addMissingSecrets();
                break;
            default:
                utils.printToScreenAndLog("PC_OPTION_NOT_IMPLEMENTED", option, PasswordGroup.TDE);
                break;
        }
    }

    private void addAlias(String allOptions) throws CommonException {
        Optional<ParsedInfo> optionsO = parseOptions(allOptions, PasswordConsoleOption.ADD);
        if (!optionsO.isPresent()) {
            return;
        }

        ParsedInfo info = optionsO.get();
        // After the alias is stored, the entry re-validates so a later listing shows the new
        // result.
        keyStoreManager.addAlias(info.alias);
        info.tdePasswordInfo.reloadPasswordValidation();
    }

    private void deleteAlias(String allOptions) throws CommonException {
        Optional<ParsedInfo> optionsO = parseOptions(allOptions, PasswordConsoleOption.DELETE);
        if (!optionsO.isPresent()) {
            return;
        }

        ParsedInfo info = optionsO.get();
        // Validation is reloaded only when something was removed; otherwise the user is told no
        // alias exists.
        if (keyStoreManager.deleteAlias(info.alias)) {
            info.tdePasswordInfo.reloadPasswordValidation();
        } else {
            utils.printToScreenAndLog("TDEP_NO_ALIAS", info.alias, BootSettings.utilityName.get());
        }
    }

    private Optional<ParsedInfo> parseOptions(String options, PasswordConsoleOption option) {
        Matcher matcher = optionPattern.matcher(options);
        if (!matcher.matches()) {
            utils.printToScreenAndLog("TDEP_INVALID_OPTIONS", option);
            return Optional.empty();
        }

        String usersid = matcher.group(1);
        String userpdb = matcher.group(3);

        logger.info(lang.entxt("LOG_TWO_VALUES", usersid, userpdb));
        // The SID match ignores case and returns the stored spelling, so db19 becomes DB19 before
        // the alias is built.
        Optional<String> validSidO = validateSid(usersid);
        if (!validSidO.isPresent()) {
            utils.printToScreenAndLog("TDEP_INVALID_SID", usersid);
            return Optional.empty();
        }

        String sid = validSidO.get();
        Optional<TDEPasswordInfo> validPdbO = validatePdb(sid, userpdb);
        if (!validPdbO.isPresent()) {
            // A null PDB means the root container was asked for, which gets its own message.
            if (userpdb != null) {
                utils.printToScreenAndLog("TDEP_INVALID_PDB", userpdb);
            } else {
                utils.printToScreenAndLog("TDEP_INVALID_ROOT");
            }
            return Optional.empty();
        }

        TDEPasswordInfo passwordInfo = validPdbO.get();
        // The alias uses the container of the resolved entry rather than the PDB text as typed.
        String pdb = TDEUtils.getPdbNameFromContainerOrNull(passwordInfo.getContainer());
        String alias = KeyStoreAliasHelper.getAlias(PasswordGroup.TDE, sid, pdb);
        return Optional.of(new ParsedInfo(passwordInfo, alias));
    }

    private void listPasswordInfo() {
        List<TDEPasswordInfo> passwordInfo = tdePasswordInfoPopulator.getPasswordInfo();
        // The PDB column is added only when at least one listed container is a PDB.
        boolean hasAnIsolatedPdb = passwordInfo.stream().map(TDEPasswordInfo::getContainer).anyMatch(TDEUtils::containerIsPdb);

        // An empty list prints a message instead of an empty table.
        if (passwordInfo.isEmpty()) {
            utils.printToScreenAndLog(lang.txt("TDEP_NO_DATABASES"));
            return;
        }

        TableBuilder<TDEPasswordInfo> table = new TableBuilder<>();
        table.addColumn(lang.txt("TDEP_ORACLE_SID"), TDEPasswordInfo::getOracleSidDisplay);
        if (hasAnIsolatedPdb) {
            table.addColumn(lang.txt("TDEP_PDB"), TDEPasswordInfo::getContainerNameDisplay);
        }
        table.addColumn(lang.txt("TDEP_ACTION_REQUIRED"), this::getActionRequiredMsg);
        table.addColumn(lang.txt("TDEP_PW_VALIDATED"), this::getPasswordValidationMsg);
        table.addColumn(lang.txt("TDEP_SEPS_PW_VALIDATED"), this::getSepsPasswordValidationMsg);
        table.addColumn(lang.txt("TDEP_ACTIVE_WALLET_TYPE"), this::getActiveWalletTypeMsg);

        utils.printToScreenAndLog(table.createString(passwordInfo));
    }

    private String getPasswordValidationMsg(TDEPasswordInfo tdePasswordInfo) {
        return tdePasswordInfo.getPasswordValidation().getMessage();
    }

    private String getSepsPasswordValidationMsg(TDEPasswordInfo tdePasswordInfo) {
        return tdePasswordInfo.getSepsValidation().getMessage();
    }

    private String getActiveWalletTypeMsg(TDEPasswordInfo tdePasswordInfo){
        return tdePasswordInfo.getWalletTypeRequired().getMessage();
    }

    private String getActionRequiredMsg(TDEPasswordInfo tdePasswordInfo) {
        return tdePasswordInfo.getActionRequired().getMessage();
    }

    private Optional<String> validateSid(String sid) {
        return tdePasswordInfoPopulator
                .getPasswordInfo()
                .stream()
                .map(TDEPasswordInfo::getSid)
                .filter(infoSid -> infoSid.equalsIgnoreCase(sid))
                .findFirst();
    }

    private Optional<TDEPasswordInfo> validatePdb(String sid, String pdb) {
        return tdePasswordInfoPopulator.getPasswordInfo(sid, pdb, true);
    }

    /**
     * Gives every listed database and container a SECRET alias holding a password from
     * systemGeneratedPassword for its SID. Existing aliases are left alone, so repeated runs, such
     * as SAVE and SecretOnlyKeyStore, add only what is missing.
     */
    void addMissingSecrets() throws CommonException {
        for (TDEPasswordInfo pwInfo : tdePasswordInfoPopulator.getPasswordInfo()) {
            String sid = pwInfo.getSid();
            final String conName = TDEUtils.getPdbNameFromContainerOrNull(pwInfo.getContainer());
            String secretAlias = KeyStoreAliasHelper.getAlias(PasswordGroup.SECRET, sid, conName);
            if(!keyStoreManager.hasAlias(secretAlias)){
                keyStoreManager.addAlias(secretAlias, () -> utils.systemGeneratedPassword(sid));
            }
        }
    }

    @Override
    public String getGroupId() {
        return PasswordGroup.TDE.name();
    }

    /**
     * Result of parseOptions: the resolved password info and the keystore alias derived from it.
     */
    private static class ParsedInfo {
        private final TDEPasswordInfo tdePasswordInfo;
        private final String alias;

        public ParsedInfo(TDEPasswordInfo tdePasswordInfo, String alias) {
            this.tdePasswordInfo = tdePasswordInfo;
            this.alias = alias;
        }
    }
}
