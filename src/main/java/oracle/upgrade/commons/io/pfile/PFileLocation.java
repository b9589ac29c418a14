package oracle.upgrade.commons.io.pfile;

import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.commons.pojo.CommonConfig;
import oracle.commonx.io.pfile.PFileScope;

/** PFileLocation get the pfile location from configuration
 *
 */

public class PFileLocation {
	
	private PFileLocation() {
		super();
	}
	
	/** The before upgrade pfile location
	 * 
	 * @param config The common configuration
	 * @return The before pfile complete location
	 */
	public static String getBeforePFileLocation(CommonConfig config) {
		return PFileScope.BEFORE_UPGRADE.getFullPFileLocation(config);
	}
	
	/** The before upgrade pfile
	 * 
	 * @param config The common configuration
	 * @return The before pfile
	 */
	public static Path getBeForePFile(CommonConfig config) {
		return Paths.get(getBeforePFileLocation(config));
	}
	
	/** The during upgrade pfile location
	 * 
	 * @param config The common configuration
	 * @return The during upgrade pfile complete location
	 */
	public static String getDuringPFileLocation(CommonConfig config) {
		return PFileScope.DURING_UPGRADE.getFullPFileLocation(config);
	}
	
	/** The during upgrade pfile
	 * 
	 * @param config The common configuration
	 * @return The during upgrade pfile
	 */
	public static Path getDuringPFile(CommonConfig config) {
		return Paths.get(getDuringPFileLocation(config));
	}
	
	/** The after upgrade pfile location
	 * 
	 * @param config The common configuration
	 * @return The after upgrade pfile complete location
	 */
	public static String getAfterPFileLocation(CommonConfig config) {
		return PFileScope.AFTER_UPGRADE.getFullPFileLocation(config);
	}
	
	/** The after upgrade pfile
	 * 
	 * @param config The common configuration
	 * @return The after upgrade pfile
	 */
	public static Path getAfterPFile(CommonConfig config) {
		return Paths.get(getAfterPFileLocation(config));
	}
}
