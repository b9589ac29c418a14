/*
 * Abstract locator whose results are ToolFile objects; it only passes the logger to the base.
 */
package oracle.patch.apply;

import oracle.commons.aru.search.ToolFile;
import oracle.commonx.logger.UpgLogger;

public abstract class ToolLocator extends AbstractLocator<ToolFile> {

    protected ToolLocator(UpgLogger logger) {
        super(logger);
    }
}
