package oracle.commonx.rac;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.util.Arrays;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * <p>This class is responsible for loading classes from the srvm.jar library of the target home
 * and looking up their methods by reflection.</p>
 */
public final class RunSrvm
{
  private final String targetHome;
  private final Language lang = Language.getInstance();
  private URLClassLoader srvmClassLoader;

  public RunSrvm(String targetHome)
  {
    this.targetHome = targetHome;
  }

  /**
   * <p>Method to load the required class from srvm.jar library.</p>
   * @param className Name of the class to be loaded
   * @param logger Logger object
   * @return Class object that is loaded
   * @throws ClassNotFoundException
   * @throws SecurityException
   * @throws IllegalArgumentException
   * @throws MalformedURLException
   */
  Class<?> loadSrvmJarFile(String className, UpgLogger logger) throws ClassNotFoundException, SecurityException, IllegalArgumentException, MalformedURLException
  {
    logger.info(lang.entxt("START"));

    /* Srvm File */
    File srvmjar = Paths.get(targetHome, "jlib", "srvm.jar").toFile();

    /* Create a url array with srvm.jar file */
    URL srvmJarUrl = srvmjar.toURI().toURL();
    URL[] srvmJarUrls = {srvmJarUrl};
    logger.info(lang.entxt("CLU_M22", srvmJarUrl.toString()));

    /* Create classloader to load jar file */
    if (srvmClassLoader == null)
    {
      srvmClassLoader = new URLClassLoader(srvmJarUrls);
    }

    /* Load specific class */
    logger.info(lang.entxt("CLU_M24", className));
    Class<?> loadClass = Class.forName(className, true, srvmClassLoader);

    logger.info(lang.entxt("STOP"));

    return loadClass;
  }

  /**
   * <p>Method to return loaded class instance.</p>
   * @param loadClass Class to be instantiated
   * @param logger Logger object
   * @return Instantiated class
   * @throws InstantiationException
   * @throws IllegalAccessException
   */
  Object getClassInstance(Class<?> loadClass, UpgLogger logger) throws InstantiationException, IllegalAccessException
  {
    logger.info(lang.entxt("START"));

    Object retInstance = loadClass.newInstance();

    logger.info(lang.entxt("STOP"));

    return retInstance;
  }

  /**
   * <p>Method to get the requested method and return as object.</p>
   * @param loadObject Object whose class declares the method
   * @param methodName Name of the method to be called
   * @param classTypes Array of method parameter types
   * @param logger Logger object
   * @return Method instance
   * @throws NoSuchMethodException
   * @throws SecurityException
   * @throws IllegalArgumentException
   */
  Method getMethod(Object loadObject, String methodName, Class[] classTypes, UpgLogger logger) throws NoSuchMethodException, SecurityException, IllegalArgumentException
  {
    logger.info(lang.entxt("START"));

    logger.info(lang.entxt("CLU_M25", methodName, Arrays.toString(classTypes)));

    Method retMethod = loadObject.getClass().getMethod(methodName, classTypes);

    logger.info(lang.entxt("STOP"));

    return retMethod;
  }

}
