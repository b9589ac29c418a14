/*
 * Static helpers that checks use to run shell commands on the local node or on each RAC node, to
 * test TDE wallet parameters in the during- and after-upgrade pfiles, and to look a patch up in
 * the source or target patch inventory XML.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.io.IOException;
import java.util.List;

import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CLU100;
import oracle.commonx.io.pfile.PFileScope;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ChecksUtils {
    /**
     * Returns the local node's host name when the command prints anything other than blanks, and
     * "" otherwise; the command output itself is not returned. On an IOException, the output is
     * set to ".ERROR".
     */
    public static String executeLocal(CommonConfig uc, UpgLogger logger, String cmd) {
        String cmdOutput;
        String hostname = "";
        try {
            cmdOutput = ClusterwareUtils.executeShellLocally(cmd, logger);
        } catch (IOException e) {
            logger.warn(e.getMessage(), e);
            logger.warn(Language.getInstance().entxt("SC_ERROR_CMD", cmd));
            cmdOutput = ".ERROR";
        }
        if (!cmdOutput.trim().equals(""))
            hostname = uc.getSourceCluster().getLocalNode(uc).getHostName();
        return hostname;
    }

    /**
     * Returns the hosts whose trimmed output differs from expectedOutput, or whose command failed,
     * each followed by a space. An empty string means every node matched.
     */
    public static String executeInRac(List<String> hostNames, CommonConfig config, UpgLogger logger, String cmd, String expectedOutput) {
        StringBuilder nodesError = new StringBuilder();

        for (String hostName : hostNames) {
            try {
                String cmdOutput;
                cmdOutput = ClusterwareUtils.remoteExecute(cmd, hostName, logger, null, config);
                cmdOutput = cmdOutput.trim();
                if (!cmdOutput.equals(expectedOutput)) {
                    nodesError.append(hostName).append(" ");
                }
            } catch (CLU100 | IOException e) {
                logger.warn(e.getMessage(), e);
                logger.warn(Language.getInstance().entxt("SC_ERROR_CMD_REMOTE", cmd));
                nodesError.append(hostName).append(" ");
            }
        }
        return nodesError.toString();
    }

    /**
     * Both wallet_root and tde_configuration must be present in the during-upgrade pfile and also
     * in the after-upgrade pfile. A single missing value gives false.
     */
    public static boolean tdeWalletRootOk(CommonChecksEngine<?,?,?,?> engine) {
        String duringWalletRoot = engine.getParamFromPFile("wallet_root", PFileScope.DURING_UPGRADE);
        String duringTdeConfig = engine.getParamFromPFile("tde_configuration", PFileScope.DURING_UPGRADE);

        boolean duringOk = duringWalletRoot != null && duringTdeConfig != null;

        String afterWalletRoot = engine.getParamFromPFile("wallet_root", PFileScope.AFTER_UPGRADE);
        String afterTdeConfig = engine.getParamFromPFile("tde_configuration", PFileScope.AFTER_UPGRADE);

        boolean afterOk = afterWalletRoot != null && afterTdeConfig != null;

        return duringOk && afterOk;
    }

    /**
     * Matches the trimmed text of any patchID element against the patch exactly; a null inventory
     * means the patch is not found.
     */
    public static boolean verifyPatch(String patch, Document doc) {
        if (doc == null)
            return false;

        NodeList nodeList = doc.getElementsByTagName("patchID");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element elem = (Element) nodeList.item(i);
            String value = elem.getTextContent();
            if (value.trim().equals(patch))
                return true;
        }
        return false;
    }

    public static boolean verifySourcePatch(String patch, CommonConfig uc, UpgLogger logger) {
        Document doc = Utilities.genSourcePatchInventory(uc, logger).orElse(null);
        return verifyPatch(patch, doc);
    }

    public static boolean verifyTargetPatch(String patch, CommonConfig uc, UpgLogger logger) {
        Document doc = Utilities.genTargetPatchInventory(uc, logger).orElse(null);
        return verifyPatch(patch, doc);
    }

}
