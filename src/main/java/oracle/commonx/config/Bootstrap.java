package oracle.commonx.config;

import java.util.List;

import oracle.commons.config.CommonGear;

/**
 * Runs the chain of startup links of a utility over a gear.
 *
 * @param <GEAR> the gear the chain fills
 */
public class Bootstrap<GEAR extends CommonGear<?, ?, ?, ?>> {

    private final GEAR gear;

    public Bootstrap(GEAR gear) {
        this.gear = gear;
    }

    /**
     * Chain the links in their order and run the chain from the first one.
     *
     * @param links startup links
     * @return the gear, filled by the links
     */
    public GEAR processCLIParams(List<CLILink<GEAR>> links) {
        if (links.isEmpty()) {
            return gear;
        }
        for (int i = 0; i < links.size() - 1; i++) {
            links.get(i).setNext(links.get(i + 1));
        }
        links.get(0).process(gear);
        return gear;
    }

    public GEAR getGear() {
        return gear;
    }
}
