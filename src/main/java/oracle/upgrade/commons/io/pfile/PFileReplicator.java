package oracle.upgrade.commons.io.pfile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import oracle.commons.boot.BootSettingConstants;
import oracle.commons.config.Settings;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.COM109;
import oracle.commons.utils.errors.COM131;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.collect.collect.MultimapLinkedList;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;

/** PFileReplicator is responsible to create a new pFile auxiliary file based on the parameters read from
 * the v$parameter2 and v$spparameter views.
 *
 *
 */

public class PFileReplicator {

	private final Language lang;
	private final UpgLogger logger;
	private final ExecuteSql sql;
	private final String pFileLocation;
	private final Pattern commaSeparatedValues = Pattern.compile("([\\w\\W]+)(,[\\w\\W]+)+");
	private final List<String> parametersWhoseValueCanContainCommas = Arrays.asList(new String[] { "event",
			"_trace_events", "log_archive_dest_\\d+", "log_file_name_convert", "db_flash_cache_size",
			"db_flash_cache_file", "dispatchers"});
														
	private final Pattern parametersWithUntrimmableValues = Pattern
			.compile(String.join("|", "nls_numeric_characters"), Pattern.CASE_INSENSITIVE);

	private final Pattern orderSensibleParametersList = Pattern
			.compile(String.join("|", "db_file_name_convert", "_trace_events", "event", "log_file_name_convert",
					"undo_tablespace", "db_flash_cache_size", "db_flash_cache_file"), Pattern.CASE_INSENSITIVE);

	private final String queryDelimiter = ":_:";

	private final int tInstances;

	private final Pattern parametersThatShouldBeIgnored = Pattern
			.compile(String.join("|", ".*instance_mode.*", "IFILE", ".*spfile.*"), Pattern.CASE_INSENSITIVE);

	private final Multimap<String, String> orderSensibleParameters = MultimapLinkedList.create();
	private final List<String> ignoredParameters = new ArrayList<>();
	private final Map<PRecord, Integer> dictionary = new LinkedHashMap<>();

	/** The constructor is hidden.
	 * Unless mocked, it opens the database connection and checks that the
	 * pfile location can be written.
	 * 
	 * @param config A common configuration (for local connection)
	 * @param logger A sys logger
	 * @param pFileLocation The pfile location
	 * @param upgMode Is upgrade mode (need to connect to target)
	 * @param mock Mock this object, use for test
	 */
	private PFileReplicator(CommonConfig config, UpgLogger logger, String pFileLocation, boolean upgMode, boolean mock) {
		this.lang = Language.getInstance();
		this.logger = logger;
		this.pFileLocation = pFileLocation;

		if (mock) {
			if (config == null) {
				this.tInstances = -1;
			} else {
				tInstances = config.getSourceCluster().getNodes().size();
			}
			sql = null;
		} else {		
			if (logger != null && config != null) {
				tInstances = config.getSourceCluster().getNodes().size();
				if (upgMode) {
					sql = ExecuteSql.execFromTarget(logger, config);
				} else {
					sql = ExecuteSql.execFromSource(logger, config);
				}

				logger.info("tInstances " + tInstances);
				
				final File file = new File(pFileLocation);
				final File dir = new File(file.getAbsoluteFile().getParent());
				if (!dir.exists()) {
					if (!dir.mkdirs()) {
						logger.error(lang.entxt("PFR_WRITE_ERROR", dir.getAbsolutePath()),
								lang.txt("PFR_WRITE_ERROR", dir.getAbsolutePath()));
					}
				}
				
				if (!dir.canWrite()) {
					logger.error(lang.entxt("PFR_WRITE_ERROR", file.getAbsolutePath()),
							lang.txt("PFR_WRITE_ERROR", file.getAbsolutePath()));
				}				
			} else {
				sql = null;
				tInstances = -1;
			}
		}
	}

	/**
	 * Creates an instance of PFileReplicator in upgrade mode. 
	 * 
	 * @param config A common configuration (for remote or local connection)
	 * @param logger A sys logger
	 * @param pFileLocation The pfile location
	 * @return A PFileReplicator
	 */
	public static PFileReplicator newInstanceUpgMode(CommonConfig config, UpgLogger logger, String pFileLocation) {
		return new PFileReplicator(config, logger, pFileLocation, true, false);
	}

	/**
	 * Creates an instance of PFileReplicator in non-upgrade mode. 
	 * 
	 * @param config A common configuration (for remote connection)
	 * @param logger A sys logger
	 * @param pFileLocation The pfile location
	 * @return A PFileReplicator
	 */
	public static PFileReplicator newInstance(CommonConfig config, UpgLogger logger, String pFileLocation) {
		return new PFileReplicator(config, logger, pFileLocation, false, false);
	}
	
	public static PFileReplicator newMockInstance(UpgLogger logger) {
		return new PFileReplicator(null, logger, null, false, true);
	}
	
	public static PFileReplicator newMockInstanceWithUC(CommonConfig config, UpgLogger logger) {
		return new PFileReplicator(config, logger, null, false, true);
	}

	/**
	 * Makes a copy of the pfile at the configured pfile location. <br/>
 	 * An existing readable file at that location is kept as it is.
	 * 
	 * @return the path for the local new parameter file.
	 * @throws COM131
	 * @throws COM109
	 */
	public String createPFile() throws COM131, COM109 {
		logger.info(lang.entxt("PFR_START_COPY"));
		if (!(new File(pFileLocation)).canRead()) {
			createPFileFromScratch();
		} else {
			logger.info(lang.entxt("PFR_PFILE_EXISTS", pFileLocation));
		}
		return pFileLocation;		
	}

	/**
	 * Creates the pfile from the database parameters, logging SQL and I/O errors.
	 * 
	 * @throws COM131
	 * @throws COM109
	 */
	private void createPFileFromScratch() throws COM131, COM109 {
		try {
			logger.info(lang.entxt("PFR_CREATING_FROM", "memory"));
			createPfileFromQuery();

			logger.info(lang.entxt("PFR_SIGNING_PFILE", pFileLocation,
					BootSettingConstants.UTILITY_NAME));
		} catch (SQLException e) {
			logger.error(lang.entxt("PFR_UNABLE_TO_CREATE_PFILE"), e,
					lang.txt("PFR_UNABLE_TO_CREATE_PFILE"));
		} catch (IOException e) {
			logger.error(lang.entxt("IOEXCEPTION_ERROR"), e, lang.txt("IOEXCEPTION_ERROR"));
		}
	}
	
	/**
	 * Extracts the non default parameters from v$parameter2 joined with v$spparameter.
 	 * 
	 * @return A multimap with the spfile content
	 * @throws SQLException if the SQL statement cannot be executed
	 * @throws COM109 if some instance of the cluster is not open
	 */
	public Multimap<String, String> spfileContent() throws SQLException, COM109 {
		logger.info(lang.entxt("START"));

		// capture instances that are not in OPEN status
		if (tInstances >= 2) {
			List<String> instanceNotOpen = sql.quickSQL("SELECT instance_name, status FROM SYS.GV$INSTANCE where status!='OPEN';");		
			if (!instanceNotOpen.isEmpty()) {
				logger.errorBoth("SPFILE_ERROR",instanceNotOpen.toString());
				logger.info(lang.entxt("STOP"));
				throw new COM109(new IllegalStateException(lang.entxt("SPFILE_ERROR", instanceNotOpen.toString())));
			}
		}
			
		String columnFormat = "column record format a12000;";
		Multimap<String, String> spfileContent = processRows(sql.quickSQL("CDB$ROOT",
				String.join(System.lineSeparator(), 
						columnFormat, 
						"with myTmp as (select instance_name from sys.gv$instance)",
						"select concat(concat(concat(vp.name || '" + queryDelimiter + "',",
							 "to_clob(replace(replace(nvl(vsp.value,''), chr(13), ''), chr(10), ' '))), ",
							 "concat(':_:' ||", 
							 		"nvl(vsp.isspecified,'NOSPF') || '" + queryDelimiter + "' ,",
							 		"to_clob(replace(replace(vp.value, chr(13), ''), chr(10), ' ')))) , ':_:' ||",
							 "nvl(vsp.sid,'NULL') || '" + queryDelimiter + "' ||",
							 "vp.type || '" + queryDelimiter + "' ) record",
						"from sys.v$parameter2 vp left outer join sys.v$spparameter vsp ",
							"on vp.name=vsp.name and (vsp.sid='*' or vsp.sid in (select instance_name from myTmp)) and vp.ordinal=vsp.ordinal",
						"where vp.isdefault = 'FALSE' or nvl(vsp.isspecified,'NOSPF')='TRUE' ",
						"order by vp.name,vp.ordinal;"), false));
		
		logger.info(lang.entxt("STOP"));
		return spfileContent;
	}

	/**
	 * Pfile summary using a hash of the collection provided to it.
	 * 
	 * @param input
	 *            parameter collection
	 * @return hash string
	 * @throws COM131
	 */
	public String summary(Multimap<String, String> input) throws COM131 {
		logger.info(lang.entxt("PFR_M1"));
		StringBuilder sb = new StringBuilder();
		input.createAsMap().forEach((key, values) -> sb.append(key).append(String.join(queryDelimiter, values)));
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-512");
			md.update(sb.toString().getBytes());
			byte[] digest = md.digest();
			String myHash = DatatypeConverter.printHexBinary(digest).toUpperCase();
			logger.info(lang.entxt("PFR_M2", myHash));
			return myHash;
		} catch (NoSuchAlgorithmException e) {
			logger.error(e.getMessage(), e);
			throw new COM131(e);
		}
	}

	/** Creates a new PFile executing the query and creating the file
	 * 
	 * @throws IOException
	 * @throws SQLException
	 * @throws COM131
	 * @throws COM109 if a data base exception thorws during the execution of spFileContent
	 */
	private void createPfileFromQuery() throws IOException, SQLException, COM131, COM109 {
		Multimap<String, String> spFileParameters = spfileContent();

		List<String> content = new ArrayList<>();
		for (String paramName : spFileParameters.keySet()) {
			for (String paramValue : spFileParameters.values(paramName)) {
				content.add(paramName + "=" + paramValue);
			}
		}

		final File file = new File(pFileLocation);
		final File dir = new File(file.getAbsoluteFile().getParent());
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw new IOException(lang.entxt("PFR_M3", dir.getAbsolutePath()));
			}
		}

		if (!file.createNewFile()) {
			throw new IOException(lang.entxt("PFR_M3", pFileLocation));
		}

		try (FileWriter fw = new FileWriter(file); BufferedWriter bw = new BufferedWriter(fw)) {
			bw.write("#" + BootSettingConstants.UTILITY_NAME.toLowerCase()
					+ " pfile " + new Date() + Constants.NEW_LINE);

			for (String line : ignoredParameters) {
				bw.write(String.format("#ignored[%s]", line));
				bw.newLine();
				bw.flush();
			}

			for (String line : content) {
				bw.write(line);
				bw.newLine();
				bw.flush();
			}			
		}

		final String contentHash = summary(spFileParameters);
		addSignatureToFile(pFileLocation, contentHash);
	}	

	/** Using the input generates a new valid PFile. It calls to not duplicate parameters for several instances in the same node.
	 * 
	 * @param in The input data
	 * @return A new multimap cleaned and ordered
	 */
	public Multimap<String, String> processRows(List<String> in) {
		convertStringRecordToPRecord(in);

		Multimap<String, String> output = MultimapLinkedList.create();
		
		// Filling main data structure
		for (Map.Entry<PRecord, Integer> record : dictionary.entrySet()) {
			PRecord pRecord = record.getKey();
			String value = pRecord.getParamValue();
			String param;
			if (tInstances <= 1) {
				param = pRecord.wrap();
			} else {
				int hits = record.getValue();
				if (hits == tInstances) {
					param = pRecord.starWrap();
				} else {
					param = pRecord.wrap();
				}
			}
			output.put(param, value);
		}
		
		// Filling the output map for order sensible parameters
		for (String key : orderSensibleParameters.keySet()) {
			output.putAll(key, orderSensibleParameters.values(key));
		}
		return output;

	}		

	/** This method converts the String rows to actual orcl sql representation of the parameters.
	 * 
	 * @param rawRows A list of string with the results of the oracle execution
	 */
	private void convertStringRecordToPRecord(List<String> rawRows) {
		dictionary.clear();
		orderSensibleParameters.clear();
		
		// oraagent-dummy check
		boolean isLocalListenerVSP = false;

		for (String row : rawRows) {
			String[] part = row.split(queryDelimiter);

			// a valid row has exactly six fields
			if (part.length != 6) {
				logger.info(lang.entxt("PFR_IGNORING_PARAMETER", part[0]));
				continue;
			}

			String type = part[5];
			boolean quoteValue = !(type.equals("3") || type.equals("6"));
			String pName = part[0];
			String spValue, pValue;
			String isSpecified = part[2];
			String instance = part[4].equals("NULL") ? "" : part[4];
			if (quoteValue) {
				// we should not trim parameters that will interpret blanks as valuable parameter value
				Matcher notTrimmable = parametersWithUntrimmableValues.matcher(part[0]);
				String auxSpValue = notTrimmable.find() ? part[1] : part[1].trim();
				spValue = "'" + auxSpValue + "'";
				pValue = formatValue(part[0], part[3]);
			} else {
				spValue = part[1].trim();
				pValue = part[3];
			}

			if (pValue.replace("'", "").trim().length() == 0 && !isSpecified.equalsIgnoreCase("TRUE")) {
				logger.info(lang.entxt("PFR_IGNORING_PARAMETER", pName));
				continue;
			}

			final String paramName;
			if (instance.length() > 0) {
				paramName = instance + "." + pName;
			} else {
				paramName = pName;
			}

			// Parameters that should be ignored are stored in the comment section
			// of the parameter file.

			Matcher matcher = parametersThatShouldBeIgnored.matcher(pName);
			if (matcher.find()) {
				final String entry;
				if (isSpecified.equalsIgnoreCase("TRUE")) {
					entry = paramName + "=" + spValue;
				} else {
					entry = paramName + "=" + pValue;
				}

				if (ignoredParameters.contains(entry)) {
					continue;
				}

				logger.info(lang.entxt("PFR_IGNORING_PARAMETER", pName));
				ignoredParameters.add(entry);
				continue;
			}

			// take the spfile value when specified there, otherwise the value in memory
			final String paramValue;
			if (isSpecified.equalsIgnoreCase("TRUE")) {
				paramValue = spValue;
			} else {
				paramValue = pValue;
			}

			Matcher order = orderSensibleParametersList.matcher(pName);
			if (order.find()) {
				orderSensibleParameters.put(paramName, paramValue);
			} else {
				// oraagent-dummy to be ignored in multi instances
				if (isLocalListenerVSP && pName.equalsIgnoreCase("local_listener")) {
					continue;
				}

				PRecord newRecord = new PRecord(instance, pName, paramValue);
				if (dictionary.containsKey(newRecord)) {
					dictionary.put(newRecord, dictionary.get(newRecord) + 1);
				} else {
					dictionary.put(newRecord, 1);
				}

				// oraagent-dummy check
				if (pName.equalsIgnoreCase("local_listener") && spValue.equalsIgnoreCase("'-oraagent-dummy-'")) {
					isLocalListenerVSP = true;
				}
			}
		}
	}

	/** The parameter value gets a quote to be a valid parameter or no.
	 * 
	 * @param pName The parameter name
	 * @param input The parameter value
	 * @return The formatted value (with quoted or not)
	 */
	private String formatValue(String pName, String input) {

		// format values
		final Matcher commaSeparatedMatcher = commaSeparatedValues.matcher(input);

		StringBuilder sb = new StringBuilder();
		boolean commaParameter = false;
		for (String expresion : parametersWhoseValueCanContainCommas) {
			String regex = "^" + expresion + "$";
			Matcher commaParamMatcher = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(pName);
			if (commaParamMatcher.matches()) {
				commaParameter = true;
				break;
			}
		}

		if (commaParameter) {
			sb.append("'").append(input).append("'");
		} else if (commaSeparatedMatcher.find()) {
			String[] values = input.split(",");
			for (String value : values) {
				sb.append("'").append(value.trim()).append("',");
			}
			sb.deleteCharAt(sb.length() - 1);
		} else {
			sb.append("'").append(input).append("'");
		}

		return sb.toString();
	}

	/** The provided sql file will have the contentHash inside
	 * 
	 * @param sourcePFile The pFile path
	 * @param contentHash The hash
	 * @throws IOException  if the file cannot be found to write 
	 */
	private void addSignatureToFile(String sourcePFile, String contentHash) throws IOException {
		final File f = new File(sourcePFile);
		Map<String, String> buildInfo = Settings.getInstance().getBuild();
		final String buildHash = buildInfo.getOrDefault("build.hash", "");
		final String date = new SimpleDateFormat("yyyyyMMddhhmmss").format(new Date());
		final String dbuiMark = "# DBUpgradeInspector["+date+"] hash["+buildHash+"] content[" + contentHash +"]" + Constants.NEW_LINE;
		try (Writer output = new BufferedWriter(new FileWriter(f, true))) {
		    output.append(dbuiMark);
		}
	}
	
	/** PRecord represent a dissected parameter.
	 *
	 */
	private static class PRecord implements Comparable<PRecord> {
		private final String prefix;
		private final String paramName;
		private final String paramValue;

		private PRecord(String prefix, String paramName, String paramValue) {
			this.prefix = prefix;
			this.paramName = paramName;
			this.paramValue = paramValue;
		}

		public String getPrefix() {
			return prefix;
		}

		public String getParamName() {
			return paramName;
		}

		public String getParamValue() {
			return paramValue;
		}

		public String wrap() {
			if (getPrefix().length() > 0) {
				return getPrefix() + "." + getParamName();
			} else {
				return getParamName();
			}
		}

		public String starWrap() {
			return "*." + getParamName();
		}

		@Override
		public String toString() {
			return getPrefix() + "." + getParamName() + "=" + getParamValue();
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(getPrefix() + getParamName() + getParamValue());
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof PRecord)) {
				return false;
			}

			PRecord record = (PRecord) obj;
			return Objects.equals(record.getPrefix(), getPrefix()) && Objects.equals(record.getParamName(), getParamName())
					&& Objects.equals(record.getParamValue(), getParamValue());
		}

		@Override
		public int compareTo(PRecord pRecord) {
			String thisKey = this.getParamName() + this.getPrefix();
			String otherKey = pRecord.getParamName() + pRecord.getPrefix();
			return thisKey.compareTo(otherKey);
		}
	}
}
