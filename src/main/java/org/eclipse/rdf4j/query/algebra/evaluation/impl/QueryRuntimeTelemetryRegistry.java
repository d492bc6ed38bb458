/*
 * Collects execution counters from query-model nodes into one process-wide map keyed by the node's
 * structural shape, and reports rounded per-shape averages back for any tuple expression of the
 * same shape. record builds the key, adds every non-negative counter to a sum and a sample count,
 * and, for a filter directly over a statement pattern, also credits the pattern's own key with
 * figures derived from the join counters. snapshotFor rebuilds the key and reads the averages
 * without creating an entry. Each record or successful lookup refreshes an access time, and after
 * more than 512 counted records a pass removes the oldest-touched keys until at most 1024 remain.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;

/**
 * Runtime telemetry keyed by query-model shape.
 */
public final class QueryRuntimeTelemetryRegistry {

	/**
	 * Upper bound that an eviction pass trims the map to; between passes the map can grow past it.
	 */
	private static final int MAX_PATTERN_KEYS = 1024;
	/**
	 * An eviction pass starts on the 513th counted record since the counter was last reset.
	 */
	private static final int EVICTION_CHECK_INTERVAL = 512;

	/**
	 * Shared by all threads and queries; keys come from tupleExprKey, so equal shapes from
	 * different queries pool their samples.
	 */
	private static final ConcurrentHashMap<String, TelemetryAggregate> BY_PATTERN_KEY = new ConcurrentHashMap<>();
	private static final AtomicInteger EVICTION_CHECK_COUNTER = new AtomicInteger();
	/**
	 * Guards evictLeastRecentlyUsedEntries so at most one thread runs a pass at a time.
	 */
	private static final AtomicBoolean EVICTION_IN_PROGRESS = new AtomicBoolean();

	private QueryRuntimeTelemetryRegistry() {
	}

	/**
	 * Resetting the counter as well means the next eviction pass is again 513 records away;
	 * neither step is atomic with concurrent record calls.
	 */
	public static void clear() {
		BY_PATTERN_KEY.clear();
		EVICTION_CHECK_COUNTER.set(0);
	}

	/**
	 * Nodes that are not tuple expressions yield no key and are ignored.
	 */
	public static void record(QueryModelNode node) {
		String key = keyFor(node);
		if (key == null) {
			return;
		}
		long sourceRowsScannedActual = node.getSourceRowsScannedActual();
		long sourceRowsMatchedActual = node.getSourceRowsMatchedActual();
		long sourceRowsFilteredActual = node.getSourceRowsFilteredActual();
		long joinRightIteratorsCreatedActual = node.getJoinRightIteratorsCreatedActual();
		long joinLeftBindingsConsumedActual = node.getJoinLeftBindingsConsumedActual();
		long joinRightBindingsConsumedActual = node.getJoinRightBindingsConsumedActual();
		// A negative counter means "not measured"; when all six are negative no entry is created,
		// so unmeasured shapes never take up map slots.
		if (sourceRowsScannedActual < 0
				&& sourceRowsMatchedActual < 0
				&& sourceRowsFilteredActual < 0
				&& joinRightIteratorsCreatedActual < 0
				&& joinLeftBindingsConsumedActual < 0
				&& joinRightBindingsConsumedActual < 0) {
			return;
		}
		TelemetryAggregate aggregate = aggregateForKey(key);
		aggregate.record(
				sourceRowsScannedActual,
				sourceRowsMatchedActual,
				sourceRowsFilteredActual,
				joinRightIteratorsCreatedActual,
				joinLeftBindingsConsumedActual,
				joinRightBindingsConsumedActual);
		// Runs after the node's own aggregate is updated, so a filter over a statement pattern
		// feeds two keys from one call.
		recordFilterDerivedStatementPatternTelemetry(
				node,
				joinRightIteratorsCreatedActual,
				joinLeftBindingsConsumedActual,
				joinRightBindingsConsumedActual);
		// Only record advances the eviction counter; snapshotFor lookups do not.
		maybeEvictLeastRecentlyUsedEntries();
	}

	/**
	 * Returns the shared empty snapshot (all -1) for non-keyable input or an unknown shape; a hit
	 * refreshes the access time, so shapes that are only read still survive eviction.
	 */
	public static TelemetrySnapshot snapshotFor(TupleExpr tupleExpr) {
		String key = keyFor(tupleExpr);
		if (key == null) {
			return TelemetrySnapshot.empty();
		}
		TelemetryAggregate aggregate = BY_PATTERN_KEY.get(key);
		if (aggregate == null) {
			return TelemetrySnapshot.empty();
		}
		aggregate.touch();
		return aggregate.snapshot();
	}

	private static String keyFor(QueryModelNode node) {
		if (!(node instanceof TupleExpr)) {
			return null;
		}
		return tupleExprKey((TupleExpr) node);
	}

	/**
	 * Keys nest recursively, so two trees match only if their whole structure, variable names and
	 * constants agree. A null child is concatenated as the text "null" and does not stop key
	 * building.
	 */
	private static String tupleExprKey(TupleExpr tupleExpr) {
		if (tupleExpr == null) {
			return null;
		}
		if (tupleExpr instanceof StatementPattern) {
			return statementPatternKey((StatementPattern) tupleExpr);
		}
		if (tupleExpr instanceof Filter) {
			Filter filter = (Filter) tupleExpr;
			return "FILTER|arg=" + tupleExprKey(filter.getArg()) + "|condition="
					+ valueExprKey(filter.getCondition());
		}
		if (tupleExpr instanceof Join) {
			Join join = (Join) tupleExpr;
			return "JOIN|left=" + tupleExprKey(join.getLeftArg())
					+ "|right=" + tupleExprKey(join.getRightArg());
		}
		if (tupleExpr instanceof LeftJoin) {
			LeftJoin leftJoin = (LeftJoin) tupleExpr;
			return "LEFT_JOIN|left=" + tupleExprKey(leftJoin.getLeftArg())
					+ "|right=" + tupleExprKey(leftJoin.getRightArg())
					+ "|condition=" + valueExprKey(leftJoin.getCondition());
		}
		// Any other node type is keyed by its simple class name and signature, so such keys are
		// only as distinct as the signature.
		return tupleExpr.getClass().getSimpleName() + "|" + tupleExpr.getSignature();
	}

	/**
	 * The "const:" and "var:" prefixes keep a constant and a variable with the same text apart; an
	 * absent context becomes "<null>".
	 */
	private static String statementPatternKey(StatementPattern statementPattern) {
		return "SP|s=" + varKey(statementPattern.getSubjectVar())
				+ "|p=" + varKey(statementPattern.getPredicateVar())
				+ "|o=" + varKey(statementPattern.getObjectVar())
				+ "|c=" + varKey(statementPattern.getContextVar());
	}

	private static String valueExprKey(ValueExpr valueExpr) {
		if (valueExpr == null) {
			return "<null>";
		}
		// Collapsing whitespace stops differences in layout within the condition text from
		// splitting one shape into several keys.
		return valueExpr.toString().replaceAll("\\s+", " ").trim();
	}

	private static void recordFilterDerivedStatementPatternTelemetry(
			QueryModelNode node,
			long joinRightIteratorsCreatedActual,
			long joinLeftBindingsConsumedActual,
			long joinRightBindingsConsumedActual) {
		if (!(node instanceof Filter)) {
			return;
		}
		TupleExpr filterArg = ((Filter) node).getArg();
		if (!(filterArg instanceof StatementPattern)) {
			return;
		}

		// Left bindings consumed become rows scanned and right bindings consumed become rows
		// matched. Example: 100 left and 30 right give scanned 100, matched 30, filtered 70; if
		// matched exceeds scanned, filtered clamps to 0, and if either input is negative filtered
		// stays -1 and is not recorded.
		long sourceRowsScannedActual = joinLeftBindingsConsumedActual;
		long sourceRowsMatchedActual = joinRightBindingsConsumedActual;
		long sourceRowsFilteredActual = -1L;
		if (sourceRowsScannedActual >= 0 && sourceRowsMatchedActual >= 0) {
			sourceRowsFilteredActual = Math.max(0L, sourceRowsScannedActual - sourceRowsMatchedActual);
		}
		// When no iterator count was measured, the left-binding count is used in its place.
		long derivedJoinRightIteratorsCreatedActual = joinRightIteratorsCreatedActual >= 0
				? joinRightIteratorsCreatedActual
				: joinLeftBindingsConsumedActual;

		String statementPatternKey = statementPatternKey((StatementPattern) filterArg);
		TelemetryAggregate aggregate = aggregateForKey(statementPatternKey);
		if (aggregate == null) {
			return;
		}
		aggregate.record(
				sourceRowsScannedActual,
				sourceRowsMatchedActual,
				sourceRowsFilteredActual,
				derivedJoinRightIteratorsCreatedActual,
				joinLeftBindingsConsumedActual,
				joinRightBindingsConsumedActual);
	}

	/**
	 * computeIfAbsent is atomic, so concurrent first records for a shape share one aggregate;
	 * touching here marks the entry as used before any metric is added.
	 */
	private static TelemetryAggregate aggregateForKey(String key) {
		TelemetryAggregate aggregate = BY_PATTERN_KEY.computeIfAbsent(key, ignored -> new TelemetryAggregate());
		aggregate.touch();
		return aggregate;
	}

	private static void maybeEvictLeastRecentlyUsedEntries() {
		if (!shouldRunEvictionCheck()) {
			return;
		}
		// Threads that lose the compare-and-set skip eviction instead of waiting, and the finally
		// block releases the flag even if a pass throws.
		if (!EVICTION_IN_PROGRESS.compareAndSet(false, true)) {
			return;
		}
		try {
			evictLeastRecentlyUsedEntries();
		} finally {
			EVICTION_IN_PROGRESS.set(false);
		}
	}

	private static boolean shouldRunEvictionCheck() {
		return EVICTION_CHECK_COUNTER.incrementAndGet() > EVICTION_CHECK_INTERVAL;
	}

	private static void evictLeastRecentlyUsedEntries() {
		// Resetting before trimming starts the next 512-record interval now, even if the map is
		// already within the limit.
		EVICTION_CHECK_COUNTER.set(0);
		// Each removal needs a full scan for the oldest entry, so trimming k surplus keys costs k
		// scans; concurrent inserts can keep the loop going longer.
		while (BY_PATTERN_KEY.size() > MAX_PATTERN_KEYS) {
			String leastRecentlyUsedKey = findLeastRecentlyUsedKey();
			if (leastRecentlyUsedKey == null) {
				return;
			}
			BY_PATTERN_KEY.remove(leastRecentlyUsedKey);
		}
	}

	/**
	 * Linear scan for the smallest access time; on ties the entry met first in iteration order
	 * wins.
	 */
	private static String findLeastRecentlyUsedKey() {
		String leastRecentlyUsedKey = null;
		long leastRecentAccess = Long.MAX_VALUE;
		for (Map.Entry<String, TelemetryAggregate> entry : BY_PATTERN_KEY.entrySet()) {
			TelemetryAggregate aggregate = entry.getValue();
			if (aggregate == null) {
				continue;
			}
			long lastAccessEpochMillis = aggregate.lastAccessEpochMillis();
			if (lastAccessEpochMillis < leastRecentAccess) {
				leastRecentAccess = lastAccessEpochMillis;
				leastRecentlyUsedKey = entry.getKey();
			}
		}
		return leastRecentlyUsedKey;
	}

	private static String varKey(Var var) {
		if (var == null) {
			return "<null>";
		}
		// Constants are keyed by their string value, so equal lexical forms share a key.
		if (var.hasValue()) {
			return "const:" + var.getValue().stringValue();
		}
		String name = var.getName();
		return "var:" + (name == null ? "<anon>" : name);
	}

	/**
	 * LongAdder lets many threads add without contention. Each metric keeps its own sample count,
	 * so averages can rest on different numbers of samples; a sum and its count are updated
	 * separately, so a concurrent snapshot may see one without the other.
	 */
	private static final class TelemetryAggregate {
		/**
		 * Set at creation, so a new entry is never the oldest at the moment it is made.
		 */
		private volatile long lastAccessEpochMillis = System.currentTimeMillis();
		private final LongAdder sourceRowsScannedSum = new LongAdder();
		private final LongAdder sourceRowsScannedCount = new LongAdder();
		private final LongAdder sourceRowsMatchedSum = new LongAdder();
		private final LongAdder sourceRowsMatchedCount = new LongAdder();
		private final LongAdder sourceRowsFilteredSum = new LongAdder();
		private final LongAdder sourceRowsFilteredCount = new LongAdder();
		private final LongAdder joinRightIteratorsCreatedSum = new LongAdder();
		private final LongAdder joinRightIteratorsCreatedCount = new LongAdder();
		private final LongAdder joinLeftBindingsConsumedSum = new LongAdder();
		private final LongAdder joinLeftBindingsConsumedCount = new LongAdder();
		private final LongAdder joinRightBindingsConsumedSum = new LongAdder();
		private final LongAdder joinRightBindingsConsumedCount = new LongAdder();

		private void touch() {
			lastAccessEpochMillis = System.currentTimeMillis();
		}

		private long lastAccessEpochMillis() {
			return lastAccessEpochMillis;
		}

		private void record(
				long sourceRowsScannedActual,
				long sourceRowsMatchedActual,
				long sourceRowsFilteredActual,
				long joinRightIteratorsCreatedActual,
				long joinLeftBindingsConsumedActual,
				long joinRightBindingsConsumedActual) {
			touch();
			recordMetric(sourceRowsScannedActual, sourceRowsScannedSum, sourceRowsScannedCount);
			recordMetric(sourceRowsMatchedActual, sourceRowsMatchedSum, sourceRowsMatchedCount);
			recordMetric(sourceRowsFilteredActual, sourceRowsFilteredSum, sourceRowsFilteredCount);
			recordMetric(joinRightIteratorsCreatedActual, joinRightIteratorsCreatedSum, joinRightIteratorsCreatedCount);
			recordMetric(joinLeftBindingsConsumedActual, joinLeftBindingsConsumedSum, joinLeftBindingsConsumedCount);
			recordMetric(joinRightBindingsConsumedActual, joinRightBindingsConsumedSum, joinRightBindingsConsumedCount);
		}

		private TelemetrySnapshot snapshot() {
			return new TelemetrySnapshot(
					average(sourceRowsScannedSum, sourceRowsScannedCount),
					average(sourceRowsMatchedSum, sourceRowsMatchedCount),
					average(sourceRowsFilteredSum, sourceRowsFilteredCount),
					average(joinRightIteratorsCreatedSum, joinRightIteratorsCreatedCount),
					average(joinLeftBindingsConsumedSum, joinLeftBindingsConsumedCount),
					average(joinRightBindingsConsumedSum, joinRightBindingsConsumedCount));
		}

		/**
		 * Negative values mean "not measured" and add neither to the sum nor to the count, so they
		 * never pull an average down.
		 */
		private static void recordMetric(long value, LongAdder sum, LongAdder count) {
			if (value < 0) {
				return;
			}
			sum.add(value);
			count.increment();
		}

		/**
		 * Example: sum 250 over 3 samples gives 83.33, rounded to 83; no samples gives -1, and the
		 * result is clamped so it is never negative otherwise.
		 */
		private static long average(LongAdder sum, LongAdder count) {
			long sampleCount = count.longValue();
			if (sampleCount <= 0) {
				return -1L;
			}
			return Math.max(0L, Math.round(sum.doubleValue() / sampleCount));
		}
	}

	/**
	 * Immutable averaged view in which -1 for any field means no samples were recorded for that
	 * metric.
	 */
	public static final class TelemetrySnapshot {
		/**
		 * One shared all -1 instance, returned for every miss.
		 */
		private static final TelemetrySnapshot EMPTY = new TelemetrySnapshot(-1L, -1L, -1L, -1L, -1L, -1L);

		private final long sourceRowsScannedActual;
		private final long sourceRowsMatchedActual;
		private final long sourceRowsFilteredActual;
		private final long joinRightIteratorsCreatedActual;
		private final long joinLeftBindingsConsumedActual;
		private final long joinRightBindingsConsumedActual;

		private TelemetrySnapshot(
				long sourceRowsScannedActual,
				long sourceRowsMatchedActual,
				long sourceRowsFilteredActual,
				long joinRightIteratorsCreatedActual,
				long joinLeftBindingsConsumedActual,
				long joinRightBindingsConsumedActual) {
			this.sourceRowsScannedActual = sourceRowsScannedActual;
			this.sourceRowsMatchedActual = sourceRowsMatchedActual;
			this.sourceRowsFilteredActual = sourceRowsFilteredActual;
			this.joinRightIteratorsCreatedActual = joinRightIteratorsCreatedActual;
			this.joinLeftBindingsConsumedActual = joinLeftBindingsConsumedActual;
			this.joinRightBindingsConsumedActual = joinRightBindingsConsumedActual;
		}

		public static TelemetrySnapshot empty() {
			return EMPTY;
		}

		public long sourceRowsScannedActual() {
			return sourceRowsScannedActual;
		}

		public long sourceRowsMatchedActual() {
			return sourceRowsMatchedActual;
		}

		public long sourceRowsFilteredActual() {
			return sourceRowsFilteredActual;
		}

		public long joinRightIteratorsCreatedActual() {
			return joinRightIteratorsCreatedActual;
		}

		public long joinLeftBindingsConsumedActual() {
			return joinLeftBindingsConsumedActual;
		}

		public long joinRightBindingsConsumedActual() {
			return joinRightBindingsConsumedActual;
		}

		/**
		 * Value equality over all six figures, matching hashCode, so an empty result compares
		 * equal to empty().
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof TelemetrySnapshot)) {
				return false;
			}
			TelemetrySnapshot that = (TelemetrySnapshot) o;
			return sourceRowsScannedActual == that.sourceRowsScannedActual
					&& sourceRowsMatchedActual == that.sourceRowsMatchedActual
					&& sourceRowsFilteredActual == that.sourceRowsFilteredActual
					&& joinRightIteratorsCreatedActual == that.joinRightIteratorsCreatedActual
					&& joinLeftBindingsConsumedActual == that.joinLeftBindingsConsumedActual
					&& joinRightBindingsConsumedActual == that.joinRightBindingsConsumedActual;
		}

		@Override
		public int hashCode() {
			return Objects.hash(
					sourceRowsScannedActual,
					sourceRowsMatchedActual,
					sourceRowsFilteredActual,
					joinRightIteratorsCreatedActual,
					joinLeftBindingsConsumedActual,
					joinRightBindingsConsumedActual);
		}
	}
}
