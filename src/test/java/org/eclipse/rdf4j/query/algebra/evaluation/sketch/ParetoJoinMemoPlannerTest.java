/*
 * Tests ParetoJoinMemoPlanner, ParetoFrontier, JoinCostVector and JoinPlanningState on a
 * three-factor problem. Each factor multiplies the running rows by its ROWS entry, and a plan's
 * work is the sum of the rows after each step. The planner helper wires the seed, extend, mask,
 * group-key, remaining-factor, cost and completeness functions, varying only the memo group array
 * size. Memo and beam searches are expected to agree.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

class ParetoJoinMemoPlannerTest {

	/**
	 * Rows of each factor. A plan's work is the sum of its prefix row products, least for the ascending order 1, 2, 0.
	 */
	private static final double[] ROWS = { 3, 1, 2 };
	private static final long ALL = 0b111L;

	private record Plan(JoinPlanningState state, double rows, double work) {
	}

	@Test
	void memoAndBeamFindTheCheapestOrder() {
		ParetoJoinMemoPlanner<Plan> planner = planner(8);
		for (ParetoJoinMemoPlanner.Result<Plan> result : List.of(planner.planMemo(), planner.planBeam())) {
			assertEquals(List.of(1, 2, 0), order(result.best().state()));
			// For the order 1, 2, 0 the rows are 1, then 1 × 2 = 2, then 2 × 3 = 6, so the work is
			// 9.
			assertEquals(1 + 2 + 6, result.best().work());
		}
	}

	@Test
	void frontierKeepsNonDominatedEntriesWithinItsLimit() {
		ParetoFrontier<String> frontier = new ParetoFrontier<>(4);
		// (3,7) and (5,5) do not dominate each other, so both stay. (6,6) is dominated by (5,5)
		// and rejected, and (2,2) dominates both and leaves d alone.
		assertTrue(frontier.add("a", cost(5, 5)));
		assertTrue(frontier.add("b", cost(3, 7)));
		assertFalse(frontier.add("c", cost(6, 6)));
		assertTrue(frontier.add("d", cost(2, 2)));
		assertEquals(List.of("d"), values(frontier));

		ParetoFrontier<String> untied = new ParetoFrontier<>(4);
		// With equal costs the frontier without a comparator keeps only the first value; with one
		// it keeps x and y and drops the repeated x.
		ParetoFrontier<String> tied = new ParetoFrontier<>(4, Comparator.<String>naturalOrder());
		for (ParetoFrontier<String> f : List.of(untied, tied)) {
			f.add("y", cost(1, 1));
			f.add("x", cost(1, 1));
			f.add("x", cost(1, 1));
		}
		assertEquals(List.of("y"), values(untied));
		assertEquals(List.of("x", "y"), values(tied));

		ParetoFrontier<String> full = new ParetoFrontier<>(2);
		full.add("a", cost(1, 5));
		full.add("b", cost(5, 1));
		// With the limit of 2, c is accepted and b is trimmed; d does not fit either. trimmedCount
		// counts both, b and d.
		assertTrue(full.add("c", cost(3, 3)));
		assertEquals(List.of("a", "c"), values(full));
		assertFalse(full.add("d", cost(4, 2)));
		assertEquals(List.of("a", "c"), values(full));
		assertEquals(2, full.trimmedCount());

		// NaN, negative and infinite work are all turned into Double.MAX_VALUE, so any finite
		// cost, even 1e300, dominates them.
		for (double invalid : new double[] { Double.NaN, -1, Double.POSITIVE_INFINITY }) {
			assertEquals(Double.MAX_VALUE, cost(invalid, 0).totalWorkRows());
			assertTrue(cost(1e300, 0).dominates(cost(invalid, 1)));
		}
	}

	@Test
	void planningStateOrderActionsAndGroupKeys() {
		// 25 factors with id 63 in slot 1 and a filter step after slot 3: slot 1 and slots from 20 on take the
		// parent walk.
		List<Integer> ids = new ArrayList<>();
		List<Integer> actions = new ArrayList<>();
		JoinPlanningState state = null;
		for (int slot = 0; slot < 25; slot++) {
			int id = slot == 1 ? 63 : slot;
			ids.add(id);
			actions.add(100 + id);
			// The arguments are factor mask, parent, ordered factor id, action, ordered count,
			// applied filter mask, step count and bound-variable mask.
			state = JoinPlanningState.append(0L, state, id, 100 + id, slot + 1, 0L, actions.size(), 0L);
			if (slot == 3) {
				actions.add(7);
				// A filter step with id -1 adds an action but no ordered factor, and it sets
				// applied filter bit 1.
				state = JoinPlanningState.append(0L, state, -1, 7, slot + 1, 1L, actions.size(), 0L);
			}
		}
		// The order lists only factor ids, while actionAt also includes the filter action 7 after
		// slot 3.
		assertEquals(ids, order(state));
		for (int i = 0; i < actions.size(); i++) {
			assertEquals(actions.get(i), state.actionAt(i));
		}

		// With 3 factors the filter mask 0b10 is shifted left by 3 and ORed with the factor mask:
		// 0b10000 | 0b101 = 0b10101. With 64 factors no bits are left for the filter mask, so only
		// the factor mask remains.
		assertEquals(0b10101L, JoinPlanningState.memoGroupKey(0b101L, 0b10L, 3));
		assertEquals(0b101L, JoinPlanningState.memoGroupKey(0b101L, 0b10L, 64));

		// A two-entry array sends most groups to the hash overflow; zero uses the hash store alone.
		for (int arraySize : new int[] { 2, 0 }) {
			assertEquals(List.of(1, 2, 0), order(planner(arraySize).planMemo().best().state()));
		}
	}

	/**
	 * A seed plan has the factor's bit, ROWS[factor] rows and the same work. An extension
	 * multiplies the rows and adds them to the work, group keys have no filter bits, and a plan is
	 * complete once its mask equals ALL.
	 */
	private static ParetoJoinMemoPlanner<Plan> planner(int memoGroupArraySize) {
		return new ParetoJoinMemoPlanner<>(3, 3, 4, 4,
				factor -> new Plan(JoinPlanningState.append(1L << factor, null, factor, factor, 1, 0L, 1, 0L),
						ROWS[factor], ROWS[factor]),
				(prefix, factor) -> {
					JoinPlanningState s = prefix.state();
					double rows = prefix.rows() * ROWS[factor];
					return new Plan(JoinPlanningState.append(s.factorMask() | 1L << factor, s, factor, factor,
							s.orderedFactorCount() + 1, 0L, s.planStepCount() + 1, 0L), rows, prefix.work() + rows);
				},
				plan -> plan.state().factorMask(), plan -> plan.state().planStepCount(),
				plan -> JoinPlanningState.memoGroupKey(plan.state().factorMask(), 0L, 3),
				plan -> ALL & ~plan.state().factorMask(), plan -> cost(plan.work(), 0), null,
				plan -> plan.state().factorMask() == ALL, memoGroupArraySize);
	}

	private static List<Integer> order(JoinPlanningState state) {
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < state.orderedFactorCount(); i++) {
			order.add(state.orderedFactorAt(i));
		}
		return order;
	}

	private static JoinCostVector cost(double totalWorkRows, double finalRows) {
		return JoinCostVector.of(totalWorkRows, finalRows, 0, 0, 0);
	}

	private static List<String> values(ParetoFrontier<String> frontier) {
		return frontier.entries().stream().map(ParetoFrontier.Entry::value).toList();
	}
}
