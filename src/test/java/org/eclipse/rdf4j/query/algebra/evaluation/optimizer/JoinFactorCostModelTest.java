/*
 * Checks how JoinFactorCostModel's two-argument lambda is fed from a CostContext. Mask bits become
 * the names at those positions, a null context gives an empty set, and a context built from a Set
 * keeps its own copy. It also checks that FactorCostEstimate copies its metrics map and reports
 * repeated invocations as costed only when a plannedRepeatedInvocations metric is present.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinFactorCostModel.CostContext;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinFactorCostModel.FactorCostEstimate;
import org.junit.jupiter.api.Test;

class JoinFactorCostModelTest {

	private static final TupleExpr FACTOR = new StatementPattern(new Var("a"), new Var("p"), new Var("b"));

	@Test
	void contextualCallSeesTheNamesOfTheMaskBits() {
		List<Set<String>> seen = new ArrayList<>();
		JoinFactorCostModel model = (factor, boundVars) -> {
			seen.add(Set.copyOf(boundVars));
			return Optional.of(new FactorCostEstimate(boundVars.size(), 1));
		};
		Optional<FactorCostEstimate> estimate = model.estimateFactorCost(FACTOR,
				CostContext.of(new String[] { "a", "b", "c" }, 0b101L, 10, 5, true));
		assertEquals(List.of(Set.of("a", "c")), seen);
		// The lambda passed the set size, 2, as the first constructor argument, which getWorkRows
		// returns.
		assertEquals(2, estimate.orElseThrow().getWorkRows());
	}

	@Test
	void boundVariableViewsAndEstimates() {
		// Bits 0, 1, 2 and 5 are set: index 1 holds null and bit 5 lies past the array, so only a
		// and c are seen, in bit order.
		Set<String> maskView = CostContext.of(new String[] { "a", null, "c" }, 0b100111L, 1, 1, false)
				.getCurrentlyBoundVars();
		List<String> iterated = new ArrayList<>();
		maskView.forEach(iterated::add);
		assertEquals(List.of("a", "c"), iterated);
		assertTrue(maskView.contains("c"));
		assertFalse(maskView.contains("b"));

		List<Set<String>> seen = new ArrayList<>();
		JoinFactorCostModel model = (factor, boundVars) -> {
			seen.add(boundVars);
			return Optional.empty();
		};
		// With a null context the lambda still runs, with an empty set.
		model.estimateFactorCost(FACTOR, (CostContext) null);
		assertEquals(List.of(Set.of()), seen);

		Set<String> callerSet = new HashSet<>(Set.of("a"));
		// The context copies the caller's set, so adding b afterwards does not change it.
		CostContext setContext = CostContext.of(callerSet, 1, 1, false);
		callerSet.add("b");
		assertEquals(Set.of("a"), setContext.getCurrentlyBoundVars());

		Map<String, Double> metrics = new HashMap<>(Map.of("plannedRepeatedInvocations", 3.0));
		// The metrics map is copied at construction, so clearing the caller's map leaves the
		// estimate's metrics intact.
		FactorCostEstimate repeated = new FactorCostEstimate(1, 1, Map.of(), metrics);
		metrics.clear();
		assertEquals(Map.of("plannedRepeatedInvocations", 3.0), repeated.getDoubleMetrics());
		assertTrue(repeated.isRepeatedInvocationsCosted());
		assertFalse(new FactorCostEstimate(1, 1).isRepeatedInvocationsCosted());
	}
}
