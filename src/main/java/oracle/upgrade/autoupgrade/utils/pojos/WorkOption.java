/*
 * Lists the kinds of upgrade work and answers questions about each: which is in place, which plugs
 * or unplugs, which needs the upgrade service, and at which Stage the work moves to the target
 * container. pluginBeforeUpgrade is derived from getTransitionStage, so editing the stage mapping
 * also changes that answer.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.Optional;

import oracle.commons.pojo.CommonWorkOption;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Enum for the selected work option.
 */
public enum WorkOption implements CommonWorkOption {
    noncdb20, noncdb2pdb, sameverpdb, unplugPlug, normal, unplugRelocate, proactiveFixups, pdbUpgrade, standbyDeploy;

    /**
     * True for noncdb20 and unplugPlug, whose stage is DRAIN, and for unplugRelocate, whose stage
     * is CLONEPDB. False for noncdb2pdb and sameverpdb, whose stage is NONCDBTOPDB, and for
     * options without a stage.
     */
    public boolean pluginBeforeUpgrade(){
        Optional<Stage> transitionStage = getTransitionStage();
        return transitionStage.isPresent() &&
                (transitionStage.get() == Stage.DRAIN ||
                        transitionStage.get() == Stage.CLONEPDB);
    }

    /**
     * Only noncdb2pdb, normal and proactiveFixups need the upgrade service.
     */
    public boolean requiresUpgradeService() {
        switch (this) {
            case noncdb2pdb:
            case normal:
            case proactiveFixups:
                return true;
            default:
                return false;
        }
    }

    // Non Cdb conversions
    public boolean isNonCDBConverison(){
        return this == noncdb2pdb || this == noncdb20 || this == sameverpdb;
    }

    // Unplug operations
    public boolean isUnplug(){ return this == unplugPlug || this == unplugRelocate; }

    public boolean isInPlaceUpgrade() { return this == normal || this == proactiveFixups; }

    public boolean isSameVerPdb() {
        return this == sameverpdb;
    }

    // non-CDB conversions and unplug operations
    public boolean isPlugOperation(){ return isNonCDBConverison() || isUnplug(); }

    public boolean isProactiveFixups() {
        return this == proactiveFixups;
    }

    public boolean isPdbUpgrade() {
        return this == pdbUpgrade;
    }

    /**
     * normal, proactiveFixups, pdbUpgrade and standbyDeploy have no transition stage and give an
     * empty Optional.
     */
    public Optional<Stage> getTransitionStage(){
        Stage stage;
        switch (this){
            case noncdb2pdb:
            case sameverpdb:
                stage = Stage.NONCDBTOPDB;
                break;
            case noncdb20:
            case unplugPlug:
                stage = Stage.DRAIN;
                break;
            case unplugRelocate:
                stage = Stage.CLONEPDB;
                break;
            default:
                stage = null;
        }
        return Optional.ofNullable(stage);
    }

    @Override
    public boolean isUnplugRelocate() {
        return this == unplugRelocate;
    }

    @Override
    public boolean isNoncdb2pdb() {
        return this == noncdb2pdb;
    }

    @Override
    public boolean isStandbyDeploy(){ return this == standbyDeploy; }
    /**
     * Covers the same two options as isInPlaceUpgrade, normal and proactiveFixups.
     */
    @Override
    public boolean supportsRacRollingPatching(){ return this == normal || this == proactiveFixups; }
}
