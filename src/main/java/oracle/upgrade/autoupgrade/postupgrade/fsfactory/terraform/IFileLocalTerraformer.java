/*
 * Stages ifile nodes on the local host. For each node whose isAbsolute() is false, its source and
 * then its target are copied to the node's own temp paths through
 * PostUtils.copyReplaceFileAttributes. The first copy that reports false ends the run with false.
 * This class adds nothing to the exception map itself and passes it to the helper, and the path
 * setters and getters are unused because all paths come from the nodes.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.PostUtils;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.IFileNode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * 
 * Copies the source and target files of every non-absolute ifile node to
 * the node's temp paths on the local host.
 *
 * 
 */
public class IFileLocalTerraformer implements Terraformable {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final Map<String, Exception> exceptionMap = new HashMap<>();
    private final UpgradeConfig uc;
    private final List<IFileNode> iFileNodes;
    
    public IFileLocalTerraformer(final UpgradeConfig uc,
                                 final UpgLogger logger,
                                 final List<IFileNode> iFileNodes) {
        this.uc = uc;
        this.logger = logger;
        this.iFileNodes = iFileNodes;
    }
    
    @Override
    public boolean continueExecution() {
        logger.info(lang.entxt("START"));
        
        // Nodes are processed in list order with no remote host involved; an empty list, or one
        // with only absolute nodes, logs START and END and returns true.
        for(IFileNode node : iFileNodes) {
            if(!node.isAbsolute()) {
                if(!PostUtils.copyReplaceFileAttributes(node.getSourcePath(), 
                                                        node.getTmpPathSource(),
                                                        uc.getInstanceName(),
                                                        exceptionMap, logger)) {
                    return false;
                }
                // Runs only after the node's source copy succeeded, so a false result here leaves
                // that source copy in place and skips all later nodes.
                if(!PostUtils.copyReplaceFileAttributes(node.getTarget(),
                                                        node.getTmpPathTarget(),
                                                        uc.getInstanceName(),
                                                        exceptionMap, logger)) {
                    return false;
                }
            }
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
        return null;
    }

    @Override
    public Path getSafeTargetPath() {
        return null;
    }

    /**
     * Null, like the other path getters, since each node carries its own original target.
     */
    @Override
    public Path getOriginalTargetPath() {
        return null;
    }

    @Override
    public Map<String, Exception> exceptions() {
        return exceptionMap;
    }  
}
