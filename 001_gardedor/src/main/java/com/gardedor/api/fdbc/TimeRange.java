/*
 * Immutable time interval stored as epoch milliseconds, with matching Instant views, built from
 * longs, Instants or Dates. UNBOUNDED is encoded as from = to = 0, which contains treats as
 * matching every time. Equality and hashing use only the two millisecond values.
 */
package com.gardedor.api.fdbc;

import java.time.Instant;
import java.util.Date;

public final class TimeRange {

	private final long from;
	private final long to;

	private final Instant fromInstant;
	private final Instant toInstant;

	public static final TimeRange UNBOUNDED = new TimeRange();

	/**
	 * Both ends are zero and the two Instants are the same object. The long and Instant
	 * constructors reject to <= 0, so they cannot produce this pair.
	 */
	private TimeRange() {
		this.from = 0L;
		this.to = 0L;
		this.fromInstant = Instant.ofEpochMilli(this.from);
		this.toInstant = this.fromInstant;
	}

	public TimeRange(final long from, final long to) {
		// from must be at least 0, to must be positive and from must not exceed to. So (0, 1000)
		// and (1000, 1000) pass, and (-1, 10) throws.
		if (0L > from || 0L >= to) {
			throw new IllegalArgumentException();
		}
		if (from > to) {
			throw new IllegalArgumentException();
		}
		this.from = from;
		this.to = to;
		this.fromInstant = Instant.ofEpochMilli(this.from);
		this.toInstant = Instant.ofEpochMilli(this.to);
	}

	public TimeRange(final Instant from, final Instant to) {
		if (null == from || null == to) {
			throw new IllegalArgumentException();
		}
		// The order is checked on the Instants before they are converted to milliseconds.
		if (from.isAfter(to)) {
			throw new IllegalArgumentException();
		}
		this.from = from.toEpochMilli();
		this.to = to.toEpochMilli();
		// Only the end must be after the epoch. A from before the epoch is accepted here, unlike
		// in the long constructor.
		if (0L >= this.to) {
			throw new IllegalArgumentException();
		}
		this.fromInstant = from;
		this.toInstant = to;
	}

	public TimeRange(final Date from, final Date to) {
		// Only null and order are checked here, with no sign checks on the millisecond values.
		if (null == from || null == to) {
			throw new IllegalArgumentException();
		}
		if (from.after(to)) {
			throw new IllegalArgumentException();
		}
		this.from = from.getTime();
		this.to = to.getTime();
		this.fromInstant = Instant.ofEpochMilli(this.from);
		this.toInstant = Instant.ofEpochMilli(this.to);
	}

	public long getFrom() {
		return this.from;
	}

	public long getTo() {
		return this.to;
	}

	public Instant getFromInstant() {
		return this.fromInstant;
	}

	public Instant getToInstant() {
		return this.toInstant;
	}

	public boolean contains(final long t) {
		// The all-zero pair is the UNBOUNDED marker, so any t, even a negative one, is contained.
		if ((0 == from) && (0 == to)) {
			return true;
		}
		// Both ends are inclusive: (100, 200) contains 100 and 200 but not 201.
		return from <= t && t <= to;
	}

	@Override
	public int hashCode() {
		// The sum is truncated to int. Equal from/to pairs give equal sums, which keeps this
		// consistent with equals.
		return (int) (from + to);
	}

	@Override
	public boolean equals(final Object obj) {
		// instanceof is false for null, so equals(null) returns false.
		if (!(obj instanceof TimeRange)) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		final TimeRange o = (TimeRange) obj;
		return o.from == this.from && o.to == this.to;
	}

	@Override
	public String toString() {
		// Date.toString uses the default time zone, so UNBOUNDED prints the epoch at both ends.
		return "FROM: " + new Date(this.from) + " TO: " + new Date(this.to);
	}

}
