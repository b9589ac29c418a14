package oracle.upgrade.commons.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/** ZipTask unzip a zip files
 *
 *
 */

public class ZipTask {
	private final Language lang = Language.getInstance();
	private final UpgLogger logger;
	private final Path zipFilePath;
	private final Path targetDirPath;

	private ZipTask(Path zipFilePath, Path targetDirPath, UpgLogger logger) {
		this.logger = logger;
		this.zipFilePath = zipFilePath;
		this.targetDirPath = targetDirPath;
	}

	public static ZipTask of(Path zipFile, Path targetDir, UpgLogger logger) {
		return new ZipTask(zipFile, targetDir, logger);
	}

	/** Unzips the selected zip file to the target directory
	 *
	 * @throws IOException
	 */
	public void unzip() throws IOException {

		logger.info(lang.entxt("START"));
		
		if (!validZipFile()) {
			throw new IOException(lang.txt("ZT_M1", zipFilePath.toString()));
		}
		
		Files.createDirectories(targetDirPath);

		// buffer for read and write data to file
		int bufferSize = 4096;
		byte[] buffer = new byte[bufferSize];

		try (
			FileInputStream fis = new FileInputStream(zipFilePath.toFile());
			ZipInputStream zis = new ZipInputStream(fis);
		) {
			ZipEntry zipEntry = zis.getNextEntry();
			while (zipEntry != null) {
				File newFile = newFile(targetDirPath.toFile(), zipEntry);
				// extract directories if they exist in zip
				if (zipEntry.isDirectory()) {
					createDir(newFile);
				} else {
					// create directories to create in case they don't exist in the zip entry
					File parent = newFile.getParentFile();
					createDir(parent);

					// write file content
					try (
						FileOutputStream fos = new FileOutputStream(newFile); 	
					) {
						int len;
						while ((len = zis.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
					}
				}
				zipEntry = zis.getNextEntry();
			}

		}

		logger.info(lang.entxt("END"));
	}

	/** Tries to create the directory and fails if the directory where not created
	 *
	 * @param directory The directory to be created
	 *
	 * @throws IOException Thrown if the directory where not created
	 */
	private void createDir(File directory) throws IOException {
		// mkdirs create all parent directories
		if (!directory.isDirectory() && !directory.mkdirs()) {
			 //catch case when another process creates the directory
			if (!Files.exists(directory.toPath())) {
				throw new IOException(lang.entxt("ZT_M3", directory.getAbsolutePath()));
			}
		}
	}

	/** The new File for destinationDir and the ZipEntry
	 *
	 * @param destinationDir
	 * @param zipEntry
	 * @return a new File destinationDir and the ZipEntry
	 * @throws IOException Thrown when zip entry is outside the target directory
	 */
	private File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
		File destFile = new File(destinationDir, zipEntry.getName());

		String destDirPath = destinationDir.getCanonicalPath();
		String destFilePath = destFile.getCanonicalPath();

		//reject entries that resolve outside the target directory (zip slip)
		if (!destFilePath.startsWith(destDirPath + File.separator)) {		 
			throw new IOException(lang.entxt("ZT_M2", zipEntry.getName()));
		}

		return destFile;
	}

	/** Validates if the zip file is valid
	 *
	 * @return true if the zip file is valid
	 */
	private boolean validZipFile() {
		if (Files.isDirectory(zipFilePath)) {
			return false;
		}

		final long ZIP_SIGNATURE = 0x504B0304;
		final long ZIP_EMPTY_FILE = 0x504B0506;
		final long ZIP_SPANNED_FILE = 0x504B0708;

		final String mode = "r";

		try (
			RandomAccessFile raf = new RandomAccessFile(zipFilePath.toFile(), mode);
			) {
			final long firsBytes = raf.readInt();
			return firsBytes != ZIP_EMPTY_FILE && firsBytes != ZIP_SPANNED_FILE
					&& firsBytes == ZIP_SIGNATURE;
		} catch (IOException e) {
			return false;
		}
	}
}
