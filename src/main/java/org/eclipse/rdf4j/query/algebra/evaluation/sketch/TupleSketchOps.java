/*
 * Wraps Apache DataSketches tuple sketches that carry one double per key and treats that double as
 * a signed count. Callers build or reopen sketches, either on heap or over a MemorySegment, and
 * feed them signed deltas through update. Estimates then count only positive values, scaled up by
 * theta when a sketch has begun sampling. Intersection takes one of two routes: small exact inputs
 * are matched through a private open-addressing table built from the larger input, and other
 * inputs go through the library's intersection with a combiner. Subtraction always uses the table
 * and writes already-hashed keys back through a reflective insert handle.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;

import org.apache.datasketches.common.ResizeFactor;
import org.apache.datasketches.tuple.arrayofdoubles.ArrayOfDoublesCombiner;
import org.apache.datasketches.tuple.arrayofdoubles.ArrayOfDoublesIntersection;
import org.apache.datasketches.tuple.arrayofdoubles.ArrayOfDoublesSetOperationBuilder;
import org.apache.datasketches.tuple.arrayofdoubles.ArrayOfDoublesSketch;
import org.apache.datasketches.tuple.arrayofdoubles.ArrayOfDoublesSketchIterator;
import org.apache.datasketches.tuple.arrayofdoubles.ArrayOfDoublesUpdatableSketch;
import org.apache.datasketches.tuple.arrayofdoubles.ArrayOfDoublesUpdatableSketchBuilder;
import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class TupleSketchOps {

	private static final int NUMBER_OF_VALUES = 1;
	/**
	 * Both inputs must hold at most this many retained entries, and neither may be in estimation
	 * mode, for intersect to take the table route.
	 */
	private static final int SMALL_INTERSECTION_RETAINED_ENTRY_THRESHOLD = 1024;
	/**
	 * Marks free table slots, so find returns 0.0 when it reaches one and a missing key reads as a
	 * zero count.
	 */
	private static final long EMPTY_KEY = Long.MIN_VALUE;
	/**
	 * Shared arrays for deltas of plus and minus one, so those updates allocate no new array.
	 */
	private static final double[] POSITIVE_ONE = new double[] { 1.0d };
	private static final double[] NEGATIVE_ONE = new double[] { -1.0d };
	/**
	 * Negative sides are clamped to zero before multiplying: 3 and 2 give 6, while 3 and -2 give
	 * 0.
	 */
	private static final ArrayOfDoublesCombiner MULTIPLY_POSITIVE_SUMMARIES = (left, right) -> new double[] {
			Math.max(0.0d, left[0]) * Math.max(0.0d, right[0]) };
	/**
	 * Takes the smaller side after clamping: 3 and 5 give 3, while -1 and 5 give 0.
	 */
	private static final ArrayOfDoublesCombiner MIN_POSITIVE_SUMMARIES = (left, right) -> new double[] { Math
			.min(Math.max(0.0d, left[0]), Math.max(0.0d, right[0])) };
	/**
	 * Keys read back from a sketch are already hashed, and the library's update would hash them again. Its
	 * package-private insert takes a hashed key as it is, as the library's own set operations do.
	 */
	private static final MethodHandle INSERT_HASHED_KEY = insertHashedKeyHandle();

	private TupleSketchOps() {
	}

	/**
	 * Uses sampling probability 1.0, so the sketch starts exact with theta 1.
	 */
	static ArrayOfDoublesUpdatableSketch newSketch(int k) {
		return newSketch(k, 1.0f);
	}

	/**
	 * subtractPositive passes the additions' theta here as the sampling probability.
	 */
	private static ArrayOfDoublesUpdatableSketch newSketch(int k, float samplingProbability) {
		return new ArrayOfDoublesUpdatableSketchBuilder().setNominalEntries(k)
				.setResizeFactor(ResizeFactor.X8)
				.setSamplingProbability(samplingProbability)
				.setNumberOfValues(NUMBER_OF_VALUES)
				.build();
	}

	/**
	 * Builds the sketch inside the given segment instead of on heap.
	 */
	static ArrayOfDoublesUpdatableSketch newSketch(int k, MemorySegment payload) {
		return new ArrayOfDoublesUpdatableSketchBuilder().setNominalEntries(k)
				.setResizeFactor(ResizeFactor.X8)
				.setNumberOfValues(NUMBER_OF_VALUES)
				.build(payload);
	}

	static ArrayOfDoublesUpdatableSketch heapify(MemorySegment payload) {
		return ArrayOfDoublesUpdatableSketch.heapify(payload);
	}

	static ArrayOfDoublesUpdatableSketch wrapUpdatable(MemorySegment payload) {
		return ArrayOfDoublesUpdatableSketch.wrap(payload);
	}

	static byte[] toByteArray(ArrayOfDoublesSketch sketch) {
		return sketch.toByteArray();
	}

	/**
	 * A zero delta returns without touching the sketch, so the key is not added at all.
	 */
	static void update(ArrayOfDoublesUpdatableSketch sketch, long key, double delta) {
		if (delta == 1.0d) {
			sketch.update(key, POSITIVE_ONE);
		} else if (delta == -1.0d) {
			sketch.update(key, NEGATIVE_ONE);
		} else if (delta != 0.0d) {
			sketch.update(key, new double[] { delta });
		}
	}

	/**
	 * Sums only positive values and divides by theta. For example, values 2, -1 and 3 in a sketch
	 * with theta 0.5 give 5 / 0.5 = 10.
	 */
	static double estimatePositiveSum(ArrayOfDoublesSketch sketch) {
		if (sketch == null || sketch.getRetainedEntries() == 0) {
			return 0.0d;
		}
		double sum = 0.0d;
		ArrayOfDoublesSketchIterator iterator = sketch.iterator();
		while (iterator.next()) {
			double value = iterator.getValues()[0];
			if (value > 0.0d) {
				sum += value;
			}
		}
		return scaleByTheta(sum, sketch);
	}

	/**
	 * Counts every retained key, including keys whose value is zero or negative.
	 */
	static double estimateDistinct(ArrayOfDoublesSketch sketch) {
		return sketch == null || sketch.getRetainedEntries() == 0 ? 0.0d : sketch.getEstimate();
	}

	static double estimateIntersectionProductSum(ArrayOfDoublesSketch left, ArrayOfDoublesSketch right, int k) {
		return intersectProductStats(left, right, k).positiveSum();
	}

	static ArrayOfDoublesSketch intersectMin(ArrayOfDoublesSketch left, ArrayOfDoublesSketch right, int k) {
		return intersectMinStats(left, right, k).sketch();
	}

	/**
	 * Subtracts per key after clamping both sides to zero. An addition of 5 against a deletion of
	 * 2 keeps 3, and against a deletion of 7 the key is dropped. Keys absent from deletions
	 * subtract 0.
	 */
	static ArrayOfDoublesSketch subtractPositive(ArrayOfDoublesSketch additions, ArrayOfDoublesSketch deletions,
			int k) {
		if (additions == null || additions.getRetainedEntries() == 0) {
			return newSketch(k).compact();
		}
		if (deletions == null || deletions.getRetainedEntries() == 0) {
			return additions;
		}

		DirectLookupTable deletionLookup = buildLookupTable(deletions);
		// The result starts at the additions' theta, so its estimates are scaled as theirs are.
		ArrayOfDoublesUpdatableSketch result = newSketch(k, (float) additions.getTheta());
		double[] scratch = new double[NUMBER_OF_VALUES];
		ArrayOfDoublesSketchIterator iterator = additions.iterator();
		while (iterator.next()) {
			double value = Math.max(0.0d, iterator.getValues()[0]) - Math.max(0.0d, deletionLookup.find(iterator
					.getKey()));
			if (!(value <= 0.0d)) {
				scratch[0] = value;
				// Iterator keys are already hashed, so they go in through the hashed-key insert
				// instead of update.
				insertHashedKey(result, iterator.getKey(), scratch);
			}
		}
		return result.compact();
	}

	static IntersectionStats intersectProductStats(ArrayOfDoublesSketch left, ArrayOfDoublesSketch right, int k) {
		return intersect(left, right, k, MULTIPLY_POSITIVE_SUMMARIES, true);
	}

	private static IntersectionStats intersectMinStats(ArrayOfDoublesSketch left, ArrayOfDoublesSketch right, int k) {
		return intersect(left, right, k, MIN_POSITIVE_SUMMARIES, false);
	}

	/**
	 * If either input is null or empty, the result is an empty compact sketch with zero counts.
	 */
	private static IntersectionStats intersect(ArrayOfDoublesSketch left, ArrayOfDoublesSketch right, int k,
			ArrayOfDoublesCombiner combiner,
			boolean productMode) {
		if (left == null || right == null || left.getRetainedEntries() == 0 || right.getRetainedEntries() == 0) {
			return new IntersectionStats(newSketch(k).compact(), 0.0d, 0.0d);
		}
		// Small exact sketches are intersected directly via a hash lookup instead of the library set operation.
		if (Math.max(left.getRetainedEntries(), right.getRetainedEntries()) <= SMALL_INTERSECTION_RETAINED_ENTRY_THRESHOLD
				&& !left.isEstimationMode()
				&& !right.isEstimationMode()) {
			// Both inputs are exact here, so the counts returned need no theta scaling.
			return intersectSmall(left, right, k, productMode);
		}

		ArrayOfDoublesIntersection intersection = new ArrayOfDoublesSetOperationBuilder().setNominalEntries(k)
				.setNumberOfValues(NUMBER_OF_VALUES)
				.buildIntersection();
		// The library keeps only keys present in both inputs and merges their two values through
		// the combiner; summarizePositiveEntries then scales the result by theta.
		intersection.intersect(left, combiner);
		intersection.intersect(right, combiner);
		return summarizePositiveEntries(intersection.getResult());
	}

	private static IntersectionStats intersectSmall(ArrayOfDoublesSketch left, ArrayOfDoublesSketch right, int k,
			boolean productMode) {
		// Only the smaller input is iterated. A key missing from the larger one reads as 0, so
		// both product and min give 0 and the key is dropped.
		ArrayOfDoublesSketch smaller = left.getRetainedEntries() <= right.getRetainedEntries() ? left : right;
		ArrayOfDoublesSketch larger = smaller == left ? right : left;
		DirectLookupTable largerLookup = buildLookupTable(larger);

		ArrayOfDoublesUpdatableSketch intersection = newSketch(k);
		double[] scratch = new double[NUMBER_OF_VALUES];
		double positiveDistinct = 0.0d;
		double positiveSum = 0.0d;
		ArrayOfDoublesSketchIterator iterator = smaller.iterator();
		while (iterator.next()) {
			long key = iterator.getKey();
			double combinedValue = combinePositiveValue(iterator.getValues()[0], largerLookup.find(key), productMode);
			if (!(combinedValue <= 0.0d)) {
				scratch[0] = combinedValue;
				insertHashedKey(intersection, key, scratch);
				positiveDistinct += 1.0d;
				positiveSum += combinedValue;
			}
		}
		return new IntersectionStats(intersection.compact(), positiveDistinct, positiveSum);
	}

	/**
	 * Runs during class initialization through the static field, so a failed lookup surfaces as
	 * ExceptionInInitializerError.
	 */
	private static MethodHandle insertHashedKeyHandle() {
		try {
			return MethodHandles.privateLookupIn(ArrayOfDoublesUpdatableSketch.class, MethodHandles.lookup())
					.findVirtual(ArrayOfDoublesUpdatableSketch.class, "insertOrIgnore",
							MethodType.methodType(void.class, long.class, double[].class));
		}
		catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static void insertHashedKey(ArrayOfDoublesUpdatableSketch sketch, long hashedKey, double[] values) {
		try {
			// invokeExact needs the static argument and return types to match the handle's type
			// exactly, which the declared parameter types and the void statement supply.
			INSERT_HASHED_KEY.invokeExact(sketch, hashedKey, values);
		}
		catch (RuntimeException | Error e) {
			throw e;
		}
		catch (Throwable e) {
			throw new IllegalStateException(e);
		}
	}

	private static DirectLookupTable buildLookupTable(ArrayOfDoublesSketch sketch) {
		// Capacity is the next power of two at or above max(4, twice the entries). For 5 entries,
		// 10 rounds up to 16. This keeps the table at most half full, and the power of two lets a
		// mask replace modulo.
		int requiredCapacity = Math.max(4, sketch.getRetainedEntries() << 1);
		int capacity = 1;
		while (capacity < requiredCapacity) {
			capacity <<= 1;
		}
		long[] keys = new long[capacity];
		double[] values = new double[capacity];
		Arrays.fill(keys, EMPTY_KEY);
		ArrayOfDoublesSketchIterator iterator = sketch.iterator();
		while (iterator.next()) {
			insert(keys, values, iterator.getKey(), iterator.getValues()[0]);
		}
		return new DirectLookupTable(keys, values);
	}

	/**
	 * Probes linearly from the mixed slot and wraps around through the mask. A repeated key
	 * overwrites its value, and because the table is never full an empty slot is always reached.
	 */
	private static void insert(long[] keys, double[] values, long key, double value) {
		int mask = keys.length - 1;
		int slot = mixSlot(key) & mask;
		while (true) {
			long existing = keys[slot];
			if (existing == EMPTY_KEY || existing == key) {
				keys[slot] = key;
				values[slot] = value;
				return;
			}
			slot = (slot + 1) & mask;
		}
	}

	// 64-bit mixing finalizer used to spread keys across the open-addressing table.
	private static int mixSlot(long key) {
		long mixed = key;
		mixed ^= (mixed >>> 33);
		mixed *= 0xff51afd7ed558ccdL;
		mixed ^= (mixed >>> 33);
		mixed *= 0xc4ceb9fe1a85ec53L;
		mixed ^= (mixed >>> 33);
		// Keeps the low 32 bits, and callers mask these further down to the table size.
		return (int) mixed;
	}

	// Open-addressing hash table with linear probing; EMPTY_KEY marks free slots.
	private record DirectLookupTable(long[] keys, double[] values) {
		/**
		 * Follows the same probe sequence as insert, so a key is found before the first empty slot
		 * on its path. Reaching an empty slot means the key is absent.
		 */
		private double find(long key) {
			int mask = keys.length - 1;
			int slot = mixSlot(key) & mask;
			while (true) {
				long existing = keys[slot];
				if (existing == EMPTY_KEY) {
					return 0.0d;
				}
				if (existing == key) {
					return values[slot];
				}
				slot = (slot + 1) & mask;
			}
		}
	}

	/**
	 * Gives the same result as MULTIPLY_POSITIVE_SUMMARIES or MIN_POSITIVE_SUMMARIES, depending on
	 * productMode, for the table route.
	 */
	private static double combinePositiveValue(double left, double right, boolean productMode) {
		double positiveLeft = Math.max(0.0d, left);
		double positiveRight = Math.max(0.0d, right);
		return productMode ? positiveLeft * positiveRight : Math.min(positiveLeft, positiveRight);
	}

	/**
	 * A null or empty sketch is returned as given, with zero counts.
	 */
	private static IntersectionStats summarizePositiveEntries(ArrayOfDoublesSketch sketch) {
		if (sketch == null || sketch.getRetainedEntries() == 0) {
			return new IntersectionStats(sketch, 0.0d, 0.0d);
		}
		double positiveDistinct = 0.0d;
		double positiveSum = 0.0d;
		ArrayOfDoublesSketchIterator iterator = sketch.iterator();
		while (iterator.next()) {
			double value = iterator.getValues()[0];
			if (value > 0.0d) {
				positiveDistinct += 1.0d;
				positiveSum += value;
			}
		}
		return new IntersectionStats(sketch, scaleByTheta(positiveDistinct, sketch), scaleByTheta(positiveSum, sketch));
	}

	/**
	 * Divides only in estimation mode with theta strictly between 0 and 1. For example, 40 at
	 * theta 0.25 gives 160; otherwise, and for non-positive values, the value comes back
	 * unchanged.
	 */
	private static double scaleByTheta(double value, ArrayOfDoublesSketch sketch) {
		if (value <= 0.0d || !sketch.isEstimationMode()) {
			return value;
		}
		double theta = sketch.getTheta();
		if (!(theta > 0.0d) || theta >= 1.0d) {
			return value;
		}
		return value / theta;
	}

	/**
	 * Pairs an intersection sketch with the number of keys that have a positive value and the sum
	 * of those values. The counts are exact on the table route and theta-scaled on the library
	 * route.
	 */
	static final class IntersectionStats {
		private final ArrayOfDoublesSketch sketch;
		private final double positiveDistinct;
		private final double positiveSum;

		private IntersectionStats(ArrayOfDoublesSketch sketch, double positiveDistinct, double positiveSum) {
			this.sketch = sketch;
			this.positiveDistinct = positiveDistinct;
			this.positiveSum = positiveSum;
		}

		ArrayOfDoublesSketch sketch() {
			return sketch;
		}

		double positiveDistinct() {
			return positiveDistinct;
		}

		double positiveSum() {
			return positiveSum;
		}
	}
}
