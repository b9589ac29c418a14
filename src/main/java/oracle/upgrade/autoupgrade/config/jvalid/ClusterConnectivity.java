/*
 * Checks, for a source database clustered on more than one node, that the host name of each node
 * resolves from this host. The first name that fails records a broken rule and ends the check, so
 * the message names one host at most.
 */
package oracle.upgrade.autoupgrade.config.jvalid;

import java.net.InetAddress;
import java.net.UnknownHostException;

import oracle.commonx.config.jvalid.AbstractValidable;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.utils.pojos.DBType;
import oracle.commonx.utils.pojos.Instance;
import oracle.commonx.utils.pojos.RACPojo;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The job of a cluster database works on every node of the cluster: each node its instances run on must
 * be known to this host by name.
 */
public final class ClusterConnectivity extends AbstractValidable<UpgradeConfig> {
    private final UpgLogger logger;

    private ClusterConnectivity(UpgLogger logger) {
        this.logger = logger;
    }

    public static ClusterConnectivity newInstance(UpgLogger logger) {
        return new ClusterConnectivity(logger);
    }

    @Override
    public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {
        // isValidSetup reads getSourceCluster with no null check and walks its nodes, so the null,
        // standalone and single-node cases are settled here.
        RACPojo cluster = uc.getSourceCluster();
        return cluster != null && cluster.getDbType() != DBType.STANDALONE && cluster.getNodes().size() > 1;
    }

    @Override
    public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {
        // Resets the recorded broken rule before checking, so only this call's result is reported.
        clearBrokenRule();
        for (Instance node : uc.getSourceCluster().getNodes()) {
            String host = node.getHostName();
            // A node with no host name, or with the "N/A" placeholder, can't be looked up, so it
            // is passed over rather than failing the check.
            if (host == null || host.equals("N/A")) {
                continue;
            }
            try {
                // Only whether the name resolves matters; the returned address is not kept.
                InetAddress.getByName(host);
            } catch (UnknownHostException e) {
                logger.warn(e.getMessage(), e);
                // The unresolved host and the SID go into the message, and the nodes after it are
                // not checked.
                setBrokenRule("CCN_HOST_UNKNOWN", host, uc.getSID());
                return false;
            }
        }
        return true;
    }

    @Override
    public String validationSummary() {
        return lang.txt("CCN_SUMMARY");
    }
}
