package oracle.upgrade.commons.helpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.COM129;
import oracle.commonx.pojos.Container;
import oracle.upgrade.commons.collect.AppCon;

/**
 * Application containers of a CDB: application roots with their application PDBs and application
 * root clones, and the PDBs that belong to none.
 */
public final class AppUtils {

  private static final String CDB_ROOT = "CDB$ROOT";

  private AppUtils() {
  }

  /**
   * @param containers containers of a CDB
   * @return true if one of them is part of an application container
   */
  public static boolean hasAppContainers(List<Container> containers) {
    return containers != null && containers.stream().anyMatch(c -> !c.isNotAnApplicationPDB());
  }

  /**
   * @param config configuration of the database
   * @return true if the database holds application containers
   */
  public static boolean hasAppContainers(CommonConfig config) {
    return config.isCdb() && hasAppContainers(config.getContainerList());
  }

  /**
   * @param conName name of a container
   * @param config  configuration of the database
   * @param stage   stage the container names are taken from
   * @return true if the container is an application root clone
   */
  public static boolean pdbIsAppPDBClone(String conName, CommonConfig config, Enum<?> stage) {
    if (!config.isCdb() || conName == null) {
      return false;
    }
    final Function<Container, String> nameOf = config.getPdbNameFunction(stage);
    return config.getContainerList().stream()
        .filter(c -> conName.equalsIgnoreCase(nameOf.apply(c)))
        .anyMatch(Container::isApplicationRootClone);
  }

  /**
   * @param config configuration of the database
   * @param stage  stage the container names are taken from
   * @return names of the PDBs that are not part of an application container
   */
  public static List<String> getNonApplicationPBDsList(CommonConfig config, Enum<?> stage) {
    final List<String> names = new ArrayList<>();
    if (!config.isCdb()) {
      return names;
    }
    final Function<Container, String> nameOf = config.getPdbNameFunction(stage);
    for (Container container : config.getContainerList()) {
      final String name = nameOf.apply(container);
      if (container.isNotAnApplicationPDB() && !CDB_ROOT.equalsIgnoreCase(name)) {
        names.add(name);
      }
    }
    return names;
  }

  /**
   * Build the application container of an application root.
   *
   * @param appRoot a container
   * @param config  configuration of the database
   * @return the application container, empty when the container is no application root
   * @throws COM129 when an application root is found inside the application container
   */
  public static Optional<AppCon> buildAppConModel(Container appRoot, CommonConfig config) throws COM129 {
    if (!appRoot.isApplicationRootNotClone()) {
      return Optional.empty();
    }
    final AppCon appCon = new AppCon(appRoot);
    for (Container container : config.getContainerList()) {
      final Optional<Integer> rootConId = container.getApplicationRootConID();
      if (rootConId.isPresent() && rootConId.get() == appRoot.getConId()) {
        appCon.add(container);
      }
    }
    return Optional.of(appCon);
  }

  /**
   * @param config configuration of the database
   * @return the application containers of the database
   * @throws COM129 when an application root is found inside an application container
   */
  public static List<AppCon> buildAppConModels(CommonConfig config) throws COM129 {
    final List<AppCon> appCons = new ArrayList<>();
    if (!config.isCdb()) {
      return appCons;
    }
    for (Container container : config.getContainerList()) {
      final Optional<AppCon> appCon = buildAppConModel(container, config);
      if (appCon.isPresent()) {
        appCons.add(appCon.get());
      }
    }
    return appCons;
  }
}
