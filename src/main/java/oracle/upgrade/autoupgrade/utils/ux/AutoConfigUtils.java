/*
 * Static helpers shared by the auto-configuration code: they run an external command and collect
 * its standard output lines, list Oracle homes from the inventory's inventory.xml, and read a
 * home's major version by running its oraversion binary. Every failure is reported through
 * logTerminal and turned into an empty list or zero rather than thrown, so callers must treat
 * empty or zero as unknown.
 */
package oracle.upgrade.autoupgrade.utils.ux;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.COM103;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.windows.WinRegistry;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class containing static methods for different use cases related to:
 * AutoUpgrade Configfiles, Logfiles, etc.
 */
public class AutoConfigUtils {

    private final static Language lang = Language.getInstance();

    /**
     * Get the Result for a command line execution directly
     * 
     * @param commands String array, first string is the command itself, following
     *        strings are parameters
     * 
     * @return Result for a command
     * 
     */
    protected static List<String> getCMDResultLines(String[] commands) {
        List<String> result = new ArrayList<>();
        Runtime rt = Runtime.getRuntime();
        Process proc = null;
        try {
            // Only standard output is read; the process is destroyed in the finally block once
            // output ends or on any error, and the lines gathered so far are returned (none if
            // exec fails).
            proc = rt.exec(commands);
            try (BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
                String s;
                while ((s = stdInput.readLine()) != null) {
                    result.add(s);
                }
            }
        } catch (Exception e) {
            logTerminal(e, true);
        } finally {
            if (proc != null) {
                proc.destroy();
            }
        }
        return result;
    }

    /**
     * Get the Result for a command line execution directly
     * 
     * @param commands String array, first string is the command itself, following
     *        strings are parameters
     * @param OracleHome Oracle Home path to use for the environment execution of
     *        the command
     * 
     * @return Result for a command
     * 
     */
    protected static List<String> getCMDResultLinesOracleHome(String[] commands, String OracleHome) {
        List<String> result = new ArrayList<>();
        Process proc = null;
        ProcessBuilder processBuilder;
        try {
            // Runs with the home as working directory and ORACLE_HOME set only in the child's
            // environment; the JVM's own environment is unchanged.
            processBuilder = new ProcessBuilder(commands).directory(new File(OracleHome));
            processBuilder.environment().put("ORACLE_HOME", OracleHome);
            proc = processBuilder.start();
            try (BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
                String s = null;
                while ((s = stdInput.readLine()) != null) {
                    result.add(s);
                }
            }
        } catch (Exception e) {
            logTerminal(e, true);
        } finally {
            if (proc != null) {
                proc.destroy();
            }
        }
        return result;
    }

    /**
     * Method for get the Oracle home locations registered in the Oracle
     * inventory
     * 
     * @return Oracle home locations
     * 
     */
    protected static List<String> getOrainstText() {
        String pathToOraInventory = null;

        List<String> tempOrainstText = new ArrayList<>();

        if (Constants.IS_WINDOWS) {
            // On Windows the inventory directory comes from the inst_loc value under the Oracle
            // registry key.
            pathToOraInventory = (String) WinRegistry.readStringValue(WinRegistry.WIN_KEYS.LOCAL_MACHINE, WinRegistry.WIN_KEYS.SOFTWARE_ORACLE.value, "inst_loc", Utilities.getNoLoggingLogger()).get();
        } else {
            List<String> result = null;
            try {
                result = Utilities.readFileToAry("/etc/oraInst.loc");
            } catch (COM103 com) {
            }
            if (result != null) {
                for (String line : result) {
                    // For a line such as inventory_loc=/u01/app/oraInventory, the second
                    // '='-separated field becomes the inventory path; if several such lines exist,
                    // the last one wins.
                    if (!line.startsWith("#") && line.startsWith("inventory_loc")) {
                        pathToOraInventory = line.split("=")[1];
                    }
                }
            }
        }

        // Without an inventory location, or when /etc/oraInst.loc can't be read, an empty list is
        // returned.
        if (pathToOraInventory == null || pathToOraInventory.isEmpty()) {
            return tempOrainstText;
        } else {
            try {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                // Do not resolve external entities
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbFactory.setExpandEntityReferences(false);
                // Reads <inventory>/ContentsXML/inventory.xml; a missing or unparseable file is
                // logged and yields an empty list.
                Document doc = dbFactory.newDocumentBuilder().parse(new File(pathToOraInventory + Constants.FILE_SEP + "ContentsXML" + Constants.FILE_SEP + "inventory.xml"));
                doc.getDocumentElement().normalize();
                NodeList nList = doc.getElementsByTagName("HOME");
                for (int temp = 0; temp < nList.getLength(); temp++) {
                    Node nNode = nList.item(temp);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element eElement = (Element) nNode;
                        // Only HOME elements whose TYPE attribute is exactly "O" contribute their
                        // LOC path; all others are skipped.
                        if (eElement.getAttribute("TYPE").toString().equals("O")) {
                            tempOrainstText.add(eElement.getAttribute("LOC").toString());
                        }
                    }
                }
            } catch (Exception e) {
                logTerminal(e, true);
            }
            return tempOrainstText;
        }
    }

    /**
     * Get the Main Version of a home
     * 
     * @param home Oracle Home for check
     * 
     * @return Major Version of a home
     * 
     */
    protected static int getMainVersionHome(String home) {
        try {
            String appOraversion = home + Constants.FILE_SEP + "bin" + Constants.FILE_SEP + (Constants.IS_WINDOWS ? "oraversion.exe" : "oraversion");
            // A home without bin/oraversion reports version 0, so it never counts as newer than a
            // source home.
            if(!Files.exists(Paths.get(appOraversion))) {
                return 0;
            }
            // Uses the text before the first dot of the first output line, e.g. "19.3.0.0.0" gives
            // 19; no output or a non-numeric line is logged and yields 0.
            return Integer.parseInt(getCMDResultLines(new String[] {appOraversion, "-compositeVersion"}).get(0).split("\\.")[0]);
        } catch (Exception e) {
            logTerminal(e, true);
        }
        return 0;
    }

    /**
     * Prints the localized error or warning prefix and the exception message to standard output,
     * then the stack trace to standard error.
     */
    protected static void logTerminal(Exception e, boolean isError) {
        StdUtil.println((isError ? lang.txt("LOCAL_ERROR") : lang.txt("LOCAL_WARNING1")) + " " + e.getMessage());
        e.printStackTrace();
    }
}
