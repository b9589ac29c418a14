package oracle.upgrade.autoupgrade.utils.dbstate;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import oracle.commons.pojo.ICheckList;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The checks of an upgrade job: every check class of the checks package, built on the job's
 * checks engine. Which of them run is decided later, by their scope, stage and versions.
 */
class UpgradeCheckList implements ICheckList<UpgradeConfig, Stage, ContextValues> {

  /**
   * Package holding the check classes
   */
  static final String CHECKS_PACKAGE = "oracle.upgrade.commons.dbinspector.checks";

  private final Language lang = Language.getInstance();
  private final ChecksEngine engine;
  private final UpgLogger logger;

  UpgradeCheckList(final ChecksEngine engine, final UpgLogger logger) {
    this.engine = engine;
    this.logger = logger;
  }

  @Override
  public Set<Check<UpgradeConfig, Stage, ContextValues, ?>> getChecks() {
    final Set<Check<UpgradeConfig, Stage, ContextValues, ?>> checks = new LinkedHashSet<>();
    for (String className : findClassNames()) {
      newCheck(className).ifPresent(checks::add);
    }
    return checks;
  }

  /**
   * @param className a class of the checks package
   * @return the check built on the engine, empty when the class is not a check
   */
  @SuppressWarnings("unchecked")
  private java.util.Optional<Check<UpgradeConfig, Stage, ContextValues, ?>> newCheck(final String className) {
    try {
      final Class<?> clazz = Class.forName(className);
      if (!Check.class.isAssignableFrom(clazz) || Modifier.isAbstract(clazz.getModifiers())) {
        return java.util.Optional.empty();
      }
      for (Constructor<?> constructor : clazz.getConstructors()) {
        final Class<?>[] types = constructor.getParameterTypes();
        if (types.length == 1 && types[0].isAssignableFrom(ChecksEngine.class)) {
          return java.util.Optional.of((Check<UpgradeConfig, Stage, ContextValues, ?>) constructor.newInstance(engine));
        }
      }
    } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
      logger.warn(lang.entxt("UNEXPECTED_ERR") + " " + className, e);
    }
    return java.util.Optional.empty();
  }

  /**
   * @return the names of the top level classes of the checks package, sorted, found in the
   *     folders and jars the class loader reads
   */
  static Set<String> findClassNames() {
    final String path = CHECKS_PACKAGE.replace('.', '/');
    final Set<String> names = new TreeSet<>();
    try {
      final Enumeration<URL> urls = UpgradeCheckList.class.getClassLoader().getResources(path);
      while (urls.hasMoreElements()) {
        final URL url = urls.nextElement();
        if ("jar".equals(url.getProtocol())) {
          final JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
          final Enumeration<JarEntry> entries = jar.entries();
          while (entries.hasMoreElements()) {
            final String name = entries.nextElement().getName();
            if (name.startsWith(path + "/") && name.indexOf('/', path.length() + 1) < 0) {
              addClassName(names, name.substring(path.length() + 1));
            }
          }
        } else if ("file".equals(url.getProtocol())) {
          try (Stream<java.nio.file.Path> files = Files.list(Paths.get(url.toURI()))) {
            files.forEach(file -> addClassName(names, file.getFileName().toString()));
          }
        }
      }
    } catch (IOException | URISyntaxException e) {
      throw new IllegalStateException(CHECKS_PACKAGE, e);
    }
    return names;
  }

  private static void addClassName(final Set<String> names, final String fileName) {
    if (fileName.endsWith(".class") && fileName.indexOf('$') < 0) {
      names.add(CHECKS_PACKAGE + "." + fileName.substring(0, fileName.length() - ".class".length()));
    }
  }
}
