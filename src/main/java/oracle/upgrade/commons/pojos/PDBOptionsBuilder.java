/*
 * Fluent builder for PDBOptions. Call newBuilder(), chain any setters (each returns this), then
 * call build(). Unset values keep their defaults: targetName and conversionOption are null,
 * keepSourcePdb is false, the parallel clause is 0, the non-CDB flag is false and keepPdbSaveState
 * is true. build() may be called many times, and each call takes a snapshot of the current values.
 */
package oracle.upgrade.commons.pojos;

import java.util.Locale;

public class PDBOptionsBuilder {
  private String targetName;
  private PdbConversionOption conversionOption;
  /**
   * Package-private so the PDBOptions constructor can read it directly, since there is no getter
   * for it.
   */
  boolean keepSourcePdb = false;
  int parallelCreationClause = 0;

  private boolean isNonCdbToPdbRequired = false;
  /**
   * Defaults to true, unlike the other boolean settings, so it stays on unless
   * setKeepPdbSaveState(false) is called.
   */
  private boolean isKeepPdbSaveState = true;

  private PDBOptionsBuilder() {
  }

  public static PDBOptionsBuilder newBuilder() {
    return new PDBOptionsBuilder();
  }

  public PDBOptionsBuilder targetName(String val) {
    // Upper-cased with Locale.ENGLISH so the result does not depend on the default locale; for
    // example, "pdb1" becomes "PDB1". A null value throws NullPointerException.
    targetName = val.toUpperCase(Locale.ENGLISH);
    return this;
  }

  public PDBOptionsBuilder pdbConversionOption(PdbConversionOption val) {
    conversionOption = val;
    return this;
  }

  public PDBOptionsBuilder setKeepSourcePdb(boolean keepSourcePdb) {
    this.keepSourcePdb = keepSourcePdb;
    return this;
  }

  public PDBOptionsBuilder setNonCdbToPdbRequired(boolean isNonCdbToPdbRequired) {
    this.isNonCdbToPdbRequired = isNonCdbToPdbRequired;
    return this;
  }

  public PDBOptionsBuilder setPdbParallelCreation(int val) {
    // Stored without any range check, so zero or negative values pass through to PDBOptions
    // unchanged.
    parallelCreationClause = val;
    return this;
  }

  public PDBOptionsBuilder setKeepPdbSaveState(boolean isKeepPdbSaveState) {
    this.isKeepPdbSaveState = isKeepPdbSaveState;
    return this;
  }

  public PDBOptions build() {
    return new PDBOptions(this);
  }

  public String getTargetName() {
    return targetName;
  }

  public PdbConversionOption getConversionOption() {
    return conversionOption;
  }

  public int getParallelCreationClause() {
    return parallelCreationClause;
  }

  public boolean isNonCdbToPdbRequired() {
    return isNonCdbToPdbRequired;
  }

  public boolean isKeepPdbSaveState() {
    return isKeepPdbSaveState;
  }
}
