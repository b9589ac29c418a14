/*
 * Stages the files of a list of ifile nodes for one cluster instance. Each node's source and
 * target are fetched from the instance's host into the temp paths the node itself carries, and
 * nodes whose isAbsolute() is true are skipped. Because all paths come from the nodes, the
 * single-path setters do nothing and the path getters return null, so callers read the temp
 * locations from the nodes. continueExecution stops at the first failed copy, records it in
 * exceptions() and returns false.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.commons.utils.errors.CLU100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.IFileNode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * 
 * Copies the source and target files of every non-absolute ifile node from
 * the instance's host to the node's temp paths.
 *
 * 
 */
public class IFileClusterTerraformer implements Terraformable {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final Map<String, Exception> exceptionMap = new HashMap<>();
    private final UpgradeConfig uc;
    /**
     * Kept as the list reference passed in, and iterated only when continueExecution runs, so the
     * list's contents at that moment decide what is copied.
     */
    private final List<IFileNode> IFileNodes;
    private final Instance instance;

    public IFileClusterTerraformer(final UpgradeConfig uc,
                                   final UpgLogger logger,
                                   final List<IFileNode> tnsNamesTree,
                                   final Instance instance) {
        this.uc = uc;
        this.instance = instance;
        this.logger = logger;
        this.IFileNodes = tnsNamesTree;
    }

    @Override
    public boolean continueExecution() {
        logger.info(lang.entxt("START"));
        try {
            // Nodes are handled in list order; after a failed copy, earlier nodes' copies are not
            // removed here and later nodes are not processed.
            for (IFileNode node : IFileNodes) {
                if (!node.isAbsolute()) {
                    logger.info(lang.entxt("CAT_M1",
                                           node.getSourcePath(),
                                           node.getTmpPathSource(),
                                           instance.getHostName()));
                    ClusterwareUtils.copyFrom(node.getSourcePath().toString(),
                                              node.getTmpPathSource().toString(),
                                              instance.getHostName(),
                                              logger, uc);
                    logger.info(lang.entxt("CAT_M2",
                                           node.getSourcePath(),
                                           node.getTmpPathSource(),
                                           instance.getHostName()));

                    // The target is fetched after the source of the same node, so a failure here
                    // leaves that node's source copy staged without its target.
                    logger.info(lang.entxt("CAT_M1", node.getTarget(),
                                           node.getTmpPathTarget(),
                                           instance.getHostName()));
                    ClusterwareUtils.copyFrom(node.getTarget().toString(),
                                              node.getTmpPathTarget().toString(),
                                              instance.getHostName(), logger,
                                              uc);
                    logger.info(lang.entxt("CAT_M2", node.getTarget(),
                                           node.getTmpPathTarget(),
                                           instance.getHostName()));
                }
            }
        } catch(CLU100 | IOException e) {
            logger.warnBoth(e.getMessage(), e);
            // One failing copy ends the whole loop, so the map gets a single entry, under the
            // configuration's instance name.
            exceptionMap.put(uc.getInstanceName(), e);
            return false;
        }

        logger.info(lang.entxt("END"));
        return true;
    }

    @Override
    public void setSourcePath(final Path path) {
        //not used.
    }

    @Override
    public void setTargetPath(final Path path) {
        //not used.
    }

    @Override
    public Path getSafeSourcePath() {
        // Null because staged paths live on each IFileNode; this getter gives callers nothing for
        // this terraformer.
        return null;
    }

    @Override
    public Path getSafeTargetPath() {
        return null;
    }

    @Override
    public Path getOriginalTargetPath() {
        return null;
    }

    @Override
    public Map<String, Exception> exceptions() {
        return exceptionMap;
    }
}
