package oracle.patch.apply;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import oracle.commons.config.Settings;
import oracle.commonx.helpers.ObjectSerializer;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

public class CheckSumStore {

	/**
	 * Path for the stored data.
	 */
	private final Path csdPath;

	/**
	 * List of Checksum Details, written
	 */
	private final List<CheckSumDetails> detailList;

	/**
	 * UpgLogger object for printing messages.
	 */
	private final UpgLogger logger;

	/**
	 * Language translation.
	 */
	private final Language lang = Language.getInstance();

	/**
	 * Singleton pattern.
	 */
	private static CheckSumStore instance = null;

	/**
	 * Constructor.
	 */
	private CheckSumStore() {

		this.detailList = new ArrayList<>();
		this.csdPath = Settings.getInstance().getAruPath().resolve(".csd");
		this.logger = oracle.commons.aru.AruUtils.getInstance().getAruLogger();
	}

	/**
	 * Obtain a singleton instance.
	 * 
	 * @return Class instance
	 */
	public static synchronized CheckSumStore getInstance() {

		if (instance != null) {
			return instance;
		}

		instance = new CheckSumStore();
		instance.init();

		return instance;
	}

	/**
	 * Records a checksum for a specific file, replacing any previous record for the
	 * same path.
	 * 
	 * @param path
	 *            Path Path of the file to record.
	 * @param checkSum
	 *            String Checksum value.
	 */
	public synchronized void record(final Path path, final String checkSum) {

		// Delete old path entries.
		detailList.removeIf(detail -> detail.getPath().equals(path.toString()));
		final CheckSumDetails details = new CheckSumDetails(path, checkSum);

		// No size, no add.
		if (details.getSize() != -1L) {
			this.detailList.add(details);
			logger.info(lang.entxt("LOG_ONE_VALUE", details));
		}

		write();
	}

	/**
	 * Verify whether the checksum calculation for a specific file can be skipped.
	 * It is skipped when if it is the same size and modification date is before the
	 * stored, and checksum values are the same.
	 * 
	 * @param path
	 *            Path to be verified
	 * @param checksum
	 *            String checksum Hexadecimal value
	 * @return boolean true if checksum can be skipped
	 */
	public synchronized boolean skipChecksum(final Path path, final String checksum) {

		// Get Path
		final Optional<CheckSumDetails> detailsO = detailList.stream()
				.filter(detail -> detail.getPath().equals(path.toString())).findAny();

		if (!detailsO.isPresent())
			return false; // Not found

		// get the file attributes. If they can't be read, don't skip
		final Instant lastModifiedTime;
		final long size;
		try {

			lastModifiedTime = Files.getLastModifiedTime(path).toInstant();
			size = Files.size(path);

		} catch (IOException e) {
			return false;
		}

		// Checks are verified, same size, checksum and lastmod before record creation

		final CheckSumDetails details = detailsO.get();
		final boolean skipCheckSum = (details.getSize() == size)
				&& checksum.equalsIgnoreCase(details.getRecordedChecksum())
				&& lastModifiedTime.isBefore(details.getRecordInstant());

		this.logger.info(lang.entxt("LOG_TWO_VALUES", path, (skipCheckSum)));
		return skipCheckSum;
	}

	// *****************************************************************************
	// Internal methods
	// *****************************************************************************

	/**
	 * Initialization Deserialize previous object files.
	 */
	private void init() {

		// Only init if is there something
		if (!Files.exists(csdPath)) {
			return;
		}

		try {
			@SuppressWarnings("unchecked")
			final List<CheckSumDetails> deserialize = (List<CheckSumDetails>) ObjectSerializer.deserialize(csdPath.toString(), logger);
			this.detailList.addAll(deserialize);
		} catch (IOException e) {

		}

	}

	/**
	 * Write the data in the serialized format.
	 */
	private void write() {

		try {
			ObjectSerializer.serialize(detailList, csdPath.toString(), logger);
		} catch (IOException e) {

		}

	}

	// *****************************************************************************
	// Testing methods
	// *****************************************************************************

	/**
	 * Testing method. Reset the instance.
	 */
	static void reset() {
		instance = null;
	}

	/**
	 * Testing method List<CheckSumDetails> detailList
	 * 
	 * @return List<CheckSumDetails> detailList
	 */
	List<CheckSumDetails> getDetailList() {
		return this.detailList;
	}

}
