/*
 * Checks TupleSketchOps helpers over DataSketches array-of-doubles sketches that map long keys to
 * one value: the sum of positive values, distinct keys, join size as the sum of value products
 * over shared keys, intersection by minimum, subtraction keeping positive results, and sketches
 * held in a MemorySegment. Small inputs give exact results. Sketches sized 256 and filled with
 * 3000 keys go into estimation mode and are checked to within 25 percent.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.foreign.MemorySegment;

import org.apache.datasketches.tuple.arrayofdoubles.ArrayOfDoublesSketch;
import org.apache.datasketches.tuple.arrayofdoubles.ArrayOfDoublesUpdatableSketch;
import org.junit.jupiter.api.Test;

class TupleSketchOpsTest {

	private static final int K = 4096;

	@Test
	void rowsDistinctKeysAndJoinSizeAreExact() {
		// Left maps 1→2, 2→1, 3→4, giving a sum of 7 over 3 keys; right maps 2→3, 3→1, 4→5, so the
		// shared keys 2 and 3 give 1*3 + 4*1.
		ArrayOfDoublesSketch left = sketch(K, 1, 2, 2, 1, 3, 4);
		ArrayOfDoublesSketch right = sketch(K, 2, 3, 3, 1, 4, 5);
		assertEquals(7, TupleSketchOps.estimatePositiveSum(left));
		assertEquals(3, TupleSketchOps.estimateDistinct(left));
		assertEquals(1 * 3 + 4 * 1, TupleSketchOps.estimateIntersectionProductSum(left, right, K));
	}

	@Test
	void negativeValuesSubtractionAndMinimum() {
		// Key 5 holds -3, yet the sum stays 7 and the join stays 7, so the negative value counts
		// in neither result.
		ArrayOfDoublesSketch left = sketch(K, 1, 2, 2, 1, 3, 4, 5, -3);
		ArrayOfDoublesSketch right = sketch(K, 2, 3, 3, 1, 5, 6);
		assertEquals(7, TupleSketchOps.estimatePositiveSum(left));
		assertEquals(1 * 3 + 4 * 1, TupleSketchOps.estimateIntersectionProductSum(left, right, K));

		// Over the shared keys the minimums are 2→1, 3→1 and 5→-3; only the two positive keys are
		// retained.
		ArrayOfDoublesSketch minimum = TupleSketchOps.intersectMin(left, right, K);
		assertEquals(2, minimum.getRetainedEntries());
		assertEquals(1 + 1, TupleSketchOps.estimatePositiveSum(minimum));
		// Results keep the keys they were read with, so they intersect with other sketches.
		assertEquals(1 * 3 + 1 * 1, TupleSketchOps.estimateIntersectionProductSum(minimum, right, K));

		// Key 1 gives 5-2=3 and key 2 gives 2-7=-5, which is dropped; joined with left's 1→2 this
		// gives 3*2.
		ArrayOfDoublesSketch net = TupleSketchOps.subtractPositive(sketch(K, 1, 5, 2, 2), sketch(K, 1, 2, 2, 7), K);
		assertEquals(1, net.getRetainedEntries());
		assertEquals(3, TupleSketchOps.estimatePositiveSum(net));
		assertEquals(3 * 2, TupleSketchOps.estimateIntersectionProductSum(net, left, K));
	}

	@Test
	void largeAndEstimatingSketchesUseTheLibraryIntersection() {
		ArrayOfDoublesUpdatableSketch left = TupleSketchOps.newSketch(K);
		ArrayOfDoublesUpdatableSketch right = TupleSketchOps.newSketch(K);
		ArrayOfDoublesUpdatableSketch smallLeft = TupleSketchOps.newSketch(256);
		ArrayOfDoublesUpdatableSketch smallRight = TupleSketchOps.newSketch(256);
		// 3000 keys each, 2000 shared: the join size is 2000 * 1 * 2.
		for (long key = 0; key < 3000; key++) {
			TupleSketchOps.update(left, key, 1);
			TupleSketchOps.update(right, key + 1000, 2);
			TupleSketchOps.update(smallLeft, key, 1);
			TupleSketchOps.update(smallRight, key + 1000, 2);
		}
		// 3000 keys fit in 4096 entries, so this result is exact.
		assertFalse(left.isEstimationMode());
		assertEquals(4000, TupleSketchOps.estimateIntersectionProductSum(left, right, K));
		assertTrue(smallLeft.isEstimationMode());
		assertEquals(4000, TupleSketchOps.estimateIntersectionProductSum(smallLeft, smallRight, 256), 4000 * 0.25);
		// The difference keeps the estimating sketch's theta, so it still scales to about 2999 rows.
		ArrayOfDoublesSketch net = TupleSketchOps.subtractPositive(smallLeft, sketch(256, 0, 1), 256);
		assertEquals(2999, TupleSketchOps.estimatePositiveSum(net), 3000 * 0.25);
	}

	@Test
	void sketchInASegmentReadsBackWhole() {
		// The segment is sized to the largest size a 64-entry sketch can reach.
		MemorySegment segment = MemorySegment.ofArray(new byte[TupleSketchOps.newSketch(64).getMaxBytes()]);
		ArrayOfDoublesUpdatableSketch direct = TupleSketchOps.newSketch(64, segment);
		for (long key = 0; key < 10; key++) {
			TupleSketchOps.update(direct, key, key);
		}
		assertEquals(45, TupleSketchOps.estimatePositiveSum(TupleSketchOps.heapify(segment)));
		assertEquals(45, TupleSketchOps.estimatePositiveSum(TupleSketchOps.wrapUpdatable(segment)));
		assertEquals(9, TupleSketchOps.wrapUpdatable(segment).getRetainedEntries());
	}

	/**
	 * Key and value pairs.
	 */
	private static ArrayOfDoublesSketch sketch(int k, long... keysAndValues) {
		ArrayOfDoublesUpdatableSketch sketch = TupleSketchOps.newSketch(k);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			TupleSketchOps.update(sketch, keysAndValues[i], keysAndValues[i + 1]);
		}
		return sketch;
	}
}
