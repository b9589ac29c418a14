/*
 * Times one stage of work. The start time is captured when the mark is created, and the end time
 * is captured when setEnd is called. An optional throwable records how the stage failed. An empty
 * end means the stage has not been closed yet.
 */
package oracle.commonx.pojos;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Optional;

public class Mark<STAGE> implements Serializable {
	private static final long serialVersionUID = -3201048117594716658L;

	private final STAGE stage;
	private final LocalDateTime start;
	private LocalDateTime end = null;
	private Throwable exception = null;

	public Mark(STAGE stage) {
		this.stage = stage;
		this.start = LocalDateTime.now();
	}

	public Optional<LocalDateTime> getStart() {
		// The start is always set by the constructor, so this Optional is never empty.
		return Optional.of(start);
	}

	public Optional<LocalDateTime> getEnd() {
		return Optional.ofNullable(end);
	}

	public void setEnd() {
		// Each call overwrites the end time with the current moment, so only the latest call
		// counts.
		end = LocalDateTime.now();
	}

	public STAGE getStage() {
		return stage;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	public Optional<Throwable> getException() {
		return Optional.ofNullable(exception);
	}

	@Override
	public String toString() {
		return new StringBuilder().append("Mark{").append("stage=").append(stage).append(", ").append("start=")
				.append(start).append(", ").append("end=").append(end).append(", ").append("exception=")
				.append(exception != null ? exception.getMessage() : null).append('}').toString();
	}
}
