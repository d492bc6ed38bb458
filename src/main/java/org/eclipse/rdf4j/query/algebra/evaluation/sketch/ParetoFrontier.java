/*
 * Keeps at most limit values, each with a JoinCostVector, sorted by cost order and then by the
 * optional tie breaker, with no entry dominating another. add scans forward to find the insertion
 * point, rejecting a candidate that ties exactly or is dominated by an earlier entry. It then
 * evicts entries the candidate dominates and inserts it, dropping the last entry when the frontier
 * is full. Counters record how many candidates were rejected as dominated and how many were cut by
 * the limit.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Small bounded non-dominated frontier.
 *
 * <p>
 * Entries are kept in cost-vector sort order. The optional tie breaker orders entries whose cost vectors compare
 * equal.
 * </p>
 */
@Experimental
final class ParetoFrontier<T> {
	private final int limit;
	private final Comparator<T> tieBreaker;
	private final Object[] values;
	private final JoinCostVector[] costVectors;
	private int size;
	private int dominatedRejectedCount;
	private int trimmedCount;

	ParetoFrontier(int limit) {
		this(limit, null);
	}

	ParetoFrontier(int limit, Comparator<T> tieBreaker) {
		// The limit is at least 1, so both arrays always have a slot 0.
		this.limit = Math.max(1, limit);
		this.tieBreaker = tieBreaker;
		this.values = new Object[this.limit];
		this.costVectors = new JoinCostVector[this.limit];
	}

	boolean add(T value, JoinCostVector costVector) {
		Objects.requireNonNull(costVector, "costVector");
		int insertionPoint = size;
		// Only entries that sort before the candidate can dominate it, so the dominance check
		// stops at the first entry that sorts after it. An exact tie, meaning equal cost with the
		// tie breaker absent or returning zero, is rejected as a duplicate.
		for (int i = 0; i < size; i++) {
			int comparison = compareEntry(i, value, costVector);
			if (comparison == 0) {
				dominatedRejectedCount++;
				return false;
			}
			if (comparison > 0) {
				insertionPoint = i;
				break;
			}
			if (costVectors[i].dominates(costVector)) {
				dominatedRejectedCount++;
				return false;
			}
			insertionPoint = i + 1;
		}
		// The loop runs backwards so that removeAt's shifting skips nothing; each removal before
		// the insertion point moves that point left by one.
		for (int i = size - 1; i >= 0; i--) {
			if (costVector.dominates(costVectors[i])) {
				removeAt(i);
				if (i < insertionPoint) {
					insertionPoint--;
				}
			}
		}
		// Landing past the last slot after evictions means the candidate ranks below every kept
		// entry, so it is dropped.
		if (insertionPoint >= limit) {
			trimmedCount++;
			return false;
		}
		// When full, the entry that sorts last is dropped to make room; e.g. with limit 2 holding
		// [A, B] and a candidate between them, the result is [A, candidate].
		if (size == limit) {
			size--;
			values[size] = null;
			costVectors[size] = null;
			trimmedCount++;
		}
		for (int i = size; i > insertionPoint; i--) {
			values[i] = values[i - 1];
			costVectors[i] = costVectors[i - 1];
		}
		values[insertionPoint] = value;
		costVectors[insertionPoint] = costVector;
		size++;
		return true;
	}

	/**
	 * There is no size check: on an empty frontier the Entry constructor receives a null cost
	 * vector and throws NullPointerException.
	 */
	Entry<T> best() {
		return new Entry<>(valueAt(0), costVectors[0]);
	}

	List<Entry<T>> entries() {
		List<Entry<T>> entries = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			entries.add(new Entry<>(valueAt(i), costVectors[i]));
		}
		return List.copyOf(entries);
	}

	void forEach(BiConsumer<T, JoinCostVector> consumer) {
		Objects.requireNonNull(consumer, "consumer");
		for (int i = 0; i < size; i++) {
			consumer.accept(valueAt(i), costVectors[i]);
		}
	}

	int size() {
		return size;
	}

	int dominatedRejectedCount() {
		return dominatedRejectedCount;
	}

	int trimmedCount() {
		return trimmedCount;
	}

	boolean isEmpty() {
		return size == 0;
	}

	private int compareEntry(int left, T rightValue, JoinCostVector rightCostVector) {
		int comparison = costVectors[left].compareTo(rightCostVector);
		if (comparison == 0 && tieBreaker != null) {
			return tieBreaker.compare(valueAt(left), rightValue);
		}
		return comparison;
	}

	private void removeAt(int index) {
		int moved = size - index - 1;
		if (moved > 0) {
			System.arraycopy(values, index + 1, values, index, moved);
			System.arraycopy(costVectors, index + 1, costVectors, index, moved);
		}
		size--;
		values[size] = null;
		costVectors[size] = null;
	}

	@SuppressWarnings("unchecked")
	private T valueAt(int index) {
		return (T) values[index];
	}

	record Entry<T>(T value, JoinCostVector costVector) {
		Entry {
			Objects.requireNonNull(costVector, "costVector");
		}
	}
}
