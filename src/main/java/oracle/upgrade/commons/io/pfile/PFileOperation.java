package oracle.upgrade.commons.io.pfile;

/**
 * This enum specifies the operation that will be done with a pfile property.<br>
 * Operations are:<br>
 * ADD: To add a new pfile property. If the property already exists then the 
 * operation is not done.<br>
 * DELETE: To delete an existing pfile property. If the property not exists then 
 * the operation is not done.<br>
 * UPDATE: To update an existing pfile property. If the property not exists then 
 * the operation is not done.<br>
 * UPDATE_OR_ADD: To update or add a pfile property. If the property already 
 * exists then only the value is updated, otherwise the property is added.<br>
 *
 */
public enum PFileOperation {
	
	/** To add a new pfile property. If the property already exists then the 
	 * operation is not done.
	 */
	ADD,
	
	/** To update an existing pfile property. If the property not exists then the 
	 * operation is not done.
	 */
	UPDATE,
	
	/** To delete an existing pfile property. If the property not exists then the 
	 * operation is not done.
	 */
	DELETE,
	
	/** To update or add a pfile property. If the property already exists then 
	 * only the value is updated, otherwise the property is added.
	 */
	UPDATE_OR_ADD,
	
	/** To update if greater. If the property already exists then 
	 * only the value is updated.
	 */
	UPDATE_IF_GREATER
	
}
