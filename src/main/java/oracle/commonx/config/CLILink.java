package oracle.commonx.config;

import oracle.commons.config.CommonGear;

/**
 * One link of the chain that starts a utility: each link does its part of reading the command line, the settings
 * and the configuration file into the gear, then hands the gear on with {@link #nextLink(CommonGear)}. A link
 * stops the chain by not handing the gear on, or by throwing a configuration error or a boot stop request.
 *
 * @param <GEAR> the gear the chain fills
 */
public abstract class CLILink<GEAR extends CommonGear<?, ?, ?, ?>> {

    private CLILink<GEAR> next = null;

    /**
     * @param next the link that runs after this one
     * @return the next link, to chain further
     */
    public CLILink<GEAR> setNext(CLILink<GEAR> next) {
        this.next = next;
        return next;
    }

    /**
     * Do the work of the link.
     *
     * @param gear the gear of the run
     */
    public abstract void process(GEAR gear);

    /**
     * Hand the gear to the next link, if any.
     *
     * @param gear the gear of the run
     */
    protected void nextLink(GEAR gear) {
        if (next != null) {
            next.process(gear);
        }
    }
}
