/*
 * Run status that only passes either the settings or a saved JSON form on to the shared base
 * class.
 */
package oracle.upgrade.autoupgrade.utils.progress.pojos;

import javax.json.JsonObject;

import oracle.commons.config.CommonSettings;
import oracle.commons.utils.progress.pojos.CommonStatus;

public class Status extends CommonStatus {
	public Status(CommonSettings<?,?,?> settings) {
		super(settings);
	}
	
	public Status(JsonObject status) {
		super(status);
	}
}
