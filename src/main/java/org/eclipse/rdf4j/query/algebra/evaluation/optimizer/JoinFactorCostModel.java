/*
 * Defines a pluggable model that estimates the work and output rows of one join argument, given
 * the variables that earlier arguments already bind. Callers pass either a plain set of bound
 * names or a CostContext, and the default contextual method falls back to the set-based one.
 * CostContext holds the bound variables either as a copied immutable set or as a bit mask over a
 * name array; the mask form is turned into a read-only set view the first time it is requested.
 * FactorCostEstimate is the result type, with final fields, row counts, metric maps copied at
 * construction, and access-path flags.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;

import org.eclipse.rdf4j.query.algebra.TupleExpr;

/**
 * Optional model that estimates the cost of evaluating a join factor given the variables bound by the preceding
 * prefix.
 */
public interface JoinFactorCostModel {

	/**
	 * The only abstract method; the contextual overload below delegates here, so implementing this
	 * one alone is enough.
	 */
	Optional<FactorCostEstimate> estimateFactorCost(TupleExpr factor, Set<String> currentlyBoundVars);

	/**
	 * Contextual cost estimation. By default only the currently bound variables of the context are used; a missing
	 * context is treated as having no bound variables.
	 */
	default Optional<FactorCostEstimate> estimateFactorCost(TupleExpr factor, CostContext context) {
		// For a mask-based context, getCurrentlyBoundVars builds the lazy mask view, and every
		// other context value such as outer prefix rows is ignored unless an implementation
		// overrides this method.
		return estimateFactorCost(factor, context == null ? Set.of() : context.getCurrentlyBoundVars());
	}

	/**
	 * Context passed to optional prefix-sensitive cost models.
	 */
	final class CostContext {
		/**
		 * Not final because mask-based contexts fill it in on first use; null means the view has
		 * not been built yet.
		 */
		private Set<String> currentlyBoundVars;
		/**
		 * Null for contexts built from a set, which is how hasCurrentlyBoundVarMask tells the two
		 * forms apart.
		 */
		private final String[] variableNames;
		/**
		 * Bit i set means variableNames[i] is bound, so at most 64 variable ids fit; with names
		 * {a, b, c}, mask 0b101 stands for {a, c}.
		 */
		private final long currentlyBoundVarMask;
		private final double outerPrefixRows;
		private final double distinctLookupBindings;
		private final boolean nestedIteratorInvocation;
		private final boolean collectMetrics;

		/**
		 * Read-only view of the variable names whose bits are set in the mask.
		 */
		private static final class VariableMaskSet extends AbstractSet<String> {
			private final String[] variableNames;
			private final long mask;

			private VariableMaskSet(String[] variableNames, long mask) {
				// A null array becomes empty, so every set bit then counts as nameless and the
				// view yields no names.
				this.variableNames = variableNames == null ? new String[0] : variableNames;
				this.mask = mask;
			}

			@Override
			public Iterator<String> iterator() {
				return new Iterator<String>() {
					private long remaining = mask;

					@Override
					public boolean hasNext() {
						// Bits with no name are dropped here, so a mask whose remaining bits are
						// all nameless has no next element.
						while (remaining != 0L) {
							// The lowest set bit is the next candidate id; for remaining 0b1100
							// this gives id 2.
							int id = Long.numberOfTrailingZeros(remaining);
							if (id < variableNames.length && variableNames[id] != null) {
								return true;
							}
							// Clearing a nameless bit here lets the loop advance; hasNext only
							// removes bits that could never be returned.
							remaining &= ~(1L << id);
						}
						return false;
					}

					@Override
					public String next() {
						// hasNext skips ids past the end of the name array, or with a null name, so
						// the lowest remaining bit has a name.
						if (!hasNext()) {
							throw new NoSuchElementException();
						}
						int id = Long.numberOfTrailingZeros(remaining);
						// Clearing the returned bit makes the next call move on to the next higher
						// id, so names come out in ascending id order.
						remaining &= ~(1L << id);
						return variableNames[id];
					}
				};
			}

			@Override
			public boolean contains(Object value) {
				if (!(value instanceof String)) {
					return false;
				}
				long remaining = mask;
				while (remaining != 0L) {
					int id = Long.numberOfTrailingZeros(remaining);
					remaining &= ~(1L << id);
					// Uses equals on the searched value, so a null entry in the name array never
					// matches.
					if (id < variableNames.length && value.equals(variableNames[id])) {
						return true;
					}
				}
				return false;
			}

			@Override
			public int size() {
				return Long.bitCount(mask);
			}
		}

		public CostContext(Set<String> currentlyBoundVars, double outerPrefixRows, double distinctLookupBindings,
				boolean nestedIteratorInvocation) {
			// The public set-based constructors default collectMetrics to true.
			this(currentlyBoundVars, outerPrefixRows, distinctLookupBindings, nestedIteratorInvocation, true);
		}

		public CostContext(Set<String> currentlyBoundVars, double outerPrefixRows, double distinctLookupBindings,
				boolean nestedIteratorInvocation, boolean collectMetrics) {
			// Copying isolates the context from later changes to the caller's set; null or empty
			// input shares Set.of(), and Set.copyOf rejects null elements.
			this.currentlyBoundVars = currentlyBoundVars != null && !currentlyBoundVars.isEmpty()
					? Set.copyOf(currentlyBoundVars)
					: Set.of();
			// Set-based contexts carry no mask, so getVariableNames returns null and
			// getCurrentlyBoundVarMask returns 0.
			this.variableNames = null;
			this.currentlyBoundVarMask = 0L;
			this.outerPrefixRows = outerPrefixRows;
			this.distinctLookupBindings = distinctLookupBindings;
			this.nestedIteratorInvocation = nestedIteratorInvocation;
			this.collectMetrics = collectMetrics;
		}

		private CostContext(String[] variableNames, long currentlyBoundVarMask, double outerPrefixRows,
				double distinctLookupBindings, boolean nestedIteratorInvocation) {
			this(variableNames, currentlyBoundVarMask, outerPrefixRows, distinctLookupBindings,
					nestedIteratorInvocation, true);
		}

		private CostContext(String[] variableNames, long currentlyBoundVarMask, double outerPrefixRows,
				double distinctLookupBindings, boolean nestedIteratorInvocation, boolean collectMetrics) {
			// The bound-variable set is built lazily from the mask when first requested.
			this.currentlyBoundVars = currentlyBoundVarMask == 0L ? Set.of() : null;
			// The array is kept by reference and shared with the lazy view, so later writes to it
			// show through in the bound-variable set.
			this.variableNames = variableNames;
			this.currentlyBoundVarMask = currentlyBoundVarMask;
			this.outerPrefixRows = outerPrefixRows;
			this.distinctLookupBindings = distinctLookupBindings;
			this.nestedIteratorInvocation = nestedIteratorInvocation;
			this.collectMetrics = collectMetrics;
		}

		public static CostContext of(Set<String> currentlyBoundVars, double outerPrefixRows,
				double distinctLookupBindings, boolean nestedIteratorInvocation) {
			return new CostContext(currentlyBoundVars, outerPrefixRows, distinctLookupBindings,
					nestedIteratorInvocation);
		}

		/**
		 * Mask-based factory; like the other mask factory without a collectMetrics argument, it
		 * leaves collectMetrics at true.
		 */
		public static CostContext of(String[] variableNames, long currentlyBoundVarMask, double outerPrefixRows,
				double distinctLookupBindings, boolean nestedIteratorInvocation) {
			return new CostContext(variableNames, currentlyBoundVarMask, outerPrefixRows, distinctLookupBindings,
					nestedIteratorInvocation);
		}

		public static CostContext of(String[] variableNames, long currentlyBoundVarMask, double outerPrefixRows,
				double distinctLookupBindings, boolean nestedIteratorInvocation, boolean collectMetrics) {
			return new CostContext(variableNames, currentlyBoundVarMask, outerPrefixRows, distinctLookupBindings,
					nestedIteratorInvocation, collectMetrics);
		}

		/**
		 * The first call wraps the mask and names in a view and caches it; later calls return the
		 * same instance.
		 */
		public Set<String> getCurrentlyBoundVars() {
			if (currentlyBoundVars == null) {
				currentlyBoundVars = new VariableMaskSet(variableNames, currentlyBoundVarMask);
			}
			return currentlyBoundVars;
		}

		/**
		 * True only when a mask factory received a non-null name array; a null array passed there
		 * gives false even when mask bits are set.
		 */
		public boolean hasCurrentlyBoundVarMask() {
			return variableNames != null;
		}

		public String[] getVariableNames() {
			return variableNames;
		}

		public long getCurrentlyBoundVarMask() {
			return currentlyBoundVarMask;
		}

		public double getOuterPrefixRows() {
			return outerPrefixRows;
		}

		public double getDistinctLookupBindings() {
			return distinctLookupBindings;
		}

		public boolean isNestedIteratorInvocation() {
			return nestedIteratorInvocation;
		}

		public boolean shouldCollectMetrics() {
			return collectMetrics;
		}
	}

	/**
	 * Estimated cost for evaluating one join argument: the rows of work it takes and the rows it produces, with
	 * optional metrics and access-path details.
	 */
	final class FactorCostEstimate {
		private final double workRows;
		private final double outputRows;
		private final Map<String, String> stringMetrics;
		private final Map<String, Double> doubleMetrics;
		private final boolean physicalAccessPath;
		private final boolean directLookup;
		private final int lookupComponentMask;
		private final int missingLookupComponentMask;
		private final double accessRowsBeforeFilter;
		private final boolean repeatedInvocationsCosted;

		public FactorCostEstimate(double workRows, double outputRows) {
			this(workRows, outputRows, Map.of(), Map.of());
		}

		public FactorCostEstimate(double workRows, double outputRows, Map<String, String> stringMetrics,
				Map<String, Double> doubleMetrics) {
			// The shorter constructors default to no physical access path, no direct lookup, zero
			// component masks, NaN for accessRowsBeforeFilter and no nested-invocation costing.
			this(workRows, outputRows, stringMetrics, doubleMetrics, false, false, 0, 0, Double.NaN);
		}

		public FactorCostEstimate(double workRows, double outputRows, Map<String, String> stringMetrics,
				Map<String, Double> doubleMetrics, boolean physicalAccessPath, boolean directLookup,
				int lookupComponentMask, int missingLookupComponentMask, double accessRowsBeforeFilter) {
			this(workRows, outputRows, stringMetrics, doubleMetrics, physicalAccessPath, directLookup,
					lookupComponentMask, missingLookupComponentMask, accessRowsBeforeFilter, false);
		}

		public FactorCostEstimate(double workRows, double outputRows, Map<String, String> stringMetrics,
				Map<String, Double> doubleMetrics, boolean physicalAccessPath, boolean directLookup,
				int lookupComponentMask, int missingLookupComponentMask, double accessRowsBeforeFilter,
				boolean nestedInvocationCosted) {
			this.workRows = workRows;
			this.outputRows = outputRows;
			// Store per-factor maps immutably so later changes to the caller's maps do not affect this estimate.
			this.stringMetrics = stringMetrics == null || stringMetrics.isEmpty() ? Map.of()
					: Collections.unmodifiableMap(new HashMap<>(stringMetrics));
			this.doubleMetrics = doubleMetrics == null || doubleMetrics.isEmpty() ? Map.of()
					: Collections.unmodifiableMap(new HashMap<>(doubleMetrics));
			this.physicalAccessPath = physicalAccessPath;
			this.directLookup = directLookup;
			this.lookupComponentMask = lookupComponentMask;
			this.missingLookupComponentMask = missingLookupComponentMask;
			this.accessRowsBeforeFilter = accessRowsBeforeFilter;
			// Either the explicit flag or a plannedRepeatedInvocations key in the caller's
			// original double map marks repeated invocations as costed; the key counts even when
			// its value is null, e.g. {plannedRepeatedInvocations=3.0} with the flag false still
			// gives true.
			this.repeatedInvocationsCosted = nestedInvocationCosted || doubleMetrics != null && doubleMetrics
					.containsKey("plannedRepeatedInvocations");
		}

		public double getWorkRows() {
			return workRows;
		}

		public double getOutputRows() {
			return outputRows;
		}

		public Map<String, String> getStringMetrics() {
			return stringMetrics;
		}

		public Map<String, Double> getDoubleMetrics() {
			return doubleMetrics;
		}

		public boolean hasPhysicalAccessPath() {
			return physicalAccessPath;
		}

		public boolean isDirectLookup() {
			return directLookup;
		}

		public int getLookupComponentMask() {
			return lookupComponentMask;
		}

		public int getMissingLookupComponentMask() {
			return missingLookupComponentMask;
		}

		public double getAccessRowsBeforeFilter() {
			return accessRowsBeforeFilter;
		}

		public boolean isRepeatedInvocationsCosted() {
			return repeatedInvocationsCosted;
		}
	}
}
