/*
 * Immutable inclusive range of integer durations, limited to 0 through MAX (0x00ffffff, the
 * largest 24-bit value).
 */
package com.gardedor.api.fdbc;

public final class DurationRange {

	private static final int MAX = 0x00ffffff;
	private final int from;
	private final int to;

	/**
	 * Spans the full 0..MAX range.
	 */
	public static final DurationRange UNBOUNDED = new DurationRange();

	private DurationRange() {
		this.from = 0;
		this.to = MAX;
	}

	public DurationRange(final int from, final int to) {
		// from must be at least 0 and to must be in 1..MAX, so (0, 0) is rejected and (5, 5) is
		// accepted.
		if (0 > from || 0 >= to || MAX < to) {
			throw new IllegalArgumentException();
		}
		if (from > to) {
			throw new IllegalArgumentException();
		}
		this.from = from;
		this.to = to;
	}

	public int getFrom() {
		return this.from;
	}

	public int getTo() {
		return this.to;
	}

	public boolean contains(final int dur) {
		return from <= dur && dur <= to;
	}

}
