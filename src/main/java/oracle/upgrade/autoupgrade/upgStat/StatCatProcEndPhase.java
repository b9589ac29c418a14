/*
 * Gives each listed version its catProcEnd phase number: 50 for V12, V18 and V19, and 56 for V21
 * and V23.
 */
package oracle.upgrade.autoupgrade.upgStat;

public enum StatCatProcEndPhase {
    V12(50), V18(50), V19(50), V21(56), V23(56);

    final int catProcEndPhase;

    StatCatProcEndPhase(int catProcEndPhase){
        this.catProcEndPhase = catProcEndPhase;
    }

    public int getCatProcEndPhase() {
        return catProcEndPhase;
    }
}
