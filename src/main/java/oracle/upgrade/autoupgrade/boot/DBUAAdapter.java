package oracle.upgrade.autoupgrade.boot;

import oracle.commons.boot.BootSettings;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.io.StdUtil;
import oracle.commonx.security.Security;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.commonx.pojos.DeployMode;

/**
 * This class is bridge for DBUA communication
 */
public class DBUAAdapter {
    public final static int ERROR = -1;

    /**
     * @param usr              user of the database
     * @param password         password of the database user
     * @param preupgradeValues value passed to the -preupgrade option, surrounding quotes are removed
     * @param mode             deploy mode
     * @return id of the first job on success, {@link #ERROR} otherwise
     * @throws AutoUpgException if the credentials cannot be stored
     */
    public static int runPreUpgradeWithPassword(byte[] usr, byte[] password, String preupgradeValues, DeployMode mode) throws AutoUpgException {
        StdUtil.setVerbose(false);
        StdUtil.setDbuaExecution(true);
        String[] args = new String[5];
        args[0] = "-preupgrade";
        preupgradeValues = preupgradeValues.trim();
        if (preupgradeValues.startsWith("\"") && preupgradeValues.endsWith("\"")) {
            preupgradeValues = preupgradeValues.substring(1, preupgradeValues.length() - 1);
        }
        args[1] = preupgradeValues;
        args[2] = "-mode";
        args[3] = mode.name();
        args[4] = "-noconsole";
        Security.reset();
        Security security = Security.newInstance();
        if (usr != null && password != null) {
            try {
                security.putPass(password);
                security.putUser(usr);
            } catch (CommonException e) {
                throw AutoUpgException.convertToUpgrade(e);
            }
        }
        BootSettings.resetOptions();
        AutoUpgradeMain instance = AutoUpgradeMain.newInstance(args);
        security.setLogger(UpgradeSettings.getInstance().getLogger());
        int ret = instance.run().getVal();
        if (ret != 0) {
            return DBUAAdapter.ERROR;
        }
        if (AutoUpgradeMain.jobsTable.keySet().iterator().hasNext()) {
            ret = AutoUpgradeMain.jobsTable.keySet().iterator().next();
        }
        return ret;
    }
}
