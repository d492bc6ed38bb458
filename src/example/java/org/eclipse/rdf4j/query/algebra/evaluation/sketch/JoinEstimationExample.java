/*
 * Runs the sketch pipeline in order, end to end. main fills an in-memory statement source, and
 * subjectSketch turns each predicate's statements into a tuple sketch keyed by hashed subject. A
 * persistence store writes both sketches with an index and metadata, and a second open of the same
 * directory reads them back. The in-memory sketches then feed a cost-model lambda inside
 * ParetoJoinMemoPlanner, whose Plan record chains JoinPlanningState steps and accumulates a
 * JoinCostVector. Last, two runs of a Filter are recorded in the static telemetry registry,
 * cleared first, and the filter's statistics keys are printed.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.apache.datasketches.hash.MurmurHash3;
import org.apache.datasketches.tuple.arrayofdoubles.ArrayOfDoublesSketch;
import org.apache.datasketches.tuple.arrayofdoubles.ArrayOfDoublesUpdatableSketch;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryRuntimeTelemetryRegistry;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryRuntimeTelemetryRegistry.TelemetrySnapshot;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.FilterSelectivityKeys;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinFactorCostModel;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinFactorCostModel.CostContext;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinFactorCostModel.FactorCostEstimate;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.PatternKey;
import org.slf4j.LoggerFactory;

/**
 * Plays the host engine's part: builds sketches from a few statements, stores and reloads them, plans a join order
 * with them, and records runtime telemetry and statistics keys of a filter. The argument is the directory of the
 * sketch store; a new temporary directory is used when none is given.
 */
public final class JoinEstimationExample {

	/**
	 * Used as the sketch size when building, as the size passed to the intersection estimate, and
	 * as the value stored in the metadata.
	 */
	private static final int NOMINAL_ENTRIES = 4096;
	/**
	 * Written with each framed payload and passed again when reading, so writer and reader must
	 * use the same value.
	 */
	private static final int FORMAT_MARKER = 1;
	private static final String EX = "http://example.org/";
	/**
	 * Bit i of a variable mask stands for the name at index i: a is bit 0, b bit 1, c bit 2 and d
	 * bit 3. CostContext turns mask bits back into these names for the cost model.
	 */
	private static final String[] VARIABLE_NAMES = { "a", "b", "c", "d" };

	private JoinEstimationExample() {
	}

	public static void main(String[] args) throws IOException {
		Path directory = args.length > 0 ? Path.of(args[0]) : Files.createTempDirectory("sketch-store");

		// 1. Statements
		InMemoryStatementSource source = new InMemoryStatementSource();
		ValueFactory vf = source.getValueFactory();
		IRI knows = vf.createIRI(EX + "knows");
		IRI worksWith = vf.createIRI(EX + "worksWith");
		// This is the source's own backing list, so statements added here are the ones
		// getStatements later matches.
		List<Statement> statements = source.statements;
		String[][] data = { { "alice", "knows", "bob" }, { "alice", "knows", "carol" }, { "alice", "knows", "dave" },
				{ "bob", "knows", "carol" }, { "carol", "knows", "dave" }, { "erin", "knows", "alice" },
				{ "alice", "worksWith", "bob" }, { "bob", "worksWith", "carol" }, { "bob", "worksWith", "dave" },
				{ "carol", "worksWith", "erin" } };
		// Each row holds the local names of subject, predicate and object, each prefixed with EX:
		// 6 knows statements and 4 worksWith statements, 10 in all.
		for (String[] row : data) {
			statements.add(vf.createStatement(vf.createIRI(EX + row[0]), vf.createIRI(EX + row[1]),
					vf.createIRI(EX + row[2])));
		}
		System.out.println("statements: " + statements.size());

		// 2. Sketches keyed by subject, one per predicate
		ArrayOfDoublesUpdatableSketch knowsSketch = subjectSketch(source, knows);
		// Every statement adds 1.0 under its subject, so knows holds 6 statements over 4 subjects
		// (alice, bob, carol, erin) and worksWith holds 4 over 3 (alice, bob, carol).
		ArrayOfDoublesUpdatableSketch worksWithSketch = subjectSketch(source, worksWith);
		printSketches("built", knowsSketch, worksWithSketch);

		// 3. Store, reopened and read back
		try (SketchEstimatorPersistenceStore store = SketchEstimatorPersistenceStore.open(directory,
				LoggerFactory.getLogger(JoinEstimationExample.class))) {
			// A reused directory may already hold metadata, so the store is reset before new
			// payloads are appended.
			if (store.hasMetadata()) {
				store.reset();
			}
			List<SketchEstimatorPersistenceStore.IndexEntry> entries = new ArrayList<>();
			// x records each sketch's position in the index. The reload below takes entries in
			// index order, so knows must be appended first to come back as reloaded.get(0).
			int x = 0;
			for (ArrayOfDoublesSketch sketch : List.of(knowsSketch, worksWithSketch)) {
				// Each sketch is serialized and appended as a framed payload; the returned Ref
				// goes into the index entry and is what the reader passes back to find the bytes.
				SketchEstimatorPersistenceStore.Ref ref = store.appendFramedPayload((byte) 0,
						SketchEstimatorPersistenceStore.FILE_KIND_SINGLES, FORMAT_MARKER,
						TupleSketchOps.toByteArray(sketch), 1L);
				entries.add(new SketchEstimatorPersistenceStore.IndexEntry((byte) 1, false, (byte) 0, (byte) 0, x++,
						0, ref));
			}
			// The reader finds the index through metadata.activeSlot, so the metadata written next
			// has to name the slot this index went to.
			store.writeIndex((byte) 0, entries);
			store.writeMetadata(new SketchEstimatorMetadata(1, 1, 1, 1, false, NOMINAL_ENTRIES, "", (byte) 0,
					statements.size(), store.approximateSize(), System.currentTimeMillis(), 1L, 0L));
		}
		// A fresh open of the same directory, after the first store is closed, shows the sketches
		// survive closing.
		try (SketchEstimatorPersistenceStore store = SketchEstimatorPersistenceStore.open(directory,
				LoggerFactory.getLogger(JoinEstimationExample.class))) {
			SketchEstimatorMetadata metadata = store.readMetadata();
			List<ArrayOfDoublesSketch> reloaded = new ArrayList<>();
			for (SketchEstimatorPersistenceStore.IndexEntry entry : store.readIndex(metadata.activeSlot)) {
				// The payload is checked against FORMAT_MARKER and turned back into a sketch by
				// TupleSketchOps::heapify.
				reloaded.add(store.readFramedPayload(entry.ref(), FORMAT_MARKER, TupleSketchOps::heapify));
			}
			printSketches("reloaded", reloaded.get(0), reloaded.get(1));
			System.out.println("store at " + directory + ", approximate size: " + store.approximateSize()
					+ " bytes");
		}

		// 4. Join order of ?a knows ?b, ?b worksWith ?c, ?a worksWith ?d
		StatementPattern[] factors = { pattern("a", knows, "b"), pattern("b", worksWith, "c"),
				pattern("a", worksWith, "d") };
		// Each mask is the OR of the bits of the factor's variables: ?a knows ?b is a|b = 0b0011,
		// ?b worksWith ?c is b|c = 0b0110, and ?a worksWith ?d is a|d = 0b1001. The masks must
		// match the pattern variable names.
		long[] factorVarMasks = { 0b0011L, 0b0110L, 0b1001L };
		// Rows per lookup are the predicate's statement sum. When the subject is already bound,
		// that sum is divided by the distinct subjects to give the mean per subject: knows goes
		// from 6 to 1.5 and worksWith from 4 to 4/3. A bound object does not change the estimate,
		// and output and work rows are the same.
		JoinFactorCostModel costModel = (factor, boundVars) -> {
			StatementPattern sp = (StatementPattern) factor;
			// Only two predicates occur among the factors, so anything that is not knows uses the
			// worksWith sketch.
			ArrayOfDoublesSketch sketch = sp.getPredicateVar().getValue().equals(knows) ? knowsSketch
					: worksWithSketch;
			double rows = TupleSketchOps.estimatePositiveSum(sketch);
			if (boundVars.contains(sp.getSubjectVar().getName())) {
				rows /= TupleSketchOps.estimateDistinct(sketch);
			}
			return Optional.of(new FactorCostEstimate(rows, rows));
		};
		// For three factors this is 0b111 = 7, the mask of a complete plan.
		long allFactors = (1L << factors.length) - 1L;
		// The lambdas seed a one-factor plan, extend a prefix by one factor, read the factor mask
		// and step count, build the memo group key (no deferred filters are applied here, so the
		// key equals the factor mask), list the factors still missing, give the cost, and test for
		// completeness. The last argument, 1 << 3 = 8, sizes the memo group array to one slot per
		// possible three-bit key.
		ParetoJoinMemoPlanner<Plan> planner = new ParetoJoinMemoPlanner<>(factors.length, factors.length, 4, 4,
				factor -> Plan.step(null, factor, factors, factorVarMasks, costModel),
				(prefix, factor) -> Plan.step(prefix, factor, factors, factorVarMasks, costModel),
				plan -> plan.state.factorMask(), plan -> plan.state.planStepCount(),
				plan -> JoinPlanningState.memoGroupKey(plan.state.factorMask(),
						plan.state.appliedDeferredFilterMask(), factors.length),
				plan -> allFactors & ~plan.state.factorMask(), plan -> plan.cost, null,
				plan -> plan.state.factorMask() == allFactors, 1 << factors.length);
		ParetoJoinMemoPlanner.Result<Plan> result = planner.planMemo();
		List<String> order = new ArrayList<>();
		// Walks the best plan's ordered factors and renders each as "?s predicate ?o", cutting the
		// EX prefix off the predicate IRI.
		for (int i = 0; i < result.best().state.orderedFactorCount(); i++) {
			StatementPattern sp = factors[result.best().state.orderedFactorAt(i)];
			order.add("?" + sp.getSubjectVar().getName() + " "
					+ ((IRI) sp.getPredicateVar().getValue()).stringValue().substring(EX.length()) + " ?"
					+ sp.getObjectVar().getName());
		}
		System.out.println("join order: " + String.join(", ", order));
		System.out.println("join cost: " + result.best().cost);
		System.out.println("planner stats: " + result.stats());

		// 5. Telemetry of a filter, as the engine records it after each run
		StatementPattern knowsPattern = pattern("a", knows, "b");
		// Filter over the knows pattern with the condition ?b = ex:bob.
		Filter filter = new Filter(knowsPattern,
				new Compare(new Var("b"), new ValueConstant(vf.createIRI(EX + "bob")), Compare.CompareOp.EQ));
		// The registry is static, so it is cleared to keep records from any earlier use out of
		// these snapshots.
		QueryRuntimeTelemetryRegistry.clear();
		// Each run sets the left and right binding counts before recording. The two runs average
		// to 8 left, and to 2.5 right, which is rounded to 3.
		long[][] runs = { { 10, 4 }, { 6, 1 } };
		for (long[] run : runs) {
			filter.setJoinLeftBindingsConsumedActual(run[0]);
			filter.setJoinRightBindingsConsumedActual(run[1]);
			QueryRuntimeTelemetryRegistry.record(filter);
		}
		// A filter has no source-row counts of its own, so those fields print as -1.
		System.out.println("filter telemetry: " + describe(QueryRuntimeTelemetryRegistry.snapshotFor(filter)));
		// The pattern gets its counts from the filter: 8 scanned, 3 matched, 8 - 3 = 5 filtered,
		// and 8 right iterators, since none were measured.
		System.out.println("pattern telemetry: " + describe(QueryRuntimeTelemetryRegistry.snapshotFor(knowsPattern)));

		// 6. Statistics keys of the filter
		PatternKey patternKey = FilterSelectivityKeys.patternKeyFor(knowsPattern);
		// The local base is the pattern under the filter that shares a variable with the
		// condition, here knowsPattern.
		StatementPattern local = FilterSelectivityKeys.patternLocalBaseForFilter(filter);
		// ?b is the local pattern's object, so the template key reads EQ(CONST:IRI,LOCAL_O).
		String templateKey = FilterSelectivityKeys.filterTemplateKeyFor(filter.getCondition(), local);
		System.out.println("pattern key: " + patternKey);
		System.out.println("filter key: " + FilterSelectivityKeys.filterKeyFor(filter.getCondition()));
		System.out.println("filter template key: " + templateKey);
		// Only the predicate is constant, so the pattern mask is 0b010 and the qualified key is
		// ctx:2: followed by the template key.
		System.out.println("qualified key: " + FilterSelectivityKeys.qualifyFilterKey(templateKey, patternKey.mask()));
	}

	/**
	 * Each subject's UTF-8 string is hashed with MurmurHash3 using seed 0, and the first long
	 * becomes the sketch key. Repeated subjects update the same key, so alice's three knows
	 * statements fall on one key.
	 */
	private static ArrayOfDoublesUpdatableSketch subjectSketch(SketchStatementSource source, IRI predicate) {
		ArrayOfDoublesUpdatableSketch sketch = TupleSketchOps.newSketch(NOMINAL_ENTRIES);
		// try-with-resources closes the iteration even if the sketch update throws.
		try (CloseableIteration<? extends Statement> it = source.getStatements(null, predicate, null)) {
			while (it.hasNext()) {
				byte[] subject = it.next().getSubject().stringValue().getBytes(StandardCharsets.UTF_8);
				TupleSketchOps.update(sketch, MurmurHash3.hash(subject, 0L)[0], 1.0d);
			}
		}
		return sketch;
	}

	private static void printSketches(String label, ArrayOfDoublesSketch knows, ArrayOfDoublesSketch worksWith) {
		System.out.println(label + " knows: rows " + TupleSketchOps.estimatePositiveSum(knows)
				+ ", distinct subjects " + TupleSketchOps.estimateDistinct(knows));
		System.out.println(label + " worksWith: rows " + TupleSketchOps.estimatePositiveSum(worksWith)
				+ ", distinct subjects " + TupleSketchOps.estimateDistinct(worksWith));
		System.out.println(label + " join on subject: rows "
				+ TupleSketchOps.estimateIntersectionProductSum(knows, worksWith, NOMINAL_ENTRIES));
	}

	/**
	 * The predicate variable carries the IRI as its value and is named after both ends (p_ab,
	 * p_bc, p_ad), so no two of the three join factors share it.
	 */
	private static StatementPattern pattern(String subject, IRI predicate, String object) {
		return new StatementPattern(new Var(subject), new Var("p_" + subject + object, predicate), new Var(object));
	}

	private static String describe(TelemetrySnapshot snapshot) {
		return "scanned " + snapshot.sourceRowsScannedActual() + ", matched " + snapshot.sourceRowsMatchedActual()
				+ ", filtered " + snapshot.sourceRowsFilteredActual() + ", right iterators "
				+ snapshot.joinRightIteratorsCreatedActual() + ", left consumed "
				+ snapshot.joinLeftBindingsConsumedActual() + ", right consumed "
				+ snapshot.joinRightBindingsConsumedActual();
	}

	/**
	 * A join prefix and its cost. Each step's rows are the prefix rows times the model's rows per lookup; a step that
	 * shares no variable with the prefix adds its rows to the cartesian work.
	 */
	private record Plan(JoinPlanningState state, JoinCostVector cost) {

		/**
		 * Works for both the seed (prefix null) and an extension. Rows and work are the model's
		 * per-lookup figures scaled by the prefix rows, and each cost field is carried forward
		 * from the prefix.
		 */
		static Plan step(Plan prefix, int factor, TupleExpr[] factors, long[] factorVarMasks,
				JoinFactorCostModel costModel) {
			// A first step has no bound variables and one prefix row, so its rows are the model's
			// unbound estimate.
			long boundVarMask = prefix == null ? 0L : prefix.state.boundVarMask();
			double prefixRows = prefix == null ? 1.0d : prefix.cost.finalRows();
			FactorCostEstimate estimate = costModel.estimateFactorCost(factors[factor],
					CostContext.of(VARIABLE_NAMES, boundVarMask, prefixRows, prefixRows, prefix != null))
					.orElseThrow();
			// For example, ?a worksWith ?d (4 rows), then ?a knows ?b gives 4 × 1.5 = 6 rows, then
			// ?b worksWith ?c gives 6 × 4/3 = 8 rows, for a total work of 4 + 6 + 8 = 18.
			double rows = prefixRows * estimate.getOutputRows();
			double work = prefixRows * estimate.getWorkRows();
			// A step is cartesian when the prefix binds none of the factor's variables. For
			// example, ?b worksWith ?c after ?a worksWith ?d has 0b0110 & 0b1001 = 0, so its 16
			// work rows also count as cartesian work.
			boolean cartesian = prefix != null && (boundVarMask & factorVarMasks[factor]) == 0L;
			// The arguments are the running total work, this step's rows as the final rows, the
			// largest row count seen so far, a fourth field left at 0, and the running cartesian
			// work.
			JoinCostVector cost = JoinCostVector.of(
					(prefix == null ? 0.0d : prefix.cost.totalWorkRows()) + work,
					rows,
					Math.max(prefix == null ? 0.0d : prefix.cost.maxIntermediateRows(), rows),
					0.0d,
					(prefix == null ? 0.0d : prefix.cost.cartesianWorkRows()) + (cartesian ? work : 0.0d));
			// The factor index is passed both as the ordered factor id and as the step's action.
			// Later steps OR in the factor's bit, keep the prefix's applied filter mask, and add
			// one to both counts and the factor's variables to the bound mask.
			JoinPlanningState state = prefix == null
					? JoinPlanningState.append(1L << factor, null, factor, factor, 1, 0L, 1, factorVarMasks[factor])
					: JoinPlanningState.append(prefix.state.factorMask() | 1L << factor, prefix.state, factor,
							factor, prefix.state.orderedFactorCount() + 1, prefix.state.appliedDeferredFilterMask(),
							prefix.state.planStepCount() + 1, boundVarMask | factorVarMasks[factor]);
			return new Plan(state, cost);
		}
	}

	/**
	 * Statements held in a list; a null subject, predicate or object, and no contexts, match all.
	 */
	private static final class InMemoryStatementSource implements SketchStatementSource {

		private final List<Statement> statements = new ArrayList<>();

		@Override
		public CloseableIteration<Statement> getStatements(Resource subject, IRI predicate, Value object,
				Resource... contexts) {
			// The stream filters are applied lazily as the returned iteration advances.
			Iterator<Statement> matches = statements.stream()
					.filter(st -> subject == null || subject.equals(st.getSubject()))
					.filter(st -> predicate == null || predicate.equals(st.getPredicate()))
					.filter(st -> object == null || object.equals(st.getObject()))
					.filter(st -> contexts == null || contexts.length == 0
							|| Arrays.asList(contexts).contains(st.getContext()))
					.iterator();
			return new CloseableIteration<>() {
				@Override
				public boolean hasNext() {
					return matches.hasNext();
				}

				@Override
				public Statement next() {
					return matches.next();
				}

				// Matches come straight from the list, so closing has nothing to release.
				@Override
				public void close() {
				}
			};
		}
	}
}
