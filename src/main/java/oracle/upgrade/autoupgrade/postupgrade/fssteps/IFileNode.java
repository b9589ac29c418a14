/*
 * Holds the paths for one entry: its source path, two temporary paths, and later a target path
 * with an absolute flag. code and parentCode link the entries together. The first constructor
 * makes an unresolved node with no target; the second copies one and adds the target. Nodes never
 * change after construction, so resolving a node produces a new object.
 */
package oracle.upgrade.autoupgrade.postupgrade.fssteps;

import java.nio.file.Path;

/**
 * Node of an I-file tree, linked to its parent node by code.
 */

public class IFileNode {
    
    private final Path sourcePath;
    private final Path tmpPathSource;
    private final Integer code;
    private final Integer parentCode;
    private final Path tmpPathTarget;
    private final Path targetPath;
    private final boolean absolute;
    
    /**
     * The target stays null and absolute stays false until a node is built through the copy
     * constructor.
     */
    public IFileNode(Path sourcePath, Path tmpPathSource, Path tmpPathTarget, Integer code, Integer parentCode){
        super();
        this.sourcePath = sourcePath;
        this.tmpPathSource = tmpPathSource;
        this.tmpPathTarget = tmpPathTarget;
        this.code = code;
        this.parentCode = parentCode;
        this.targetPath = null;
        this.absolute = false;
    }
    
    /**
     * Copies every field of node except the target and the flag, which come from the arguments.
     */
    public IFileNode(IFileNode node, Path targetPath, boolean absolute){
        super();
        this.sourcePath = node.getSourcePath();
        this.tmpPathSource = node.getTmpPathSource();
        this.tmpPathTarget = node.getTmpPathTarget();
        this.targetPath = targetPath; 
        this.code = node.getCode();
        this.parentCode = node.getParentCode();
        this.absolute = absolute;
    }


    public Path getSourcePath() {
        return sourcePath;
    }

    public Path getTmpPathSource() {
        return tmpPathSource;
    }

    public Path getTmpPathTarget() {
        return tmpPathTarget;
    }

    /**
     * Returns null for nodes made by the first constructor.
     */
    public Path getTarget() {
        return targetPath;
    }

    public Integer getCode() {
        return code;
    }

    public Integer getParentCode() {
        return parentCode;
    }

    public boolean isAbsolute() {
        return absolute;
    }
    
    @Override
    public String toString() {
        // Fields that are null print as "null", so an unresolved node shows targetPath=null.
        return "IFileNode{" + "sourcePath=" + sourcePath + ", tmpPathSource=" + tmpPathSource + ", code=" + code + ", parentCode=" + parentCode + ", tmpPathTarget=" + tmpPathTarget + ", targetPath=" + targetPath + ", absolute=" + absolute + '}';
    }
    
}
