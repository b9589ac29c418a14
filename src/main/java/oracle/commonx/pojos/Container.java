/*
 * Describes one database container, built from string fields and parsed into numbers on
 * construction. Flags record its application-container role, and a priority value is kept with
 * them. The role flags decide which UpgradeLevel the container belongs to. "N/A" acts as a marker
 * for an absent GUID or application root ID. Only the plugged-in flag can change after creation.
 */
package oracle.commonx.pojos;

import java.io.Serializable;
import java.util.Optional;

import oracle.commons.pojo.UpgradeLevel;

public class Container implements Serializable {
	private static final long serialVersionUID = -343922934843515235L;

	private final int conId;
	private final long dbid;
	private final String guid;
	private final String name;

	private final boolean isApplicationRoot;
	private final boolean isApplicationPDB;
	private final boolean isApplicationSeed;
	private final int applicationRootConID;
	private final boolean isApplicationRootClone;
	private final boolean isProxyPdb;
	private final int pdbPriorityValue;
	/**
	 * This is not set by either factory; it starts false and changes only through setPluggedIn.
	 */
	private boolean pluggedIn = false;

	/**
	 * The numeric strings must parse, or Integer/Long parsing throws NumberFormatException. A null
	 * string fails the same way.
	 */
	private Container(String conId, String dbid, String guid, String name, boolean isApplicationRoot,
			boolean isApplicationPDB, boolean isApplicationSeed, String applicationRootConID,
			boolean isApplicationRootClone, boolean isProxyPdb, String pdbPriorityValue) {
		this.conId = Integer.parseInt(conId);
		this.dbid = Long.parseLong(dbid);
		this.guid = guid;
		this.name = name;
		this.isApplicationRoot = isApplicationRoot;
		this.isApplicationPDB = isApplicationPDB;
		this.isApplicationSeed = isApplicationSeed;
		// "N/A" is stored as -1, which the getters and isApplicationRootNotClone treat as having
		// no application root.
		this.applicationRootConID = applicationRootConID.equals("N/A") ? -1 : Integer.parseInt(applicationRootConID);
		this.isApplicationRootClone = isApplicationRootClone;
		this.isProxyPdb = isProxyPdb;
		this.pdbPriorityValue = Integer.parseInt(pdbPriorityValue);
	}

	public static Container newContainer(String conId, String dbid, String guid, String name,
			boolean isApplicationRoot, boolean isApplicationPDB, boolean isApplicationSeed,
			String applicationRootConID, boolean isApplicationRootClone, boolean isProxyPdb, String pdbPriorityValue) {
		return new Container(conId, dbid, guid, name, isApplicationRoot, isApplicationPDB, isApplicationSeed,
				applicationRootConID, isApplicationRootClone, isProxyPdb, pdbPriorityValue);
	}

	public static Container newNonCDBInstance(String name, String dbid, String guid) {
		// A non-CDB gets container ID 0, priority 0, no application root and no application roles.
		// Its upgrade level is therefore ONE_PDBS_AND_APPROOT.
		return new Container("0", dbid, guid, name, false, false, false, "N/A", false, false, "0");
	}

	public String getName() {
		return name;
	}

	public boolean isApplicationRoot() {
		return isApplicationRoot;
	}

	public boolean isApplicationRootNotClone() {
		// This is true only for an application root that is not a clone and has no parent root ID.
		// A root that also carries an ID such as "3" fails this test.
		return isApplicationRoot && !isApplicationRootClone && applicationRootConID == -1;
	}

	public boolean isApplicationPDB() {
		return isApplicationPDB;
	}

	public boolean isApplicationSeed() {
		return isApplicationSeed;
	}

	/**
	 * Application seeds are excluded here as well, so a seed never takes the first branch of
	 * getUpgradeLevel.
	 */
	public boolean isNotAnApplicationPDB() {
		return !isApplicationRoot && !isApplicationRootClone && !isApplicationPDB && !isApplicationSeed;
	}

	public Optional<Integer> getApplicationRootConID() {
		return applicationRootConID == -1 ? Optional.empty() : Optional.of(applicationRootConID);
	}

	public boolean isApplicationRootClone() {
		return isApplicationRootClone;
	}

	public int getConId() {
		return conId;
	}

	public long getDbid() {
		return dbid;
	}

	public Optional<String> getGuid() {
		// This compares against the "N/A" marker, so a null GUID would throw NullPointerException
		// here.
		return guid.equals("N/A") ? Optional.empty() : Optional.of(guid);
	}

	public boolean isPluggedIn() {
		return pluggedIn;
	}

	public boolean isProxyPdb() {
		return isProxyPdb;
	}

	public int getPdbPriorityValue() {
		return pdbPriorityValue;
	}

	public void setPluggedIn(boolean pluggedIn) {
		this.pluggedIn = pluggedIn;
	}

	/**
	 * Checks run in a fixed order. Plain PDBs and original application roots go to level one,
	 * clones go to level two, and application PDBs go to level four. For example, a clone that is
	 * also flagged as an application PDB returns TWO_APPROOT_CLONES, because the clone check comes
	 * first.
	 */
	public UpgradeLevel getUpgradeLevel() {
		if (isNotAnApplicationPDB() || isApplicationRootNotClone()) {
			return UpgradeLevel.ONE_PDBS_AND_APPROOT;
		}

		if (isApplicationRootClone()) {
			return UpgradeLevel.TWO_APPROOT_CLONES;
		}

		if (isApplicationPDB()) {
			return UpgradeLevel.FOUR_APP_PDBS;
		}

		// This is reached, for instance, by a seed that is neither root, clone nor application
		// PDB. It is also reached by a non-clone root that carries a root ID.
		throw new IllegalStateException();
	}

	@Override
	public String toString() {
		return new StringBuilder().append("Container {").append("name [").append(name).append("]").append(" ")
				.append("conId [").append(conId).append("]").append(" ").append("dbid [").append(dbid).append("]")
				.append(" ").append("guid [").append(guid).append("]").append(" ").append("pluggedIn [")
				.append(pluggedIn).append("]").append(" ").append("isApplicationRoot [").append(isApplicationRoot)
				.append("]").append(" ").append("isApplicationPDB [").append(isApplicationPDB).append("]").append(" ")
				.append("isApplicationSeed [").append(isApplicationSeed).append("]").append(" ")
				.append("applicationRootConID [").append(applicationRootConID).append("]").append(" ")
				.append("isApplicationRootClone [").append(isApplicationRootClone).append("]").append(" ")
				.append("isProxyPdb [").append(isProxyPdb).append("]").append(" ").append("pdbPriorityValue [")
				.append(pdbPriorityValue).append("]}").toString();
	}
}
