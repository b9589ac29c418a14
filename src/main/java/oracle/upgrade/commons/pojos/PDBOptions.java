/*
 * Holds a fixed set of PDB conversion settings that can only be filled from a PDBOptionsBuilder.
 * Each value is copied once in the constructor and then only read through getters. Because the
 * fields are final, changing the builder after build() leaves an existing instance unchanged.
 * toString prints all six values in "name [value]" form for logging.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;

public class PDBOptions implements Serializable {

  private static final long serialVersionUID = 6122059824228730947L;

  private final String targetName;
  private final PdbConversionOption conversionOption;
  private final boolean keepSourcePdb;
  private final int pdbParallelClause;

  private final boolean isNonCdbToPdbRequired;
  private final boolean isKeepPdbSaveState;

  /**
   * Package-private, so callers outside the package must go through PDBOptionsBuilder.build().
   * keepSourcePdb is read straight from the builder's package-private field because the builder
   * has no getter for it.
   */
  PDBOptions(PDBOptionsBuilder builder) {
    this.targetName = builder.getTargetName();
    this.conversionOption = builder.getConversionOption();
    this.keepSourcePdb = builder.keepSourcePdb;
    this.pdbParallelClause = builder.getParallelCreationClause();
    this.isNonCdbToPdbRequired = builder.isNonCdbToPdbRequired();
    this.isKeepPdbSaveState = builder.isKeepPdbSaveState();
  }

  public String getTargetName() {
    return targetName;
  }

  public int getPdbParallelClause() {
    return pdbParallelClause;
  }

  public PdbConversionOption getConversionOption() {
    return conversionOption;
  }

  public boolean isKeepSourcePdb() {
    return keepSourcePdb;
  }

  public boolean isNonCdbToPdbRequired() {
    return isNonCdbToPdbRequired;
  }

  public boolean isKeepPdbSaveState() {
    return isKeepPdbSaveState;
  }

  @Override
  public String toString() {
    // conversionOption is printed through PdbConversionOption.toString, which gives its
    // copy/nocopy expression. An unset option prints as "null".
    return "targetName [" + this.getTargetName() + "] " + "conversionOption [" +
            this.getConversionOption() + "] " + "keepSourcePdb [" + this.isKeepSourcePdb() +
            "] pdbParallelClause [" + this.pdbParallelClause + "] " +
            "isNonCdbToPdbRequired [" + this.isNonCdbToPdbRequired + "] " + "keepPdbSaveState [" +
            this.isKeepPdbSaveState() + "]";
  }
}
