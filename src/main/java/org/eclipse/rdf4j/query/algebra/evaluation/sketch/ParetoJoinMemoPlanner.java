/*
 * Searches for join orders by growing plans one factor at a time: each factor index gets a seed
 * from seedFactory, and each kept prefix is extended with every bit set in its candidateMask
 * through transitionFactory. planMemo files plans into frontiers keyed by memoGroupKey, held in a
 * FrontierStore, and expands those groups depth by depth in the order DepthKeyQueue records them.
 * It then merges the final plans of all groups. planBeam keeps one frontier of width beamWidth per
 * depth, plus a second frontier that collects final plans. Both return the best final plan, the
 * counters gathered in StatsBuilder, and the entries of the final frontier.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

/**
 * T is whatever plan state the caller uses; all knowledge of plans comes from the supplied
 * functions, and the planner only routes plans between frontiers.
 */
final class ParetoJoinMemoPlanner<T> {

	private final int factorCount;
	private final int maxPlanStepCount;
	private final int frontierLimit;
	private final int beamWidth;
	private final IntFunction<T> seedFactory;
	private final BiFunction<T, Integer, T> transitionFactory;
	private final ToIntFunction<T> planStepCount;
	private final ToLongFunction<T> memoGroupKey;
	private final ToLongFunction<T> candidateMask;
	private final Function<T, JoinCostVector> costVector;
	private final Comparator<T> tieBreaker;
	private final Predicate<T> finalPlan;
	private final int memoGroupArraySize;

	ParetoJoinMemoPlanner(int factorCount, int maxPlanStepCount, int frontierLimit, int beamWidth,
			IntFunction<T> seedFactory, BiFunction<T, Integer, T> transitionFactory, ToLongFunction<T> factorMask,
			ToIntFunction<T> planStepCount, ToLongFunction<T> memoGroupKey, ToLongFunction<T> candidateMask,
			Function<T, JoinCostVector> costVector, Comparator<T> tieBreaker, Predicate<T> finalPlan,
			int memoGroupArraySize) {
		this.factorCount = factorCount;
		this.maxPlanStepCount = maxPlanStepCount;
		this.frontierLimit = frontierLimit;
		this.beamWidth = beamWidth;
		this.seedFactory = Objects.requireNonNull(seedFactory, "seedFactory");
		this.transitionFactory = Objects.requireNonNull(transitionFactory, "transitionFactory");
		this.planStepCount = Objects.requireNonNull(planStepCount, "planStepCount");
		this.memoGroupKey = Objects.requireNonNull(memoGroupKey, "memoGroupKey");
		this.candidateMask = Objects.requireNonNull(candidateMask, "candidateMask");
		this.costVector = Objects.requireNonNull(costVector, "costVector");
		this.tieBreaker = tieBreaker;
		this.finalPlan = Objects.requireNonNull(finalPlan, "finalPlan");
		// Negative sizes are clamped to zero, and zero makes frontierStore pick the hash-backed
		// store.
		this.memoGroupArraySize = Math.max(0, memoGroupArraySize);
	}

	/**
	 * Depth 0 is never expanded, so a seed must report a step count of 1 for its group to be
	 * extended. Plans reaching maxPlanStepCount steps are stored but never extended.
	 */
	Result<T> planMemo() {
		StatsBuilder stats = new StatsBuilder();
		FrontierStore<T> frontierByGroup = frontierStore();
		// Later join depths depend on prefix groups written at earlier depths.
		// Keep these side lists parallel to frontierByGroup and only traverse them.
		DepthKeyQueue groupsByDepth = new DepthKeyQueue(maxPlanStepCount);

		for (int i = 0; i < factorCount; i++) {
			T seed = seedFactory.apply(i);
			if (seed != null) {
				addToMemoGroup(frontierByGroup, groupsByDepth, seed, stats);
			}
		}

		for (int depth = 1; depth < maxPlanStepCount; depth++) {
			long[] groupKeys = groupsByDepth.keysAt(depth);
			// The size is read once per depth, so a key queued at this same depth during the pass
			// below is not visited.
			int groupCount = groupsByDepth.sizeAt(depth);
			for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
				ParetoFrontier<T> prefixFrontier = frontierByGroup.get(groupKeys[groupIndex]);
				if (prefixFrontier == null) {
					continue;
				}
				prefixFrontier.forEach((prefix, ignored) -> {
					long candidates = candidateMask.applyAsLong(prefix);
					while (candidates != 0L) {
						// Visits set bits from lowest to highest; for a mask 0b1010 the loop
						// yields candidate 1, the mask becomes 0b1000, then it yields candidate 3
						// and the mask becomes 0.
						int candidate = Long.numberOfTrailingZeros(candidates);
						candidates &= candidates - 1L;
						T transition = transitionFactory.apply(prefix, candidate);
						if (transition != null) {
							addToMemoGroup(frontierByGroup, groupsByDepth, transition, stats);
						}
					}
				});
			}
		}

		ParetoFrontier<T> finalFrontier = finalFrontier(frontierByGroup);
		// Stays 0 when no group holds a plan that passes finalPlan.
		stats.finalFrontierWidth = finalFrontier == null ? 0 : finalFrontier.size();
		return new Result<>(
				finalFrontier == null || finalFrontier.isEmpty() ? null : finalFrontier.best().value(),
				stats.toStats(),
				finalFrontier == null ? List.of() : finalFrontier.entries());
	}

	/**
	 * A prefix that is already final is moved to finalBeam instead of being extended. These moves,
	 * and those in the closing pass, bypass add(), so the counters do not see them.
	 */
	Result<T> planBeam() {
		StatsBuilder stats = new StatsBuilder();
		ParetoFrontier<T> beam = new ParetoFrontier<>(beamWidth, tieBreaker);
		ParetoFrontier<T> finalBeam = new ParetoFrontier<>(beamWidth, tieBreaker);

		for (int i = 0; i < factorCount; i++) {
			T seed = seedFactory.apply(i);
			if (seed != null) {
				add(finalPlan.test(seed) ? finalBeam : beam, seed, stats);
			}
		}

		// Ends early once a depth produces no non-final plans. The beam built at the last depth is
		// not extended; the pass after the loop keeps only its final plans.
		for (int depth = 1; depth < maxPlanStepCount && !beam.isEmpty(); depth++) {
			ParetoFrontier<T> nextBeam = new ParetoFrontier<>(beamWidth, tieBreaker);
			beam.forEach((prefix, ignored) -> {
				if (finalPlan.test(prefix)) {
					finalBeam.add(prefix, costVector.apply(prefix));
					return;
				}
				long candidates = candidateMask.applyAsLong(prefix);
				while (candidates != 0L) {
					int candidate = Long.numberOfTrailingZeros(candidates);
					candidates &= candidates - 1L;
					T transition = transitionFactory.apply(prefix, candidate);
					if (transition != null) {
						add(finalPlan.test(transition) ? finalBeam : nextBeam, transition, stats);
					}
				}
			});
			beam = nextBeam;
		}
		beam.forEach((plan, cost) -> {
			if (finalPlan.test(plan)) {
				finalBeam.add(plan, cost);
			}
		});

		stats.finalFrontierWidth = finalBeam.size();
		return new Result<>(
				finalBeam.isEmpty() ? null : finalBeam.best().value(),
				stats.toStats(),
				finalBeam.entries());
	}

	private FrontierStore<T> frontierStore() {
		if (memoGroupArraySize > 0) {
			return new ArrayFrontierStore<>(memoGroupArraySize, frontierLimit, tieBreaker);
		}
		return new HashFrontierStore<>(frontierLimit, tieBreaker);
	}

	/**
	 * The merged frontier is capped at frontierLimit, so its width can be below the number of
	 * final plans spread over the groups. Null stands for "nothing final", which planMemo turns
	 * into a null best and an empty entry list.
	 */
	private ParetoFrontier<T> finalFrontier(FrontierStore<T> frontierByGroup) {
		ParetoFrontier<T> combined = new ParetoFrontier<>(frontierLimit, tieBreaker);
		for (ParetoFrontier<T> frontier : frontierByGroup.values()) {
			frontier.forEach((plan, cost) -> {
				if (finalPlan.test(plan)) {
					combined.add(plan, cost);
				}
			});
		}
		return combined.isEmpty() ? null : combined;
	}

	/**
	 * The frontier's dominated and trimmed counts are cumulative, so the per-call share is a
	 * before/after difference; for example, a dominated count of 3 before and 5 after adds 2.
	 * maxFrontierWidth is the largest size any single frontier reached after an add.
	 */
	private boolean add(ParetoFrontier<T> frontier, T plan, StatsBuilder stats) {
		int dominatedBefore = frontier.dominatedRejectedCount();
		int trimmedBefore = frontier.trimmedCount();
		boolean accepted = frontier.add(plan, costVector.apply(plan));
		stats.candidates++;
		if (accepted) {
			stats.accepted++;
		} else {
			stats.rejectedAlternatives++;
		}
		stats.dominated += frontier.dominatedRejectedCount() - dominatedBefore;
		stats.trimmed += frontier.trimmedCount() - trimmedBefore;
		stats.maxFrontierWidth = Math.max(stats.maxFrontierWidth, frontier.size());
		return accepted;
	}

	/**
	 * A group key is queued only once, under the step count of the plan that created the group,
	 * and only if that plan was accepted.
	 */
	private boolean addToMemoGroup(FrontierStore<T> frontierByGroup, DepthKeyQueue groupsByDepth, T plan,
			StatsBuilder stats) {
		long groupKey = memoGroupKey.applyAsLong(plan);
		ParetoFrontier<T> frontier = frontierByGroup.get(groupKey);
		// A plain get comes first so that a group created by this call can be told apart from one
		// that already existed.
		boolean newGroup = frontier == null;
		if (newGroup) {
			frontier = frontierByGroup.getOrCreate(groupKey);
		}
		boolean accepted = add(frontier, plan, stats);
		if (accepted && newGroup) {
			groupsByDepth.add(planStepCount.applyAsInt(plan), groupKey);
		}
		return accepted;
	}

	private static final class StatsBuilder {
		private int candidates;
		private int accepted;
		private int rejectedAlternatives;
		private int dominated;
		private int trimmed;
		private int maxFrontierWidth;
		private int finalFrontierWidth;

		private Stats toStats() {
			return new Stats(candidates, accepted, rejectedAlternatives, dominated, trimmed,
					maxFrontierWidth, finalFrontierWidth);
		}
	}

	/**
	 * best is null when no final plan was found; finalEntries is then empty.
	 */
	record Result<T>(T best, Stats stats, List<ParetoFrontier.Entry<T>> finalEntries) {
	}

	record Stats(int candidates, int accepted, int rejectedAlternatives, int dominated,
			int trimmed, int maxFrontierWidth, int finalFrontierWidth) {
	}

	/**
	 * Growable per-depth arrays of group keys with slots for depths 0 through maxPlanStepCount.
	 * Keys with a depth outside that range are silently dropped.
	 */
	private static final class DepthKeyQueue {
		private final long[][] keysByDepth;
		private final int[] sizesByDepth;

		private DepthKeyQueue(int maxPlanStepCount) {
			this.keysByDepth = new long[maxPlanStepCount + 1][];
			this.sizesByDepth = new int[maxPlanStepCount + 1];
		}

		private void add(int depth, long key) {
			if (depth < 0 || depth >= keysByDepth.length) {
				return;
			}
			long[] keys = keysByDepth[depth];
			int size = sizesByDepth[depth];
			if (keys == null) {
				// Capacity starts at 4 and doubles when full, so a depth grows 4, 8, 16 as keys
				// arrive.
				keys = new long[4];
				keysByDepth[depth] = keys;
			} else if (size == keys.length) {
				long[] expanded = new long[keys.length * 2];
				System.arraycopy(keys, 0, expanded, 0, keys.length);
				keys = expanded;
				keysByDepth[depth] = keys;
			}
			keys[size] = key;
			sizesByDepth[depth] = size + 1;
		}

		/**
		 * Returns the backing array, which may be longer than the count of valid keys; callers
		 * must stop at sizeAt.
		 */
		private long[] keysAt(int depth) {
			long[] keys = keysByDepth[depth];
			return keys == null ? EMPTY_KEYS : keys;
		}

		private int sizeAt(int depth) {
			return sizesByDepth[depth];
		}

		/**
		 * Shared by every depth that never received a key; sizeAt is 0 for such depths.
		 */
		private static final long[] EMPTY_KEYS = new long[0];
	}

	private interface FrontierStore<T> {
		ParetoFrontier<T> get(long key);

		ParetoFrontier<T> getOrCreate(long key);

		Iterable<ParetoFrontier<T>> values();
	}

	/**
	 * Keys in [0, size) address array slots directly; any other key, including negative ones, goes
	 * to a hash-backed overflow store. The values list records the array-backed frontiers in the
	 * order they were created.
	 */
	private static final class ArrayFrontierStore<T> implements FrontierStore<T> {
		private final ParetoFrontier<T>[] frontiers;
		private final List<ParetoFrontier<T>> values = new ArrayList<>();
		private final HashFrontierStore<T> overflow;
		private final int frontierLimit;
		private final Comparator<T> tieBreaker;

		private ArrayFrontierStore(int size, int frontierLimit, Comparator<T> tieBreaker) {
			this.frontiers = new ParetoFrontier[size];
			this.frontierLimit = frontierLimit;
			this.tieBreaker = tieBreaker;
			this.overflow = new HashFrontierStore<>(frontierLimit, tieBreaker);
		}

		@Override
		public ParetoFrontier<T> get(long key) {
			int index = index(key);
			if (index < 0) {
				return overflow.get(key);
			}
			return frontiers[index];
		}

		@Override
		public ParetoFrontier<T> getOrCreate(long key) {
			int index = index(key);
			if (index < 0) {
				return overflow.getOrCreate(key);
			}
			ParetoFrontier<T> frontier = frontiers[index];
			if (frontier == null) {
				frontier = new ParetoFrontier<>(frontierLimit, tieBreaker);
				frontiers[index] = frontier;
				values.add(frontier);
			}
			return frontier;
		}

		@Override
		public Iterable<ParetoFrontier<T>> values() {
			// Without overflow the internal list is returned directly, not a copy.
			if (overflow.isEmpty()) {
				return values;
			}
			List<ParetoFrontier<T>> combined = new ArrayList<>(values.size() + overflow.size());
			combined.addAll(values);
			for (ParetoFrontier<T> frontier : overflow.values()) {
				combined.add(frontier);
			}
			return combined;
		}

		private int index(long key) {
			// With 8 slots, key 5 maps to slot 5, while keys 8 and -1 map to -1 and therefore to
			// overflow.
			return key >= 0L && key < frontiers.length ? (int) key : -1;
		}
	}

	/**
	 * The frontiers come back in HashMap order, which depends on the keys and not on the order in
	 * which they were created.
	 */
	private static final class HashFrontierStore<T> implements FrontierStore<T> {
		private final Map<Long, ParetoFrontier<T>> frontiers = new HashMap<>();
		private final int frontierLimit;
		private final Comparator<T> tieBreaker;

		private HashFrontierStore(int frontierLimit, Comparator<T> tieBreaker) {
			this.frontierLimit = frontierLimit;
			this.tieBreaker = tieBreaker;
		}

		@Override
		public ParetoFrontier<T> get(long key) {
			return frontiers.get(key);
		}

		@Override
		public ParetoFrontier<T> getOrCreate(long key) {
			return frontiers.computeIfAbsent(key, ignored -> new ParetoFrontier<>(frontierLimit, tieBreaker));
		}

		@Override
		public Iterable<ParetoFrontier<T>> values() {
			return frontiers.values();
		}

		private boolean isEmpty() {
			return frontiers.isEmpty();
		}

		private int size() {
			return frontiers.size();
		}
	}
}
