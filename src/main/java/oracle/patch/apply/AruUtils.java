package oracle.patch.apply;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;

import oracle.commons.aru.metadata.AruRelease;
import oracle.commons.aru.rest.AruRestServices;
import oracle.commons.aru.rest.MetadataBuilder;
import oracle.commons.config.Settings;
import oracle.commons.utils.errors.HTTP100;
import oracle.commons.utils.errors.XML100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;

import org.xml.sax.SAXException;

/**
 * Utility functions for communicating with the ARU website. <br>
 * <br>
 */
public class AruUtils {

	// Language
	private static final Language lang = Language.getInstance();

	/**
	 * Private constructor.
	 */
	private AruUtils() {

	}

	/**
	 * Converts AUTOPATCH platform and RU version into the ARU release id.
	 * 
	 * @param config
	 *            AUTOPATCH PatchConfig object
	 * @param ruVersion
	 *            RU version e.g. 12.2.0.1.191015
	 * @param logger
	 *            UpgLogger
	 * 
	 * @return Optional<String> ARU Release Id (relid); Optional.empty if no ARU
	 *         Release Id found
	 * 
	 * @throws HTTP100
	 * @throws XML100
	 */
	public static Optional<String> getAruReleaseIdForTargetRU(final PatchConfig config, final String ruVersion,
			final UpgLogger logger) throws HTTP100, XML100 {

		logger.info(lang.entxt("START"));

		final Pattern filter = config.getAruPlatformDetails().getRuDescriptionPattern(ruVersion);

		return getAruReleaseIdFromPattern(filter, logger);
	}

	/**
	 * Finds the general ARU release id for a target database version.
	 * 
	 * @param targetVersion
	 *            Database Version (12.2.0.1.N, 12.1.0.2.N, 11.2.0.4.N)
	 * 
	 * @param logger
	 *            Logger instance.
	 * 
	 * @return Optional<String> ARU Release Id (relid); Optional.empty if no ARU
	 *         Release Id found
	 * 
	 * @throws HTTP100
	 * @throws XML100
	 */
	public static Optional<String> getGeneralAruReleaseIdForTarget(final String targetVersion, final UpgLogger logger)
			throws HTTP100, XML100 {

		logger.info(lang.entxt("START"));

		final Pattern filter = Pattern.compile(String.format("^Oracle Database %s[\\d.]+$", targetVersion));

		return getAruReleaseIdFromPattern(filter, logger);

	}

	/**
	 * Takes a description Pattern looks up the Aru releases and finds matching id.
	 * 
	 * @param pattern
	 *            Pattern representing which description result is accepted to pick
	 *            the ID List of AruRelease objects.
	 * 
	 * @param logger
	 *            Logger instance.
	 * 
	 * @return Optional<String> ARU Release Id (relid); Optional.empty if no ARU
	 *         Release Id found
	 * 
	 * @throws HTTP100
	 * @throws XML100
	 */
	private static Optional<String> getAruReleaseIdFromPattern(final Pattern pattern, final UpgLogger logger)
			throws HTTP100, XML100 {

		logger.info(lang.entxt("START"));

		final Optional<AruRelease> relid;

		// Look in cache

		final Optional<AruRelease> aruReleaseFromCache = AruRelease.getReleaseFromPatternCache(pattern);

		if (aruReleaseFromCache.isPresent()) { // In Cache found

			relid = aruReleaseFromCache;

		} else {

			// Not in cache, look in metadata

			final List<AruRelease> aruReleases = getAruReleaseIdsFromMetadata(pattern, logger);

			if (aruReleases.isEmpty()) {

				relid = Optional.empty();

			} else {

				// Take the first matching release
				relid = Optional.of(aruReleases.get(0));
			}
		}

		final Optional<String> aruReleaseId = relid.map(AruRelease::getId);

		logger.info(lang.entxt("LOG_ONE_VALUE", aruReleaseId)); // Debug

		return aruReleaseId;

	}

	/**
	 * Tries to obtain metadata information from ARU releases. If metadata file is
	 * not found or contains no information it requests it and parses the result for
	 * the specific release formal name pattern.
	 * 
	 * @param regexPattern
	 *            A pattern for the accepted release description of the search.
	 * 
	 * @param logger
	 *            Logger instance.
	 * 
	 * @return List<AruRelease> A list of releases.
	 * 
	 * @throws XML100
	 * @throws HTTP100
	 */
	public static List<AruRelease> getAruReleaseIdsFromMetadata(final Pattern regexPattern, final UpgLogger logger)
			throws HTTP100, XML100 {

		logger.info(lang.entxt("START"));

		final Path metadataPath = Settings.getInstance().getAruPath().resolve("aru_releases.xml");
		final boolean metadataFileExists = Files.exists(metadataPath);

		// The metadata is requested only when the file is missing
		final List<AruRelease> aruRelease = parseMetadata(metadataPath, regexPattern, !metadataFileExists, logger);

		if (!aruRelease.isEmpty()) {

			logger.info(lang.entxt("LOG_ONE_VALUE", aruRelease)); // Debug
			return aruRelease;

		}

		/*
		 * There is either a problem with metadata or parsing. Both cases metadata
		 * should be reloaded.
		 * 
		 * Delete the metadata and recurse after that to request again the file (if
		 * file existed before).
		 */

		try {

			Files.deleteIfExists(metadataPath);

		} catch (IOException e) {

			logger.warn(lang.entxt("UNEXPECTED_ERR"), e);
		}

		return metadataFileExists ? getAruReleaseIdsFromMetadata(regexPattern, logger) : aruRelease;
	}

	/**
	 * Parse aru-releases data.
	 * 
	 * @param metadataPath
	 *            Path Path to metadata file
	 * @param regexPattern
	 *            Pattern represents the value which we try to parse the xml for.
	 * @param refresh
	 *            boolean if true creates a new metadata file
	 * @param logger
	 *            UpgLogger
	 * 
	 * @return The List<AruRelease> collection
	 * 
	 * @throws HTTP100
	 * @throws XML100
	 */
	private static List<AruRelease> parseMetadata(final Path metadataPath, final Pattern regexPattern,
			final boolean refresh, final UpgLogger logger) throws HTTP100, XML100 {

		if (refresh) {

			// Create the new metadata file
			final AruRestServices ars = AruRestServices
					.metadata(new MetadataBuilder().setTable(MetadataBuilder.MetadataTable.RELEASES));
			ars.createFile(metadataPath);
		}

		try {

			return AruRelease.releases(metadataPath).stream()
					.filter(a -> regexPattern.matcher(a.getFormalName()).matches()).peek(a -> logger.info(a.toString()))
					.collect(Collectors.toList());

		} catch (ParserConfigurationException | IOException | SAXException e) {

			throw new XML100(e);
		}

	}

}
