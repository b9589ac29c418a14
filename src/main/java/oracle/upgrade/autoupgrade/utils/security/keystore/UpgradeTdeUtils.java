package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import oracle.commonx.pojos.Container;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * TDE helpers on the configuration of an upgrade job.
 */
public final class UpgradeTdeUtils {

  /**
   * The container standing for each non-CDB upgraded in place, by SID: one instance per database,
   * so that the lists of containers built from the configuration hold the same object.
   */
  private static final Map<String, Container> NONCDB_IN_PLACE = new ConcurrentHashMap<>();

  private UpgradeTdeUtils() {
  }

  /**
   * A non-CDB upgraded in place has no PDB, yet its TDE state is read and its secrets are kept
   * like those of a container: this gives the container standing for the whole database. A non-CDB
   * going to a release 20 or later home without a target CDB has no PDB either: its checks run on it.
   *
   * @param uc configuration of the job
   * @return the container of the non-CDB, empty for a CDB, for a non-CDB that becomes a PDB of a
   *     target CDB or for any other job that does not upgrade the database in place (noncdb20 aside)
   */
  public static Optional<Container> getNoncdbInPlaceContainer(UpgradeConfig uc) {
    if (uc.isCdb() || !uc.getPdbList().isEmpty() || !(uc.getWorkOption().isInPlaceUpgrade()
        || uc.getWorkOption() == WorkOption.noncdb20)) {
      return Optional.empty();
    }
    return Optional.of(NONCDB_IN_PLACE.computeIfAbsent(uc.getSID().toUpperCase(),
        sid -> Container.newNonCDBInstance(uc.getSID(), "0", "N/A")));
  }
}
