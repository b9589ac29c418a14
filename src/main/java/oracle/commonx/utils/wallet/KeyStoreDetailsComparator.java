/*
 * Orders keystore rows by preference: rows with status OPEN come before all others, and among rows
 * equally open or not, OKV or HSM locations come before the rest. All other pairs compare as
 * equal.
 */
package oracle.commonx.utils.wallet;

import java.util.Comparator;

class KeyStoreDetailsComparator implements Comparator<KeyStoreDetails> {
  private static final int BEFORE = -1;
  private static final int SAME = 0;
  private static final int AFTER = 1;

  public KeyStoreDetailsComparator() {
  }

  @Override
  public int compare(KeyStoreDetails ksDetails1, KeyStoreDetails ksDetails2) {
    final boolean ks1IsOpen = ksDetails1.getWalletStatus() == WalletStatus.OPEN;
    final boolean ks2IsOpen = ksDetails2.getWalletStatus() == WalletStatus.OPEN;
    if (ks1IsOpen && !ks2IsOpen) {
      return BEFORE;
    }
    if (ks2IsOpen && !ks1IsOpen) {
      return AFTER;
    }
    // This rule is only reached when both rows are open or both are not, so the open status always
    // outranks the location type.
    final boolean ks1IsOkvHsm = ksDetails1.getWrlType() == WrlType.OKV || ksDetails1.getWrlType() == WrlType.HSM;
    final boolean ks2IsOkvHsm = ksDetails2.getWrlType() == WrlType.OKV || ksDetails2.getWrlType() == WrlType.HSM;
    if (ks1IsOkvHsm && !ks2IsOkvHsm) {
      return BEFORE;
    }
    if (ks2IsOkvHsm && !ks1IsOkvHsm) {
      return AFTER;
    }
    return SAME;
  }
}
