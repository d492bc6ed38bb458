/*
 * Holds a five-part join cost and clamps every part at construction, so each stored value is
 * finite and non-negative. It offers two ways to relate costs: a partial dominance test used for
 * pruning, and a total lexicographic order used for ranking. Instances are built only through the
 * static factory. ParetoFrontier uses compareTo to place entries and dominates to reject or evict
 * them.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Pareto join cost vector used for non-scalarized plan selection and pruning.
 *
 * <p>
 * {@code a} dominates {@code b} when it is no worse in every dimension and strictly better in at least one. For
 * retained non-dominated cost vectors, the natural order is:
 * </p>
 *
 * <ol>
 * <li>lower {@link #totalWorkRows()}</li>
 * <li>lower {@link #finalRows()}</li>
 * <li>lower {@link #maxIntermediateRows()}</li>
 * <li>lower {@link #uncertaintyRows()}</li>
 * <li>lower {@link #cartesianWorkRows()}</li>
 * </ol>
 */
@Experimental
final class JoinCostVector implements Comparable<JoinCostVector> {
	private final double totalWorkRows;
	private final double finalRows;
	private final double maxIntermediateRows;
	private final double uncertaintyRows;
	private final double cartesianWorkRows;

	private JoinCostVector(
			double totalWorkRows,
			double finalRows,
			double maxIntermediateRows,
			double uncertaintyRows,
			double cartesianWorkRows) {
		// NaN, infinities and negatives all become Double.MAX_VALUE, so no comparison ever sees
		// NaN; e.g. of(NaN, 1, 1, 1, 1) stores MAX_VALUE as its total work, and any vector with
		// finite work beats it.
		this.totalWorkRows = finiteNonNegative(totalWorkRows);
		this.finalRows = finiteNonNegative(finalRows);
		this.maxIntermediateRows = finiteNonNegative(maxIntermediateRows);
		this.uncertaintyRows = finiteNonNegative(uncertaintyRows);
		this.cartesianWorkRows = finiteNonNegative(cartesianWorkRows);
	}

	static JoinCostVector of(double totalWorkRows, double finalRows, double maxIntermediateRows,
			double uncertaintyRows, double cartesianWorkRows) {
		return new JoinCostVector(totalWorkRows, finalRows, maxIntermediateRows, uncertaintyRows, cartesianWorkRows);
	}

	boolean dominates(JoinCostVector other) {
		Objects.requireNonNull(other, "other");
		// The five non-strict checks require the vector to be no worse in every dimension, and the
		// final disjunction requires it to be strictly better in at least one, so equal vectors
		// never dominate each other; e.g. (10,5,5,0,0) dominates (10,6,5,0,0) but not (9,7,5,0,0).
		return totalWorkRows <= other.totalWorkRows
				&& finalRows <= other.finalRows
				&& maxIntermediateRows <= other.maxIntermediateRows
				&& uncertaintyRows <= other.uncertaintyRows
				&& cartesianWorkRows <= other.cartesianWorkRows
				&& (totalWorkRows < other.totalWorkRows
						|| finalRows < other.finalRows
						|| maxIntermediateRows < other.maxIntermediateRows
						|| uncertaintyRows < other.uncertaintyRows
						|| cartesianWorkRows < other.cartesianWorkRows);
	}

	double totalWorkRows() {
		return totalWorkRows;
	}

	double finalRows() {
		return finalRows;
	}

	double maxIntermediateRows() {
		return maxIntermediateRows;
	}

	double uncertaintyRows() {
		return uncertaintyRows;
	}

	double cartesianWorkRows() {
		return cartesianWorkRows;
	}

	@Override
	public int compareTo(JoinCostVector other) {
		// A later dimension is consulted only when all earlier ones tie. Because a dominating
		// vector is never higher anywhere and lower somewhere, its first difference is lower, so
		// it always sorts strictly earlier.
		int comparison = Double.compare(totalWorkRows, other.totalWorkRows);
		if (comparison != 0) {
			return comparison;
		}
		comparison = Double.compare(finalRows, other.finalRows);
		if (comparison != 0) {
			return comparison;
		}
		comparison = Double.compare(maxIntermediateRows, other.maxIntermediateRows);
		if (comparison != 0) {
			return comparison;
		}
		comparison = Double.compare(uncertaintyRows, other.uncertaintyRows);
		if (comparison != 0) {
			return comparison;
		}
		return Double.compare(cartesianWorkRows, other.cartesianWorkRows);
	}

	@Override
	public String toString() {
		return "JoinCostVector{"
				+ "totalWorkRows=" + totalWorkRows
				+ ", finalRows=" + finalRows
				+ ", maxIntermediateRows=" + maxIntermediateRows
				+ ", uncertaintyRows=" + uncertaintyRows
				+ ", cartesianWorkRows=" + cartesianWorkRows
				+ "}";
	}

	/**
	 * Mapping unusable estimates to Double.MAX_VALUE keeps every field finite and ranks such costs
	 * as the worst possible.
	 */
	private static double finiteNonNegative(double value) {
		if (!Double.isFinite(value) || value < 0d) {
			return Double.MAX_VALUE;
		}
		return value;
	}
}
