/*
 * Common base type for validations attached to patch job stages.
 */
package oracle.patch.dispatcher.def;

import oracle.commons.dispatcher.JobStageValidation;

public abstract class PatchJobValidation implements JobStageValidation {

}
