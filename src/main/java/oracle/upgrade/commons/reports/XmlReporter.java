/*
 * Renders upgrade check results or fixup results as XML text under an Upgrade root element and
 * writes that text to a target file. For check runs, generateReport() emits one RDBMSUP block per
 * container that has results. The root container comes first, then each PDB for in-place or unplug
 * work, and every block is built from the steadyData snapshot and config by the generate*XML
 * helpers. For fixup runs it emits Container elements holding PreFixup or PostFixup entries.
 * generateReport(target) merges those into an existing report file through a DOM parse, so
 * repeated fixup runs accumulate in one file. Pre or post tag names follow stage.isPre(), and
 * version attributes depend on whether stage equals the inherited precheckStage.
 */
package oracle.upgrade.commons.reports;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.COM120;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.dbinspector.checks.tablespaces;
import oracle.upgrade.commons.dbinspector.tools.MiscPdbInfo;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.FlashbackInfo;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.RSInfo;
import oracle.upgrade.commons.pojos.Tablespace;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Most of the XML is assembled by string concatenation; only the fixup merge goes through DOM
 * parsing and a Transformer. Container names, component fields and parameter names are appended as
 * they come. Fixup durations, fixup messages and check message values pass through escapeXMLString
 * first.
 */
public class XmlReporter<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods> extends Reporter<CONFIG, STAGE> {

  /**
   * Language singleton, used here only to look up the localized text logged when report generation
   * starts.
   */
  private final Language lang = Language.getInstance();

  /**
   * Check-results constructor. The map is keyed by container name; generateReport looks up the
   * root and each PDB in it and treats a missing key as no results.
   */
  XmlReporter( Map<String, List<CheckResult<STAGE>>> checksList, SteadyData<CONFIG, STAGE> steadyData, CONFIG uc,
               STAGE stage, UpgLogger logger ) {
    super( checksList, steadyData, uc, stage, logger );
    format = Format.XML;
  }

  /**
   * Fixup-results constructor. Both generateReport methods test fixupsResult for null, so a
   * non-null multimap passed here routes them to the fixup output instead of the per-container
   * RDBMSUP report.
   */
  XmlReporter( Multimap<String, FixupResult> fixupsResult, SteadyData<CONFIG, STAGE> steadyData, CONFIG uc, STAGE stage,
               UpgLogger logger ) {
    super( fixupsResult, steadyData, uc, stage, logger );
    format = Format.XML;
  }


  /**
   * Builds one Container element per multimap key, listing each FixupResult for that container in
   * iteration order as a PreFixup or PostFixup element with Name, Status, Duration and Info. A
   * runtime error overrides the stored status with RUNTIME_ERR. A null duration or message makes
   * escapeXMLString throw; the catch only logs, so the returned text then ends before the closing
   * Upgrade tag.
   */
  private String generateFixupsReport() {
    String fixupsTag, fixupsTag_c;
    if( stage.isPre() ) {
      fixupsTag = "<PreFixup>";
      fixupsTag_c = "</PreFixup>";
    } else {
      fixupsTag = "<PostFixup>";
      fixupsTag_c = "</PostFixup>";
    }

    // The root element declares the default Upgrade namespace, but mergeUpgradeXML later finds
    // Container and fixup elements by plain tag name.
    final StringBuilder xml = new StringBuilder( "<Upgrade xmlns=\"http://www.oracle.com/Upgrade\">" ).append( Constants.NEW_LINE );
    try {
      for( final String conName : fixupsResult.keySet() ) {
        xml.append( "<Container name=\"" ).append( conName ).append( "\">" ).append( Constants.NEW_LINE );
        for( final FixupResult fr : fixupsResult.values( conName ) ) {
          xml.append( fixupsTag ).append( Constants.NEW_LINE );
          xml.append( "<Name>" ).append( fr.getCheckName() ).append( "</Name>" ).append( Constants.NEW_LINE );
          if( fr.isRuntimeError() ) {
            xml.append( "<Status>" ).append( "RUNTIME_ERR" ).append( "</Status>" ).append( Constants.NEW_LINE );
          } else {
            xml.append( "<Status>" ).append( fr.getStatus() ).append( "</Status>" ).append( Constants.NEW_LINE );
          }
          xml.append( "<Duration>" ).append( escapeXMLString( fr.getDuration() ) ).append( "</Duration>" ).append( Constants.NEW_LINE );
          xml.append( "<Info>" ).append( escapeXMLString( fr.getErrorMessage() ) ).append( "</Info>" ).append( Constants.NEW_LINE );
          xml.append( fixupsTag_c ).append( Constants.NEW_LINE );
        }
        xml.append( "</Container>" ).append( Constants.NEW_LINE );
      }
      xml.append( "</Upgrade>" );
    } catch( Exception e ) {
      logger.warn( e.getMessage(), e );
    }

    return xml.toString();
  }

  /**
   * Lists each check of the fixups stage as NOT PASSED under its container. It uses the same
   * Upgrade/Container layout as the fixup report, but with PreFixupCheck or PostFixupCheck
   * elements and no Duration or Info. Its text is written straight to the target without any
   * merging.
   */
  private String generateFixupsCheckReport() {
    String fixupsTag, fixupsTag_c;
    if( stage.isPre() ) {
      fixupsTag = "<PreFixupCheck>";
      fixupsTag_c = "</PreFixupCheck>";
    } else {
      fixupsTag = "<PostFixupCheck>";
      fixupsTag_c = "</PostFixupCheck>";
    }

    final StringBuilder xml = new StringBuilder( "<Upgrade xmlns=\"http://www.oracle.com/Upgrade\">" ).append( Constants.NEW_LINE );
    try {
      for( final String conName : checksList.keySet() ) {
        xml.append( "<Container name=\"" ).append( conName ).append( "\">" ).append( Constants.NEW_LINE );
        for( final CheckResult<STAGE> checkResult : checksList.getOrDefault( conName, Collections.emptyList() ) ) {
          xml.append( fixupsTag ).append( Constants.NEW_LINE );
          xml.append( "<Name>" ).append( checkResult.getCheckName() ).append( "</Name>" ).append( Constants.NEW_LINE );
          xml.append( "<Status>" ).append( "NOT PASSED" ).append( "</Status>" ).append( Constants.NEW_LINE );
          xml.append( fixupsTag_c ).append( Constants.NEW_LINE );
        }
        xml.append( "</Container>" ).append( Constants.NEW_LINE );
      }
      xml.append( "</Upgrade>" );
    } catch( Exception e ) {
      logger.warn( e.getMessage(), e );
    }


    return xml.toString();
  }

  /**
   * Merges a freshly generated fixup report into the previous one and returns the serialized
   * result. Old containers stay in place. A new container whose name matches an old one is
   * detached from the new document and its fixups are merged into the old one, and each unmatched
   * new container is copied to the end of the old root. Example: old containers A,B and new B,C
   * give A, B (merged), C. An empty or unparsable old text returns newXML unchanged; a
   * serialization failure returns null.
   */
  public String mergeUpgradeXML( String oldXML, String newXML ) {
    if( oldXML == null || oldXML.length() == 0 ) {
      return newXML;
    }
    final Document oldDoc = convertStringToXMLDocument( oldXML );
    if( oldDoc == null ) {
      return newXML;
    }
    final Document newDoc = convertStringToXMLDocument( newXML );

    final NodeList oldConList = oldDoc.getElementsByTagName( "Container" );
    for( int i = 0; i < oldConList.getLength(); i++ ) {
      final Element oldCon = (Element) oldConList.item( i );
      final String oldConName = oldCon.getAttribute( "name" );
      // The live list reflects removals from the new document, so later lookups and the final copy
      // loop see only containers not yet matched.
      final NodeList newConList = newDoc.getElementsByTagName( "Container" );
      for( int j = 0; j < newConList.getLength(); j++ ) {
        final Element newCon = (Element) newConList.item( j );
        final String newConName = newCon.getAttribute( "name" );
        if( newConName.equals( oldConName ) ) {
          // Detaching the matched container here is what keeps the final loop from appending it a
          // second time.
          newCon.getParentNode().removeChild( newCon );
          mergeContainerXML( oldDoc, oldCon, newCon );
        }
      }
    }

    // Only containers without a counterpart in the old document remain at this point. importNode
    // copies each one with its subtree into oldDoc, because a node owned by one Document cannot be
    // appended to another directly.
    final NodeList newConList = newDoc.getElementsByTagName( "Container" );
    for( int j = 0; j < newConList.getLength(); j++ ) {
      final Element newCon = (Element) newConList.item( j );
      oldDoc.getDocumentElement().appendChild( oldDoc.importNode( newCon, true ) );
    }

    try {
      final TransformerFactory tf = TransformerFactory.newInstance();
      // Asks the factory for two-space indentation. The Transformer has no stylesheet, so it
      // copies the DOM tree to the writer as it is.
      tf.setAttribute( "indent-number", 2 );
      final Transformer trans = tf.newTransformer();
      final StringWriter sw = new StringWriter();
      trans.transform( new DOMSource( oldDoc ), new StreamResult( sw ) );
      return sw.toString();
    } catch( Exception e ) {
      logger.warn( e.getMessage(), e );
    }
    return null;
  }

  /**
   * Replaces fixups in the old container by name and adds the rest. Each old PreFixup or PostFixup
   * (chosen by stage) whose Name text matches one in newXML is removed, then every fixup from
   * newXML is imported and appended. Example: old A,B and new B,C leave A followed by the new B
   * and C, so a rerun of B overwrites its earlier entry. newXML belongs to a different document
   * than oldDoc, hence importNode.
   */
  public void mergeContainerXML( Document oldDoc, Element oldXML, Element newXML ) {
    String fixupsTag;
    if( stage.isPre() ) {
      fixupsTag = "PreFixup";
    } else {
      fixupsTag = "PostFixup";
    }
    final NodeList oldFixupList = oldXML.getElementsByTagName( fixupsTag );
    for( int i = 0; i < oldFixupList.getLength(); i++ ) {
      final Element oldFixup = (Element) oldFixupList.item( i );
      final String oldFixupName = getNameText( oldFixup );
      final NodeList newFixupList = newXML.getElementsByTagName( fixupsTag );
      for( int j = 0; j < newFixupList.getLength(); j++ ) {
        final Element newFixup = (Element) newFixupList.item( j );
        final String newFixupName = getNameText( newFixup );
        if( oldFixupName.equals( newFixupName ) ) {
          oldFixup.getParentNode().removeChild( oldFixup );
          // the node list is live, so the next entry has moved into this index
          i--;
          break;
        }
      }
    }


    // newXML has been detached from its parent but still holds its children, so this list yields
    // all of its fixups.
    final NodeList newFixupList = newXML.getElementsByTagName( fixupsTag );
    if( newFixupList != null ) {
      for( int j = 0; j < newFixupList.getLength(); j++ ) {
        final Node newFixup = newFixupList.item( j );
        oldXML.appendChild( oldDoc.importNode( newFixup, true ) );
      }
    }
  }

  /**
   * Returns the text of the first Name descendant. nodes.item(0) is null when there is none, and
   * getTextContent then throws a NullPointerException, so each fixup element compared by the merge
   * must carry a Name.
   */
  public String getNameText( Element node ) {
    final NodeList nodes = node.getElementsByTagName( "Name" );
    final Element nameElem = (Element) nodes.item( 0 );
    return nameElem.getTextContent();
  }

  /**
   * Parses XML text into a DOM Document and returns null after logging on any failure, including a
   * rejected DOCTYPE. The factory is not namespace-aware by default, so getElementsByTagName on
   * the result matches Container and fixup tags by their plain names despite the default namespace
   * the report declares.
   */
  private Document convertStringToXMLDocument( String xmlString ) {
    final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    try {
      // reject DOCTYPE declarations to prevent external entity resolution
      factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
      final DocumentBuilder builder = factory.newDocumentBuilder();
      final Document doc = builder.parse( new InputSource( new StringReader( xmlString ) ) );
      return doc;
    } catch( Exception e ) {
      logger.warn( e.getMessage(), e );
    }
    return null;
  }

  @Override
  public void generateReport( String target ) throws IOException {
    // Fixup runs accumulate. A missing file receives the new report as is; an existing one is read
    // back and merged, so earlier container and fixup entries survive unless a rerun overwrites
    // them by name.
    if( fixupsResult != null ) {
      final File f = new File( target );
      if( !f.exists() ) {
        try( BufferedWriter bw = new BufferedWriter( new FileWriter( target ) ) ) {
          bw.write( generateReport() );
        }
      } else {
        final StringBuilder oldXML = new StringBuilder();
        try( BufferedReader br = new BufferedReader( new FileReader( target ) ) ) {
          String line;
          while( (line = br.readLine()) != null ) {
            // Lines are joined without their terminators before parsing; the merged output is
            // produced from the DOM, not from this text.
            oldXML.append( line );
          }
        }
        final String mergedXML = mergeUpgradeXML( oldXML.toString(), generateReport() );
        // mergeUpgradeXML returns null only when serialization fails. The old file is still intact
        // at that point, because it is opened for writing only afterwards.
        if( mergedXML == null ) {
          throw new IOException( "Unable to merge report " + target );
        }
        try( BufferedWriter bw = new BufferedWriter( new FileWriter( target ) ) ) {
          bw.write( mergedXML );
        }
      }
    } else if( stage.isFixUps() ) {
      try( BufferedWriter bw = new BufferedWriter( new FileWriter( target ) ) ) {
        bw.write( generateFixupsCheckReport() );
      }
    } else {
      super.generateReport( target );
    }
  }

  @Override
  public String generateReport() {
    logger.info( lang.entxt( "START" ) );
    if( fixupsResult != null ) {
      return generateFixupsReport();
    }
    // Check reports use the platform line separator, while fixup reports and MessageValue lines
    // use Constants.NEW_LINE.
    final String lineSeparator = System.getProperty( "line.separator" );
    final StringBuilder xml = new StringBuilder( "<Upgrade xmlns=\"http://www.oracle.com/Upgrade\">" ).append( lineSeparator );

    try {
      // A CDB keeps root results under the literal key CDB$ROOT; a non-CDB uses its SID as the
      // container key.
      final String containerName = (config.isCdb()) ? "CDB$ROOT" : config.getSid();
      final List<CheckResult<STAGE>> checkResults = checksList.getOrDefault(containerName, Collections.emptyList());

      // Containers with no results emit nothing, so the document may hold only the Upgrade root
      // element.
      if( !checkResults.isEmpty() ) {
        xml.append( generateRdbmsupXML() ).append( lineSeparator );
        xml.append( generateDatabaseXML( containerName ) ).append( lineSeparator );
        xml.append( generateComponentXML( containerName ) ).append( lineSeparator );
        xml.append( generateSystemResourceXML( containerName ) ).append( lineSeparator );

        // Two checks add parameter requirements to the Update section. compatible_parameter yields
        // a compatible minimum read from the C_MINIMUM_COMPATIBLE constant, and
        // pga_aggregate_limit yields a fixed atleast value. A name repeated in the results appends
        // its entry again.
        final StringBuilder compatibleXML = new StringBuilder();
        final StringBuilder pgaXML = new StringBuilder();
        for( final CheckResult<STAGE> checkResult : checkResults ) {

          if( checkResult.getCheckName().equalsIgnoreCase( "compatible_parameter" ) ) {
            compatibleXML.append("  <Parameter name=\"compatible\" atleast=\"");
            compatibleXML.append(steadyData.getConstants().get("C_MINIMUM_COMPATIBLE"));
            compatibleXML.append("\" type=\"VERSION\"/>");
          }

          if( checkResult.getCheckName().equalsIgnoreCase( "pga_aggregate_limit" ) ) {
            pgaXML.append( "  <Parameter name=\"pga_aggregate_limit\" atleast=\"1000\" type=\"NUMBER\"/>" ).append( lineSeparator );
          }
        }
        xml.append( generateInitParametersXML( containerName, compatibleXML.toString(), pgaXML.toString() ) ).append( lineSeparator );

        // PreUpgradeCheck elements follow the order of the container's result list.
        xml.append( "<PreUpgradeChecks>" ).append( lineSeparator );
        for( final CheckResult<STAGE> checkResult : checkResults ) {
          xml.append( generateCheckResultXML( checkResult ) );
        }
        xml.append( "</PreUpgradeChecks>" ).append( lineSeparator );
        xml.append( "</RDBMSUP>" ).append( lineSeparator );
      }

      if( config.getCommonWorkOption().isInPlaceUpgrade() || config.getCommonWorkOption().isUnplug() ) {
        // Repeats the root steps for each PDB name that config returns for this stage; a PDB with
        // no entry in checksList is skipped.
        for( final String conName : config.getPdbNamesList( stage ) ) {
          final List<CheckResult<STAGE>> checkResultList = checksList.getOrDefault(conName, Collections.emptyList());

          if( !checkResultList.isEmpty() ) {
            xml.append( generateRdbmsupXML() ).append( lineSeparator );
            xml.append( generateDatabaseXML( conName ) ).append( lineSeparator );
            xml.append( generateComponentXML( conName ) ).append( lineSeparator );
            xml.append( generateSystemResourceXML( conName ) ).append( lineSeparator );

            final StringBuilder compatibleXMLPDB = new StringBuilder();
            final StringBuilder pgaXMLPDB = new StringBuilder();
            for( final CheckResult<STAGE> checkResult : checkResultList ) {
              if( checkResult.getCheckName().equalsIgnoreCase( "compatible_parameter" ) ) {
                compatibleXMLPDB.append("  <Parameter name=\"compatible\" atleast=\"");
                compatibleXMLPDB.append(steadyData.getConstants().get("C_MINIMUM_COMPATIBLE"));
                compatibleXMLPDB.append("\" type=\"VERSION\"/>");
              }

              if( checkResult.getCheckName().equalsIgnoreCase( "pga_aggregate_limit" ) ) {
                pgaXMLPDB.append( "  <Parameter name=\"pga_aggregate_limit\" atleast=\"1000\" type=\"NUMBER\"/>" ).append( lineSeparator );
              }
            }
            xml.append( generateInitParametersXML( conName, compatibleXMLPDB.toString(), pgaXMLPDB.toString() ) ).append( lineSeparator );

            xml.append( "<PreUpgradeChecks>" ).append( lineSeparator );
            for( final CheckResult<STAGE> checkResult : checkResultList ) {
              xml.append( generateCheckResultXML( checkResult ) );
            }
            xml.append( "</PreUpgradeChecks>" ).append( lineSeparator );
            xml.append( "</RDBMSUP>" ).append( lineSeparator );
          }
        }
      }
      xml.append( "</Upgrade>" );

    } catch( Exception e ) {
      logger.warn( "XML Report generation exception at " + e.getMessage(), e );
    }

    return xml.toString();
  }

  /**
   * Lists the processed components of the container. CATPROC and MISC are not emitted on their
   * own. CATALOG becomes the single RDBMS server entry, and each other processed component gets
   * name, cid, script, version, install, removed and status attributes. components.get(conName)
   * must return a map for the container, or the loop throws.
   */
  private String generateComponentXML( String conName ) {
    final String lineSeparator = System.getProperty( "line.separator" );
    final Map<String, Map<String, Component>> components = steadyData.getCompInfo().m_compHashMap;
    final StringBuilder componentsXML = new StringBuilder( "<Components>" )
                                            .append( lineSeparator );
    for( final Map.Entry<String,Component> entry : components.get( conName ).entrySet() ) {
      final String cid = entry.getKey();
      final Component component = entry.getValue();
      if( component.isProcessed() && !cid.equals( "CATPROC" ) && !cid.equals( "MISC" ) ) {
        if( cid.equals( "CATALOG" ) ) {
          // The server entry keeps CATALOG's own status only when both CATALOG and CATPROC are
          // VALID or UPGRADED; otherwise it is forced to INVALID. Example: CATALOG VALID with
          // CATPROC UPGRADED keeps VALID, while CATALOG VALID with CATPROC INVALID gives INVALID.
          // CATPROC must be present in the same map.
          String status = components.get( conName ).get( "CATPROC" ).getStatus();
          String status1 = component.getStatus();
          if( !(status.equals( "VALID" ) || status.equals( "UPGRADED" )) ||
              !(status1.equals( "VALID" ) || status1.equals( "UPGRADED" )) ) {
            status1 = "INVALID";
          }
          final StringBuilder componentXML = new StringBuilder( "  <Component id=\"Oracle Server\" type=\"SERVER\" cid=\"RDBMS\" version=\"" );
          // At the precheck stage the reported version is the source release; at any other stage
          // it is the target release.
          if( stage == precheckStage ) {
            componentXML.append( config.getSourceVersion() );
          } else {
            componentXML.append( config.getTargetVersion() );
          }
          componentXML.append( "\" install=\"" ).append( component.isInstall() ? "TRUE" : "FALSE" );
          componentXML.append( "\" removed=\"" ).append( component.isRemoved() ? "TRUE" : "FALSE" );
          componentXML.append( "\" status=\"" ).append( status1 ).append( "\"/>" ).append( lineSeparator );
          componentsXML.append( componentXML );
          continue;
        }
        // A null status is written as an empty attribute instead of the text null.
        final String status = component.getStatus() == null ? "" : component.getStatus();
        final StringBuilder componentXML = new StringBuilder( "  <Component id=\"" ).append( component.getCname() );
        componentXML.append( "\" cid=\"" ).append( component.getCid() );
        componentXML.append( "\" script=\"" ).append( component.getScript_file() );
        componentXML.append( "\" version=\"" ).append( component.getVersion() );
        componentXML.append( "\" install=\"" ).append( component.isInstall() ? "TRUE" : "FALSE" );
        componentXML.append( "\" removed=\"" ).append( component.isRemoved() ? "TRUE" : "FALSE" );
        componentXML.append( "\" status=\"" ).append( status ).append( "\"/>" ).append( lineSeparator );
        componentsXML.append( componentXML );
      }
    }
    componentsXML.append( "</Components>" );
    return componentsXML.toString();
  }

  /**
   * Writes the single Database element from the container's MiscPdbInfo and from config. Name is
   * the SID even for a PDB, while ContainerName and ContainerId identify the container; Platform
   * comes from the DB_PLATFORM constant. isReadOnly must be non-null because it is lower-cased.
   */
  private String generateDatabaseXML( String conName ) {
    final MiscPdbInfo pdbInfo = steadyData.getPdbInfo( conName );
    final String db_block_size = pdbInfo.db_block_size;
    final String conId = pdbInfo.conId;
    final String tz = pdbInfo.tz;
    final String logMode = pdbInfo.logMode;
    final String isReadOnly = pdbInfo.isReadOnly;
    final String edition = pdbInfo.edition;
    final Map<String, String> constants = steadyData.getConstants();

    final StringBuilder databaseXML = new StringBuilder( "<Database Name=\"" ).append( config.getSid() ).append( "\" " );
    databaseXML.append( "ContainerName=\"" ).append( conName ).append( "\" " );
    databaseXML.append( "ContainerId=\"" ).append( conId ).append( "\" " );
    if( stage == precheckStage ) {
      databaseXML.append( "Version=\"" ).append( config.getSourceVersion() ).append( "\" " );
    } else {
      databaseXML.append( "Version=\"" ).append( config.getTargetVersion() ).append( "\" " );
    }
    // Compatibility comes from the source setting at every stage, unlike Version.
    databaseXML.append( "Compatibility=\"" ).append( config.getSourceCompatible() ).append( "\" " );
    databaseXML.append( "Blocksize=\"" ).append( db_block_size ).append( "\" " );
    databaseXML.append( "Platform=\"" ).append( constants.get( "DB_PLATFORM" ) ).append( "\" " );
    databaseXML.append( "Timezone=\"" ).append( tz ).append( "\" " );
    databaseXML.append( "LogMode=\"" ).append( logMode ).append( "\" " );
    databaseXML.append( "Readonly=\"" ).append( isReadOnly.toLowerCase() ).append( "\" " );
    databaseXML.append( "Edition=\"" ).append( edition ).append( "\" " );
    databaseXML.append( "/>" );
    return databaseXML.toString();
  }

  /**
   * Builds InitParams with four subsections in fixed order: Update, an always empty NonHandled,
   * Rename and Remove. Each subsection walks the container's full parameter map with its own
   * filter. compatibleXML and pgaXML, built by the caller from check names, are appended at the
   * end of Update.
   */
  private String generateInitParametersXML( String conName, String compatibleXML, String pgaXML ) {
    final Map<String, Parameter> myParameters = steadyData.getMyParameters( conName );
    final String lineSeparator = System.getProperty( "line.separator" );
    final StringBuilder parametersXML = new StringBuilder( "<InitParams>" ).append( lineSeparator );
    StringBuilder parameterXML;
    StringBuilder updateXML, removeXML, renameXML, nonHandledXML;
    updateXML = new StringBuilder( " <Update>" ).append( lineSeparator );
    for( final Map.Entry<String, Parameter> entry : myParameters.entrySet() ) {
      final String pName = entry.getKey();
      final Parameter para = entry.getValue();
      // A parameter at its default value is skipped unless it is one of the eight memory sizing
      // parameters listed here, which are examined even when defaulted. Renamed parameters are
      // left to the Rename section.
      if( !(pName.equalsIgnoreCase( "db_cache_size" ) || pName.equalsIgnoreCase( "shared_pool_size" ) ||
            pName.equalsIgnoreCase( "java_pool_size" ) || pName.equalsIgnoreCase( "large_pool_size" ) ||
            pName.equalsIgnoreCase( "streams_pool_size" ) || pName.equalsIgnoreCase( "pga_aggregate_target" ) ||
            pName.equalsIgnoreCase( "sga_target" ) || pName.equalsIgnoreCase( "memory_target" )) && para.isDefault() ) {
        continue;
      }
      if( para.getRenamedToName() != null ) {
        continue;
      }
      // Only types 3 and 6 are compared numerically. Example: value 100 with minimum 200 emits
      // atleast="200". A minimum of 0 disables the comparison, and a value that does not parse as
      // a long is skipped silently.
      if( para.getType().equals("3") || para.getType().equals("6") ) {
        try {
          final long value = Long.parseLong(para.getValue());
          if (para.getMinValue() > 0L && value < para.getMinValue()) {
            parameterXML = new StringBuilder("  <Parameter name=\"").append(para.getName()).append("\" atleast=\"");
            parameterXML.append(para.getMinValue()).append("\" type=\"NUMBER\"/>").append(lineSeparator);
            updateXML.append(parameterXML);
          }
        } catch( NumberFormatException ignored ) {}
      }
    }
    if( compatibleXML != null ) {
      updateXML.append( compatibleXML );
    }
    if( pgaXML != null ) {
      updateXML.append( pgaXML );
    }
    updateXML.append( " </Update>" ).append( lineSeparator );
    parametersXML.append( updateXML );
    nonHandledXML = new StringBuilder( " <NonHandled>" ).append( lineSeparator ).append( " </NonHandled>" ).append( lineSeparator );
    parametersXML.append( nonHandledXML );
    renameXML = new StringBuilder( " <Rename>" ).append( lineSeparator );
    // Lists non-default parameters that have a new name and are flagged renamed. When new values
    // exist they are joined with | in map order, e.g. values a and b give newValue="a|b";
    // otherwise the element closes without newValue.
    for( final Map.Entry<String, Parameter> entry : myParameters.entrySet() ) {
      final Parameter para = entry.getValue();
      if( !para.isDefault() ) {
        if( para.getRenamedToName() != null ) {
          if( para.isRenamed() ) {
            parameterXML = new StringBuilder( "  <Parameter name=\"" ).append( para.getName() );
            parameterXML.append( "\" newName=\"" ).append( para.getRenamedToName() ).append( "\"" );
            if( para.getNewValue() != null && !para.getNewValue().isEmpty() ) {
              String newValue = "";
              for( final String val : para.getNewValue().values() ) {
                if( newValue.length() != 0 ) {
                  newValue += "|";
                }
                newValue += val;
              }
              parameterXML.append( " newValue=\"" ).append( newValue ).append( "\"/>" ).append( lineSeparator );
            } else {
              parameterXML.append( " />" ).append( lineSeparator );
            }
            renameXML.append( parameterXML );
          }
        }
      }
    }
    renameXML.append( " </Rename>" ).append( lineSeparator );
    parametersXML.append( renameXML );
    removeXML = new StringBuilder( " <Remove>" ).append( lineSeparator );
    // Considers each parameter that is explicitly specified or not at its default. Obsoleted takes
    // precedence and is written as deprecated="FALSE"; a parameter that is deprecated but not
    // obsoleted is written as deprecated="TRUE". Any other parameter that passes the filter is
    // built but not appended.
    for( final Map.Entry<String, Parameter> entry : myParameters.entrySet() ) {
      final Parameter para = entry.getValue();
      if( para.isDefault() && !para.isSpecified() ) {
        continue;
      }
      parameterXML = new StringBuilder( "  <Parameter name=\"" ).append( para.getName() ).append( "\"" );
      if( para.isObsoleted() ) {
        parameterXML.append( "  deprecated=\"FALSE\"/>" ).append( lineSeparator );
        removeXML.append( parameterXML );
      } else if( para.isDeprecated() ) {
        parameterXML.append( "  deprecated=\"TRUE\"/>" ).append( lineSeparator );
        removeXML.append( parameterXML );
      }
    }
    removeXML.append( " </Remove>" ).append( lineSeparator );
    parametersXML.append( removeXML );
    parametersXML.append( "</InitParams>" ).append( lineSeparator );
    return parametersXML.toString();
  }

  /**
   * Writes SystemResource for a container: one Tablespace element per entry of its tablespace map,
   * then ArchiveLogs and FlashbackLogs sizes, one Rollback_segment per RSInfo and, when flashback
   * is active, a Flashback_info element. Only the tablespaces depend on conName. Archive,
   * flashback and rollback data come from steadyData without a container, so each container block
   * repeats them.
   */
  private String generateSystemResourceXML( String conName ) {
    final Map<String, Tablespace> tb_info = steadyData.getTBInfo( conName );
    final String lineSeparator = System.getProperty( "line.separator" );
    final FlashbackInfo flashback_info = steadyData.getFlashbackInfo();
    final List<RSInfo> rsInfos = steadyData.getRSInfo();

    final StringBuilder tbsXML = new StringBuilder( "<SystemResource>" ).append( lineSeparator );
    StringBuilder tbXML;
    for( final Map.Entry<String,Tablespace> entry : tb_info.entrySet() ) {
      final String cid = entry.getKey();
      final Tablespace tb = entry.getValue();
      tbXML = new StringBuilder( "  <Tablespace name=\"" ).append( tb.getName() );
      tbXML.append( "\" additional_size=\"" ).append( tb.getAddAllocForUpgrade() );
      tbXML.append( "\" min=\"" ).append( tb.getMinReqForUpgrade() );
      tbXML.append( "\" alloc=\"" ).append( tb.getAllocatedToTbs() );
      tbXML.append( "\" inc_by=\"" ).append( tb.getToIncrease() );
      tbXML.append( "\" fauto=\"" ).append( tb.isaFileHasAutoExtendOn() ).append( "\"/>" ).append( lineSeparator );
      tbsXML.append( tbXML );
    }

    // Each log size is the minimum generation divided by Constants.c_kb. It is 0 when the log mode
    // is not ARCHIVELOG (compared ignoring case) or when flashback is off.
    long resourcenum = 0L;
    if( steadyData.get_db_log_mode().equalsIgnoreCase( "ARCHIVELOG" ) ) {
      resourcenum = steadyData.get_pMinArchiveLogGen() / Constants.c_kb;
    }
    tbXML = new StringBuilder( "  <ArchiveLogs name=\"ArchiveLogs\" additional_size=\"" ).append( resourcenum ).append( "\" />" ).append( lineSeparator );
    tbsXML.append( tbXML );

    resourcenum = 0L;
    if( steadyData.isFlashBackOn() ) {
      resourcenum = steadyData.get_pMinFlashbackLogGen() / Constants.c_kb;
    }
    tbXML = new StringBuilder( "  <FlashbackLogs name=\"FlasbackLogs\" additional_size=\"" ).append( resourcenum ).append( "\" />" ).append( lineSeparator );
    tbsXML.append( tbXML );
    for( int i = 0; i < rsInfos.size(); i++ ) {
      tbXML = new StringBuilder( "  <Rollback_segment name=\"" ).append( rsInfos.get( i ).get_seg_name() );
      tbXML.append( "\" tablespace=\"" ).append( rsInfos.get( i ).get_tbs_name() );
      tbXML.append( "\" status=\"" ).append( rsInfos.get( i ).get_status() );
      tbXML.append( "\" auto=\"" ).append( rsInfos.get( i ).get_auto() );
      // Rollback segment inuse and next values are multiplied by Constants.c_kb, the opposite
      // direction from the log sizes above.
      tbXML.append( "\" inuse=\"" ).append( rsInfos.get( i ).get_inuse() * Constants.c_kb );
      tbXML.append( "\" next=\"" ).append( rsInfos.get( i ).get_next() * Constants.c_kb );
      tbXML.append( "\" max_ext=\"" ).append( rsInfos.get( i ).get_max_ext() ).append( "\" />" ).append( lineSeparator );
      tbsXML.append( tbXML );
    }
    if( flashback_info.isActive() ) {
      // min_fra_size adds the archive and flashback minimum generation and multiplies the sum by
      // Constants.c_kb. It ignores the ARCHIVELOG and flashback-on conditions that gate the
      // individual log entries.
      final long min_fra_size = (steadyData.get_pMinArchiveLogGen() + steadyData.get_pMinFlashbackLogGen()) * Constants.c_kb;
      tbXML = new StringBuilder( "  <Flashback_info name=\"" ).append( flashback_info.getName() ).append( "\" " );
      tbXML.append( "limit=\"" ).append( flashback_info.getLimit() ).append( "\" " );
      tbXML.append( "used=\"" ).append( flashback_info.getUsed() ).append( "\" " );
      tbXML.append( "size=\"" ).append( flashback_info.getDSize() ).append( "\" " );
      tbXML.append( "reclaimable=\"" ).append( flashback_info.getReclaimable() ).append( "\" " );
      tbXML.append( "files=\"" ).append( flashback_info.getFiles() ).append( "\" " );
      tbXML.append( "min_fra_size=\"" ).append( min_fra_size ).append( "\" />" ).append( lineSeparator );
      tbsXML.append( tbXML );
    }

    tbsXML.append( "</SystemResource>" ).append( lineSeparator );
    return tbsXML.toString();
  }

  /**
   * Returns only the opening RDBMSUP tag, with version and supported-version attributes taken from
   * constants; the caller appends the body and the closing tag.
   */
  private String generateRdbmsupXML() {
    final Map<String, String> constants = steadyData.getConstants();
    final StringBuilder RDBMSUPXML = new StringBuilder( "<RDBMSUP xmlns=\"http://www.oracle.com/Upgrade\"" );
    RDBMSUPXML.append( " version=\"" ).append( constants.get( "C_ORACLE_HIGH_VERSION_4_DOTS" ) ).append( "\" " );
    RDBMSUPXML.append( "SupportedOracleVersions=\"" ).append( constants.get( "C_UPGRADABLE_VERSIONS" ) ).append( "\">" );
    return RDBMSUPXML.toString();
  }

  /**
   * Renders one check as a PreUpgradeCheck element whose ID is the lower-cased check name and
   * whose Status is the severity. The Rule, Broken_Rule and Action sections receive the same raw
   * values, so they differ only in element name and message ID. Detail is always empty, and FixUp
   * is AUTOMATIC for fixable checks and MANUAL otherwise.
   */
  private String generateCheckResultXML( final CheckResult<STAGE> result ) throws Exception {
    final String lineSeparator = System.getProperty( "line.separator" );
    StringBuilder preUpgradeCheckXML, detailXML, fixUpXML;
    preUpgradeCheckXML = new StringBuilder( "<PreUpgradeCheck ID=\"" ).append( result.getCheckName().toLowerCase() ).append( "\" Status=\"" ).append( result.getSeverity().toString() ).append( "\">" ).append( lineSeparator );
    String indent = "  ";
    preUpgradeCheckXML.append( generateResultAndActionXML( result, indent, "Rule", result.getCheckName(), result.getRawValues() ) );
    preUpgradeCheckXML.append( generateResultAndActionXML( result, indent, "Broken_Rule", result.getCheckName(), result.getRawValues() ) );
    preUpgradeCheckXML.append( generateResultAndActionXML( result, indent, "Action", result.getCheckName(), result.getRawValues() ) );

    detailXML = new StringBuilder( "  <Detail Type=\"TEXT\"></Detail>" ).append( lineSeparator );
    preUpgradeCheckXML.append( detailXML );
    fixUpXML = new StringBuilder( "  <FixUp Type=\"" ).append( (result.isFixable() ? "AUTOMATIC" : "MANUAL") ).append( "\" FixAtStage=\"" ).append( result.getFixAtStage() ).append( "\"/>" ).append( lineSeparator );
    preUpgradeCheckXML.append( fixUpXML );
    preUpgradeCheckXML.append( "</PreUpgradeCheck>" ).append( lineSeparator );
    return preUpgradeCheckXML.toString();
  }

  /**
   * Wraps a check's raw values in a type element holding one Message whose ID is
   * CHECK.<NAME>.<TYPE> in upper case; e.g. check foo with type Rule gives CHECK.FOO.RULE. Each
   * value becomes a MessageValue whose position starts at 1 and increases across all raw values,
   * including those expanded from table blocks.
   */
  private String generateResultAndActionXML( final CheckResult<STAGE> result, String indent, final String type,
                                             final String checkName, final List<String> rawValue ) throws Exception {
    String str, line;
    int nextPosition = 1;
    final String lineSeparator = System.getProperty( "line.separator" );
    StringBuilder typeXML = new StringBuilder( indent ).append( "<" ).append( type ).append( ">" ).append( lineSeparator );
    indent += "  ";
    final StringBuilder messageXML = new StringBuilder( indent ).append( "<Message ID=\"CHECK." ).append( checkName.toUpperCase() ).append( "." ).append( type.toUpperCase() ).append( "\">" ).append( lineSeparator );
    for( String s : rawValue ) {
      str = s;
      if( str == null ) {
        continue;
      }
      // Values are trimmed, except that a value of exactly one space is kept as is and still
      // produces a MessageValue holding that space.
      str = str.equals( " " ) ? str : str.trim();
      // A value starting with TT[ is a multi-line table. Its first line is skipped, and each
      // following line up to one equal to ] is split on _AUCOLAU_ into fields, each field becoming
      // a MessageValue. Example: the row X_AUCOLAU_Y at position 3 yields positions 3 and 4. For
      // the tablespaces check, rows go through processTablespacesParameters instead.
      if( str.startsWith( "TT[" ) ) {
        String[] values;
        final BufferedReader bufReader = new BufferedReader( new StringReader( str ) );
        bufReader.readLine();
        while( (line = bufReader.readLine()) != null ) {
          if( line.equalsIgnoreCase( "]" ) ) {
            break;
          }
          values = line.split( "_AUCOLAU_" );
          if( checkName.equalsIgnoreCase( tablespaces.class.getSimpleName() ) ) {
            nextPosition = processTablespacesParameters( messageXML, values, nextPosition, indent );
          } else {
            for( final String value : values ) {
              nextPosition = processCheckresult( messageXML, value, nextPosition, indent );
            }
          }
        }
      } else {
        nextPosition = processCheckresult( messageXML, str, nextPosition, indent );
      }
    }
    messageXML.append( indent ).append( "</Message>" ).append( lineSeparator );
    typeXML.append( messageXML );
    typeXML.append( "  </" ).append( type ).append( ">" ).append( lineSeparator );
    return typeXML.toString();
  }

  /**
   * Replaces the five XML special characters with entities. & must be replaced first, or the & of
   * entities added later would be escaped again; e.g. a<b&c becomes a&lt;b&amp;c. A null value
   * throws NullPointerException.
   */
  private String escapeXMLString( final String value ) {
    return value.replaceAll( "&", "&amp;" ).replaceAll( "<", "&lt;" ).replaceAll( ">", "&gt;" ).replaceAll( "\"", "&quot;" ).replaceAll( "'", "&apos;" );
  }


  /**
   * Appends one escaped MessageValue at currentPosition, indented two spaces beyond indent, and
   * returns the next position.
   */
  private int processCheckresult( final StringBuilder messageXML, String value, final int currentPosition, final String indent ) {
    value = escapeXMLString( value );
    final StringBuilder messageValueXML = new StringBuilder( indent ).append( "  <MessageValue Position=\"" ).append( currentPosition ).append( "\">" );
    messageValueXML.append( value ).append( "</MessageValue>" ).append( Constants.NEW_LINE );
    messageXML.append( messageValueXML );
    return currentPosition + 1;
  }

  /**
   * A table row of the tablespaces check must split into exactly 12 fields. Otherwise COM120 is
   * thrown, and generateReport catches and logs it, returning the partial text. Six fields are
   * written in the order 0, 2, 8, 5, 1, 6, so the position advances by six per row.
   */
  private int processTablespacesParameters( final StringBuilder messageXML, final String[] parameters, int nextPosition, final String indent ) throws CommonException {
    if( parameters.length != 12 ) {
      throw new COM120();
    }
    nextPosition = processCheckresult( messageXML, parameters[0], nextPosition, indent );
    nextPosition = processCheckresult( messageXML, parameters[2], nextPosition, indent );
    nextPosition = processCheckresult( messageXML, parameters[8], nextPosition, indent );
    nextPosition = processCheckresult( messageXML, parameters[5], nextPosition, indent );
    nextPosition = processCheckresult( messageXML, parameters[1], nextPosition, indent );
    nextPosition = processCheckresult( messageXML, parameters[6], nextPosition, indent );
    return nextPosition;
  }
}
