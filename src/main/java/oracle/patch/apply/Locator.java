package oracle.patch.apply;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import oracle.commons.utils.errors.CommonException;
import oracle.patch.config.PatchConfig;

/**
 * This class represents methods for locating patches based on a specific criteria.
 * These methods include
 * <ul>
 *     <li>Patches to download</li>
 *     <li>Details of broken rules</li>
 * </ul>
 *
 */

public interface Locator<T> {

	/**
	 * Gets the patches that need to be downloaded to build the patch list.
	 * 
	 * @param config PatchConfig object containing initialization data
	 * @return List of patches to download.
	 * @throws IOException 
	 * @throws CommonException 
	 */
	public List<T> getFilesToDownload(PatchConfig config) throws CommonException, IOException;
	
	/**
	 * Gets the details of the broken rules in English
	 *
	 * @return Details of the broken rules, if any.
	 */
	public Optional<String> getBrokenRuleDetailsEN();
	
	/**
	 * Gets the details of the broken rules, translated
	 *
	 * @return Details of the broken rules, if any.
	 */
	public Optional<String> getBrokenRuleDetails();

}
