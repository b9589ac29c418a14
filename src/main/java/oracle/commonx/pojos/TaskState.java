/*
 * Lists task life-cycle states, of which FINISHED and FAILED count as done.
 */
package oracle.commonx.pojos;

public enum TaskState {
	QUEUED, PREPARING, IN_PROGRESS, FINISHED, FAILED;

	public boolean isDone() {
		return this == FINISHED || this == FAILED;
	}
}
