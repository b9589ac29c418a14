package oracle.upgrade.autoupgrade.drain;

import oracle.commonx.pojos.Container;

/**
 * A drain step that records its completion under its own key instead of the one
 * made from its class name
 */
public interface AltDrainKey {

    /**
     * @param container container the step runs for, null for a global step
     * @return the key under which the completion of the step is stored in the job
     */
    String getDrainStepKey(Container container);
}
