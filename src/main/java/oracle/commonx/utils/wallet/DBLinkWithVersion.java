package oracle.commonx.utils.wallet;

import oracle.upgrade.autoupgrade.utils.pojos.DBLink;

/**
 * Provides a DBLink together with the version of the database behind it.
 */
public interface DBLinkWithVersion {

  DBLink getDbLink();

  String getDbVersion();
}
