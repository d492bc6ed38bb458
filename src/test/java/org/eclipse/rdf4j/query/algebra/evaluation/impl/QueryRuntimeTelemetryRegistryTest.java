/*
 * Checks the static telemetry registry. A recorded Filter's join binding counts are averaged per
 * key and also credited to any statement pattern of the same shape. Values of -1 stay out of the
 * averages, nodes that are not TupleExprs are accepted without error, and eviction keeps keys that
 * were read recently. Because all tests share one static registry, each starts by clearing it.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryRuntimeTelemetryRegistry.TelemetrySnapshot;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class QueryRuntimeTelemetryRegistryTest {

	@BeforeEach
	void clearRegistry() {
		QueryRuntimeTelemetryRegistry.clear();
	}

	@Test
	void filterRecordsRoundedMeansAndFeedsItsPattern() {
		Filter filter = new Filter(pattern("o"), new Compare(new Var("o"),
				new ValueConstant(SimpleValueFactory.getInstance().createIRI("http://ex/bob")), Compare.CompareOp.EQ));
		// The left counts 10 and 5 average to 7.5, rounded to 8; the right counts 4 and 1 average
		// to 2.5, rounded to 3.
		long[][] runs = { { 10, 4 }, { 5, 1 } };
		for (long[] run : runs) {
			filter.setJoinLeftBindingsConsumedActual(run[0]);
			filter.setJoinRightBindingsConsumedActual(run[1]);
			QueryRuntimeTelemetryRegistry.record(filter);
		}

		TelemetrySnapshot filterSnapshot = QueryRuntimeTelemetryRegistry.snapshotFor(filter);
		assertEquals(8, filterSnapshot.joinLeftBindingsConsumedActual());
		assertEquals(3, filterSnapshot.joinRightBindingsConsumedActual());
		// A filter scans no source rows itself, and -1 marks a count that was never measured.
		assertEquals(-1, filterSnapshot.sourceRowsScannedActual());

		// A separate pattern node of the same shape reads the counts gathered under the filter.
		TelemetrySnapshot patternSnapshot = QueryRuntimeTelemetryRegistry.snapshotFor(pattern("o"));
		// The pattern reads the left bindings as scanned (8), the right bindings as matched (3),
		// their difference as filtered (5), and, with no measured count, the left bindings again
		// as right iterators created (8).
		assertEquals(8, patternSnapshot.sourceRowsScannedActual());
		assertEquals(3, patternSnapshot.sourceRowsMatchedActual());
		assertEquals(5, patternSnapshot.sourceRowsFilteredActual());
		assertEquals(8, patternSnapshot.joinRightIteratorsCreatedActual());
	}

	@Test
	void filterWithMeasuredRightIteratorsFeedsThatCountToItsPattern() {
		Filter filter = new Filter(pattern("o"), new Compare(new Var("o"),
				new ValueConstant(SimpleValueFactory.getInstance().createIRI("http://ex/bob")), Compare.CompareOp.EQ));
		// A measured right-iterator count of 5 is passed to the pattern in place of the 40 left
		// bindings.
		filter.setJoinRightIteratorsCreatedActual(5);
		filter.setJoinLeftBindingsConsumedActual(40);
		filter.setJoinRightBindingsConsumedActual(9);
		QueryRuntimeTelemetryRegistry.record(filter);

		assertEquals(5, QueryRuntimeTelemetryRegistry.snapshotFor(pattern("o")).joinRightIteratorsCreatedActual());
	}

	@Test
	void unmeasuredSamplesAndNodesWithoutKeyAreLeftOut() {
		StatementPattern pattern = pattern("o");
		pattern.setSourceRowsScannedActual(10);
		QueryRuntimeTelemetryRegistry.record(pattern);
		// The second sample leaves scanned at -1, so the scanned figure stays 10 instead of being
		// averaged with -1, while matched takes its first sample of 4.
		pattern.setSourceRowsScannedActual(-1);
		pattern.setSourceRowsMatchedActual(4);
		QueryRuntimeTelemetryRegistry.record(pattern);

		TelemetrySnapshot snapshot = QueryRuntimeTelemetryRegistry.snapshotFor(pattern);
		assertEquals(10, snapshot.sourceRowsScannedActual());
		assertEquals(4, snapshot.sourceRowsMatchedActual());
		// Filtered was never set, so it stays at -1.
		assertEquals(-1, snapshot.sourceRowsFilteredActual());
		// A different object variable name gives a different key, which holds nothing.
		assertNotEquals(snapshot, QueryRuntimeTelemetryRegistry.snapshotFor(pattern("other")));

		// A Var is not a TupleExpr, so it has no key; recording it must not throw.
		Var notATupleExpr = new Var("o");
		notATupleExpr.setSourceRowsScannedActual(1);
		assertDoesNotThrow(() -> QueryRuntimeTelemetryRegistry.record(notATupleExpr));

		QueryRuntimeTelemetryRegistry.clear();
		assertEquals(TelemetrySnapshot.empty(), QueryRuntimeTelemetryRegistry.snapshotFor(pattern));
	}

	@Test
	void evictionDropsLeastRecentlyUsedAndKeepsRecentlyRead() throws InterruptedException {
		// 1024 keys: the check on record 513 finds nothing to evict and restarts the count.
		for (int i = 0; i < 1024; i++) {
			recordScanned(pattern("o" + i));
		}
		// The pauses give the read of o0 a later time than every record before it, so it counts as
		// the most recently used of the first 1024 keys.
		Thread.sleep(5);
		QueryRuntimeTelemetryRegistry.snapshotFor(pattern("o0"));
		Thread.sleep(5);
		// Records 512 and 513 since the last check: the second one evicts down to 1024 keys.
		recordScanned(pattern("new1"));
		recordScanned(pattern("new2"));

		assertNotEquals(TelemetrySnapshot.empty(), QueryRuntimeTelemetryRegistry.snapshotFor(pattern("o0")));
		assertNotEquals(TelemetrySnapshot.empty(), QueryRuntimeTelemetryRegistry.snapshotFor(pattern("new1")));
		assertNotEquals(TelemetrySnapshot.empty(), QueryRuntimeTelemetryRegistry.snapshotFor(pattern("new2")));
		int kept = 0;
		for (int i = 1; i < 1024; i++) {
			if (!QueryRuntimeTelemetryRegistry.snapshotFor(pattern("o" + i)).equals(TelemetrySnapshot.empty())) {
				kept++;
			}
		}
		// 1026 keys shrink to 1024: o0, new1 and new2 stay, and 2 of o1 to o1023 are evicted,
		// which leaves 1021.
		assertEquals(1021, kept);
	}

	private static void recordScanned(StatementPattern pattern) {
		pattern.setSourceRowsScannedActual(1);
		QueryRuntimeTelemetryRegistry.record(pattern);
	}

	private static StatementPattern pattern(String object) {
		return new StatementPattern(new Var("s"),
				new Var("p", SimpleValueFactory.getInstance().createIRI("http://ex/knows")), new Var(object));
	}
}
