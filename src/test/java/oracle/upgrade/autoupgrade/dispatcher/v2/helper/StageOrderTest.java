package oracle.upgrade.autoupgrade.dispatcher.v2.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.commons.helpers.Utilities;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.StageOrder;

/**
 * The order of two stages of a job definition, as {@link JobDefinitions} works it out from the positions of
 * the stages in the definition (COMPLETED last) and as the dispatcher and flow controller read it.
 */
class StageOrderTest {

    private static final UpgLogger LOGGER = Utilities.getNoLoggingLogger();

    /** Stages of an upgrade-only definition, with COMPLETED appended as JobDefinitions does. */
    private static final List<Stage> UPGRADE = List.of(Stage.SETUP, Stage.DBUPGRADE, Stage.POSTCHECKS,
            Stage.POSTFIXUPS, Stage.POSTUPGRADE, Stage.COMPLETED);

    private static StageOrder order(Stage first, Stage second) {
        return JobDefinitions.calculateStageOrder(UPGRADE.indexOf(first), UPGRADE.indexOf(second), LOGGER);
    }

    @Test
    void stagesAreOrderedByTheirPlaceInTheDefinitionAndAMissingStageLeavesTheOrderUndefined() {
        assertEquals(StageOrder.BEFORE, order(Stage.SETUP, Stage.DBUPGRADE));
        assertEquals(StageOrder.AFTER, order(Stage.COMPLETED, Stage.POSTUPGRADE));
        assertEquals(StageOrder.SAME, order(Stage.DBUPGRADE, Stage.DBUPGRADE));
        assertEquals(StageOrder.UNDEFINED, order(Stage.GRP, Stage.DBUPGRADE));
        // two stages the definition lacks are not the same stage
        assertEquals(StageOrder.UNDEFINED, order(Stage.GRP, Stage.DRAIN));

        // the dispatcher treats an undefined order as "before" and never as "same or after"
        assertTrue(order(Stage.GRP, Stage.DBUPGRADE).isBeforeOrUndefined());
        assertFalse(order(Stage.GRP, Stage.DBUPGRADE).isSameOrAfter());
        assertTrue(order(Stage.POSTCHECKS, Stage.DBUPGRADE).isSameOrAfter());
        assertTrue(order(Stage.DBUPGRADE, Stage.DBUPGRADE).isSameOrAfter());
        assertFalse(order(Stage.SETUP, Stage.DBUPGRADE).isSameOrAfter());
    }
}
