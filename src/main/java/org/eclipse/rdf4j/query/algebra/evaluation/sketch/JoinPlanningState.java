/*
 * Represents one step of a partially built join plan as an immutable node linked to its parent, so
 * extending a plan shares the whole prefix instead of copying it. Each node stores masks of the
 * factors, applied deferred filters and bound variables, counts of ordered factors and plan steps,
 * and the factor and action added at this step. Positional lookups walk the parent chain back from
 * the newest node. For the first twenty factor positions, ids are also packed into two longs, each
 * built from the parent's words, so those reads take constant time.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Immutable prefix used while building and ranking join-planning candidates.
 *
 * <p>
 * Prefixes are linked records rather than copied mutable lists. The first {@code ORDER_PACKED_SLOTS} factor ids of
 * the order are also packed into two words for fast lookup via {@link #orderedFactorAt(int)}.
 * </p>
 */
@Experimental
final class JoinPlanningState {
	/**
	 * Each slot holds lastFactorId + 1 in six bits, so stored values run from 1 to 63 and zero
	 * marks an empty or unpackable slot; ten slots use 60 of a long's 64 bits.
	 */
	private static final int ORDER_SLOT_BITS = 6;
	private static final long ORDER_SLOT_MASK = (1L << ORDER_SLOT_BITS) - 1L;
	private static final int ORDER_SLOTS_PER_WORD = 10;
	private static final int ORDER_PACKED_SLOTS = ORDER_SLOTS_PER_WORD * 2;

	private final long factorMask;
	private final long appliedDeferredFilterMask;
	private final long boundVarMask;
	private final int orderedFactorCount;
	private final int planStepCount;
	private final JoinPlanningState parent;
	/**
	 * A negative value means this step appended no factor; such nodes still count as plan steps
	 * but are skipped when locating ordered factors.
	 */
	private final int lastFactorId;
	private final int lastActionId;
	private final long orderedFactorBitsLow;
	private final long orderedFactorBitsHigh;

	private JoinPlanningState(long factorMask, long appliedDeferredFilterMask, long boundVarMask,
			int orderedFactorCount, int planStepCount, JoinPlanningState parent, int lastFactorId,
			int lastActionId) {
		this.factorMask = factorMask;
		this.appliedDeferredFilterMask = appliedDeferredFilterMask;
		this.boundVarMask = boundVarMask;
		this.orderedFactorCount = orderedFactorCount;
		this.planStepCount = planStepCount;
		this.parent = parent;
		this.lastFactorId = lastFactorId;
		this.lastActionId = lastActionId;
		// Each packed word copies the parent's bits and adds this step's slot, so every node
		// carries the packed form of its whole prefix.
		this.orderedFactorBitsLow = encodeOrderBitsLow(parent, lastFactorId, orderedFactorCount);
		this.orderedFactorBitsHigh = encodeOrderBitsHigh(parent, lastFactorId, orderedFactorCount);
	}

	static JoinPlanningState append(long factorMask, JoinPlanningState parent, int lastFactorId,
			int lastActionId, int orderedFactorCount, long appliedDeferredFilterMask, int planStepCount,
			long boundVarMask) {
		return new JoinPlanningState(factorMask, appliedDeferredFilterMask, boundVarMask,
				orderedFactorCount, planStepCount, parent, lastFactorId, lastActionId);
	}

	long factorMask() {
		return factorMask;
	}

	long appliedDeferredFilterMask() {
		return appliedDeferredFilterMask;
	}

	long boundVarMask() {
		return boundVarMask;
	}

	int orderedFactorCount() {
		return orderedFactorCount;
	}

	int planStepCount() {
		return planStepCount;
	}

	int orderedFactorAt(int index) {
		if (index < 0 || index >= orderedFactorCount) {
			throw new IndexOutOfBoundsException(index);
		}
		if (index < ORDER_PACKED_SLOTS) {
			// a packed value of 0 means the factor id was too large to pack
			int encoded = packedOrderedFactorAt(index);
			if (encoded != 0) {
				return encoded - 1;
			}
		}
		// Walks back from the newest node, counting only nodes that added a factor; e.g. with
		// orderedFactorCount 5 and index 3, remaining starts at 2, so the second factor-bearing
		// node from the end holds position 3.
		int remaining = orderedFactorCount - index;
		for (JoinPlanningState current = this; current != null; current = current.parent) {
			if (current.lastFactorId >= 0 && --remaining == 0) {
				return current.lastFactorId;
			}
		}
		throw new IllegalStateException("plan order is shorter than expected");
	}

	int actionAt(int index) {
		if (index < 0 || index >= planStepCount) {
			throw new IndexOutOfBoundsException(index);
		}
		// Here every node on the chain counts as one step, so index planStepCount - 1 is this
		// node's own action.
		int remaining = planStepCount - index;
		for (JoinPlanningState current = this; current != null; current = current.parent) {
			if (--remaining == 0) {
				return current.lastActionId;
			}
		}
		throw new IllegalStateException("plan actions are shorter than expected");
	}

	/**
	 * Places the filter mask above the factor bits, so states covering the same factors and
	 * filters share a key; e.g. factorMask 0b101, filters 0b1 and factorCount 3 give 0b1101. With
	 * 64 or more factors there is no room, so only the factor mask is used; with no factors, only
	 * the filter mask is used.
	 */
	static long memoGroupKey(long factorMask, long appliedDeferredFilterMask, int factorCount) {
		if (factorCount <= 0) {
			return appliedDeferredFilterMask;
		}
		if (factorCount >= Long.SIZE) {
			return factorMask;
		}
		return factorMask | (appliedDeferredFilterMask << factorCount);
	}

	private int packedOrderedFactorAt(int index) {
		long bits = index < ORDER_SLOTS_PER_WORD ? orderedFactorBitsLow : orderedFactorBitsHigh;
		int slot = index < ORDER_SLOTS_PER_WORD ? index : index - ORDER_SLOTS_PER_WORD;
		return (int) ((bits >>> (slot * ORDER_SLOT_BITS)) & ORDER_SLOT_MASK);
	}

	private static long encodeOrderBitsLow(JoinPlanningState parent, int lastFactorId, int orderedFactorCount) {
		long bits = parent == null ? 0L : parent.orderedFactorBitsLow;
		// Steps that add no factor, and ids of 63 or more, leave the slot zero; orderedFactorAt
		// then falls back to walking the chain.
		if (lastFactorId < 0 || lastFactorId >= ORDER_SLOT_MASK) {
			return bits;
		}
		int slot = orderedFactorCount - 1;
		if (slot < 0 || slot >= ORDER_SLOTS_PER_WORD) {
			return bits;
		}
		return bits | ((long) (lastFactorId + 1) << (slot * ORDER_SLOT_BITS));
	}

	private static long encodeOrderBitsHigh(JoinPlanningState parent, int lastFactorId, int orderedFactorCount) {
		long bits = parent == null ? 0L : parent.orderedFactorBitsHigh;
		if (lastFactorId < 0 || lastFactorId >= ORDER_SLOT_MASK) {
			return bits;
		}
		// The high word covers positions 10 to 19; e.g. when the count reaches 13, the id goes
		// into slot 2, bits 12 to 17.
		int slot = orderedFactorCount - 1 - ORDER_SLOTS_PER_WORD;
		if (slot < 0 || slot >= ORDER_SLOTS_PER_WORD) {
			return bits;
		}
		return bits | ((long) (lastFactorId + 1) << (slot * ORDER_SLOT_BITS));
	}
}
