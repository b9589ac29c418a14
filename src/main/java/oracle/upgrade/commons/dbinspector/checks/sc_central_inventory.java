/*
 * Checks that the source Oracle home is registered in the central inventory. It finds the
 * inventory directory from an oraInst.loc file on Unix-like systems, or from the registry through
 * a PowerShell command on Windows, then parses ContentsXML/inventory.xml and compares each HOME
 * entry's LOC attribute with the source home, after readOracleHome resolves a symlinked home. A
 * match returns "SUCCESS"; every failure path returns a localized message followed by "#" and the
 * home path.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@CheckInfo(contact="jdoe", fixable=false, lastModified="01/13/23")
public class sc_central_inventory<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>,JOB extends CommonJob<STAGE,CONTEXT,JOB>> extends CommonCheck<CONFIG,STAGE,CONTEXT,JOB> {

	/**
	 * Registers as an ERROR-severity precheck for the datapatch run scope, not run inside a PDB,
	 * with no version limits.
	 */
	public sc_central_inventory(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
		super(engine);
		this.PDBCompatible = false;	// Set if it can be run in PDB
		this.fixable = false;	    // Set if we are able to fix it 
		this.minIncVersion = Constants.NONE;	    // Set if this check applies only from specific version
		this.maxExcVersion = Constants.NONE;	// Set if this check applies only for specific version ranges
		this.stage = StageMapper.CommonStage.PRECHECKS;
		this.severity = Severity.ERROR;
		this.runScope = CommonRunScope.DATAPATCH;
	}

	@Override
	public Action checkCode(String OH, String conName) {
		Path inventoryPath = null;
		boolean isOracleHomePresent = false;
		String oracleHome = config.getSourceHome();
		
		if (!Constants.IS_WINDOWS) {
			// An oraInst.loc inside the home wins; otherwise Linux reads /etc and other Unix
			// platforms read /var/opt/oracle.
			Path homeInst = Paths.get(oracleHome, "oraInst.loc");
			Path oraInstPath;
			if (Files.exists(homeInst)) {
				oraInstPath = homeInst;
			} else if (Constants.IS_LINUX){
				oraInstPath = Paths.get("/etc/oraInst.loc");
			} else {
				oraInstPath = Paths.get("/var/opt/oracle/oraInst.loc");
			}
			try {
				List<String> oraInstLines = Files.readAllLines(oraInstPath);
				
				// Only the first line containing inventory_loc is used, and its value is the text
				// after the first '='; for example "inventory_loc=/u01/app/oraInventory" gives
				// /u01/app/oraInventory/ContentsXML/inventory.xml. If no line matches,
				// inventoryPath stays null and the LOC message is returned at the end.
				for (String line: oraInstLines) {
					if (line.contains("inventory_loc")) {
						String[] splittedLine = line.split("=");
						String inventoryLoc = splittedLine[1];
						inventoryPath = Paths.get(inventoryLoc, "ContentsXML/inventory.xml");
						break;
					}
				}
			} catch (IOException e) {
				// Failing to read the chosen oraInst.loc ends the check at once, carrying the I/O
				// error text.
				return Action.newJavaResult( lang.entxt("SC_CENTRAL_INVENTORY_ORAINST", e.getMessage()) + "#" + oracleHome);
				}
		} else {
			String error = "";
			Path inventoryLoc = null;
			ExecutionEnv env = ExecutionEnv.getOracleHomeOnlyEnv(oracleHome);
			ExecuteProcess executeProcess = new ExecuteProcess(env, logger);
			// Reads the inst_loc value under HKEY_LOCAL_MACHINE\Software\Oracle through the
			// WScript.Shell COM object; its printed output is the inventory directory.
			List<String> commands = Arrays.asList("powershell.exe",
					"\"&{(New-Object", "-ComObject", "WScript.Shell).RegRead(\\\"HKEY_LOCAL_MACHINE"
					+ "\\Software\\Oracle\\inst_loc\\\")}\"");
			try {
				ExecuteProcess.ProcessResult pResult = 
								executeProcess.doCmds(commands, null, null, false);
				// Both a successful exit and non-empty output are required; the trimmed output
				// becomes the directory, otherwise the error code is kept for the message.
				if (pResult.wasSuccessful() && !pResult.hadNoOutput())
					inventoryLoc = Paths.get(pResult.getRawOutput().trim());
				else
					error = ("Error Code " + pResult.getErrorCode());
			} catch (Exception e) {
				error = (e.getMessage());
			}
			// A failed command, empty output or thrown exception all leave inventoryLoc null and
			// return the registry message with whatever error text was recorded.
			if (inventoryLoc == null)
				return Action.newJavaResult(lang.entxt("SC_CENTRAL_INVENTORY_REGISTRY", error) + "#" + oracleHome);
			inventoryPath = inventoryLoc.resolve("ContentsXML/inventory.xml");
		}
		
		if (inventoryPath != null) {
			if (Files.exists(inventoryPath)) {
				
				try {
					File inventory = new File(inventoryPath.toString());
					DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		
					// disable external entities
					documentBuilderFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
					documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		                
		            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
					Document document = documentBuilder.parse(inventory);
					document.getDocumentElement().normalize();
					// Only the first HOME_LIST element is searched, and only its HOME descendants
					// are compared.
					NodeList nodeList = document.getElementsByTagName("HOME_LIST");
					Node homeListNode = nodeList.item(0);
					Element homeListElement = (Element) homeListNode;
					
					NodeList homeList = homeListElement.getElementsByTagName("HOME");
					// The symlink resolution is done once, before the loop, so every LOC is
					// compared against the same resolved string.
					String oracleHomeNoSymlink = readOracleHome(oracleHome);
					for (int idx = 0; idx < homeList.getLength(); idx++) {
						Node homeNode = homeList.item(idx);
						Element homeElement = (Element) homeNode;
						String homeLoc = homeElement.getAttribute("LOC");
						// Windows compares case-insensitively; elsewhere the strings must match
						// exactly, so "/u01/home/" and "/u01/home" count as different.
						boolean ignoreCaseInWindows = (Constants.IS_WINDOWS && homeLoc.equalsIgnoreCase(oracleHomeNoSymlink));
						if (homeLoc.equals(oracleHomeNoSymlink) || ignoreCaseInWindows) {
							isOracleHomePresent = true;
							break;
						}
					}
				} catch (ParserConfigurationException | SAXException | IOException e) {
					// Parser setup, parse and read errors all map to the XML message.
					return Action.newJavaResult(lang.entxt("SC_CENTRAL_INVENTORY_XML", e.getMessage())
							+ "#" + oracleHome);
				}
				// A readable inventory without a matching HOME reports both the home and the
				// inventory path that was searched.
				if (!isOracleHomePresent) {
					return Action.newJavaResult(lang.entxt("SC_CENTRAL_INVENTORY_HOME", oracleHome, inventoryPath)
							+ "#" + oracleHome);
				}
				return Action.newJavaResult("SUCCESS");
			} else {
				// The location was found but the inventory.xml file does not exist there.
				return Action.newJavaResult(lang.entxt("SC_CENTRAL_INVENTORY_MISSING", inventoryPath)
						+ "#" + oracleHome);
			}
		} else {
			// Reached only on Unix-like systems, when oraInst.loc had no inventory_loc line.
			return Action.newJavaResult(lang.entxt("SC_CENTRAL_INVENTORY_LOC") + "#" + oracleHome);
		}
	}
	
	/**
	 * Returns the home unchanged unless the path itself is a symbolic link (Files.isSymbolicLink
	 * tests only the final element, so a link in a parent directory is left as given); otherwise
	 * returns the fully resolved path, and on an IOException logs it and falls back to the
	 * original string.
	 */
	private String readOracleHome(String sourceHome) {
		  
		  Path sourcePath = Paths.get(sourceHome);
		  if (!Files.isSymbolicLink(sourcePath)) {
			  return sourceHome;
		  }
		  
		  try {
				 String sourceHomeNoSymLinks = Utilities.getPathNoSymlinks(sourcePath).toString();
				 logger.info(lang.entxt("SC_CENTRAL_INVENTORY_SYMLINK", sourceHome, sourceHomeNoSymLinks));
				 return sourceHomeNoSymLinks;
		  } catch (IOException e) {
			  //consume symbolic link exception, we use regular oracle home 
			  logger.info(lang.entxt("SC_CENTRAL_INVENTORY_SYMLINK_ERROR", sourceHome, e.getMessage()));
		  }
		  
		  return sourceHome;
	}
	
	
}
