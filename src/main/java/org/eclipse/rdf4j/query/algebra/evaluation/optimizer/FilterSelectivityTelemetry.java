/*
 * Writes planned filter-selectivity metrics onto a filter node for later reporting. The pass ratio
 * comes from the first valid source in this order: one already on the filter, a usable statistics
 * estimate, or the ratio of filter output to input cardinality. The estimate's raw ratio and its
 * 95% lower and upper bounds, evidence count, confidence and source name are written alongside. A
 * valid ratio is always a finite value in [0, 1], and -1.0 is used internally to mean none.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;

final class FilterSelectivityTelemetry {
	private static final String CARDINALITY_SOURCE = "cardinality";

	private FilterSelectivityTelemetry() {
	}

	/**
	 * Annotate a Filter with planned pass-ratio metadata. Keeps a pass ratio already set on the filter and otherwise
	 * asks the statistics for an estimate.
	 */
	static void annotate(Filter filter, EvaluationStatistics stats) {
		if (filter == null || stats == null) {
			return;
		}

		// When the filter already has a valid ratio, statistics are not asked for an estimate; the
		// second pass with a null estimate still fills in confidence and source from what is
		// present.
		double pass = filter.getDoubleMetricPlanned("plannedFilterPassRatio");
		if (isValidPassRatio(pass)) {
			annotate(filter, stats, null);
			return;
		}

		EvaluationStatistics.FilterPassEstimate estimate = stats.estimateFilterPass(filter);
		annotate(filter, stats, estimate);
	}

	static void annotate(Filter filter, EvaluationStatistics stats,
			EvaluationStatistics.FilterPassEstimate estimate) {
		if (filter == null) {
			return;
		}

		double pass = filter.getDoubleMetricPlanned("plannedFilterPassRatio");
		String source = filter.getStringMetricPlanned("filterSelectivitySource");

		if (!isValidPassRatio(pass)) {
			// The source name is taken from the estimate even when its ratio is unusable, and it
			// can be replaced by the cardinality fallback below.
			EvaluationStatistics.FilterPassEstimate chosen = isUsableEstimate(estimate) ? estimate : null;
			pass = chosen != null ? chosen.getPlanningPassRatio() : -1.0;
			source = sourceName(estimate);
		}

		if (!isValidPassRatio(pass)) {
			double cardinality = estimateCardinalityPassRatio(filter, stats);
			if (isValidPassRatio(cardinality)) {
				pass = cardinality;
				source = CARDINALITY_SOURCE;
			}
		}

		if (isValidPassRatio(pass)) {
			filter.setDoubleMetricPlanned("plannedFilterPassRatio", pass);
		}

		if (estimate != null) {
			if (isValidPassRatio(estimate.getPassRatio())) {
				filter.setDoubleMetricPlanned("plannedFilterPassRatioRaw", estimate.getPassRatio());
			}
			if (isValidPassRatio(estimate.getLower95PassRatio())) {
				filter.setDoubleMetricPlanned("plannedFilterPassRatioLower", estimate.getLower95PassRatio());
			}
			if (isValidPassRatio(estimate.getUpper95PassRatio())) {
				filter.setDoubleMetricPlanned("plannedFilterPassRatioUpper", estimate.getUpper95PassRatio());
			}
		}

		if (estimate != null && estimate.getEvidenceCount() >= 0) {
			filter.setLongMetricPlanned("plannedFilterEvidenceCount", estimate.getEvidenceCount());
		}

		// Without an estimate, confidence follows from the source name alone; for example,
		// "heuristic" gives 0.25. A NaN result leaves the metric unset.
		double confidence = estimate == null ? confidenceScore(null, source) : estimate.getConfidenceScore();
		if (Double.isFinite(confidence)) {
			filter.setDoubleMetricPlanned("plannedFilterConfidence", confidence);
		}

		if (source != null) {
			filter.setStringMetricPlanned("filterSelectivitySource", source);
			filter.setStringMetricPlanned("plannedEstimateSource", source);
		}
	}

	private static String sourceName(EvaluationStatistics.FilterPassEstimate estimate) {
		if (estimate == null || estimate.getSource() == EvaluationStatistics.FilterPassEstimate.Source.UNKNOWN) {
			return null;
		}
		return estimate.getSource().name().toLowerCase();
	}

	private static boolean isUsableEstimate(EvaluationStatistics.FilterPassEstimate estimate) {
		return estimate != null
				&& estimate.getSource() != EvaluationStatistics.FilterPassEstimate.Source.UNKNOWN
				&& isValidPassRatio(estimate.getPlanningPassRatio());
	}

	private static double confidenceScore(EvaluationStatistics.FilterPassEstimate estimate, String source) {
		if (estimate != null && estimate.getEvidenceCount() >= 0) {
			// The score rises with evidence and tends toward 1; for example, 64 observations give
			// 64 / 128 = 0.5.
			return estimate.getEvidenceCount() / (estimate.getEvidenceCount() + 64.0);
		}
		if (source == null) {
			return Double.NaN;
		}
		if ("heuristic".equals(source)) {
			return 0.25;
		}
		if ("learned_filter".equals(source) || "learned_template".equals(source)
				|| "learned_pattern".equals(source) || "sampled".equals(source)
				|| CARDINALITY_SOURCE.equals(source)) {
			return 0.5;
		}
		return Double.NaN;
	}

	/**
	 * For input 200 and output 50 the ratio is 0.25. Ratios above 1 are capped, and an empty input
	 * counts as full pass only when the output is empty too.
	 */
	private static double estimateCardinalityPassRatio(Filter filter, EvaluationStatistics stats) {
		if (stats == null || filter.getArg() == null) {
			return -1.0;
		}
		// Only inputs that are a chain of filters ending in one statement pattern are used.
		if (!isCheapCardinalityFallbackInput(filter.getArg())) {
			return -1.0;
		}
		double input = stats.getCardinality(filter.getArg());
		double out = stats.getCardinality(filter);
		if (!Double.isFinite(input) || !Double.isFinite(out) || input < 0 || out < 0) {
			return -1.0;
		}

		if (input == 0) {
			return out == 0 ? 1.0 : -1.0;
		}

		return Math.min(1.0, out / input);
	}

	private static boolean isCheapCardinalityFallbackInput(TupleExpr expr) {
		if (expr instanceof StatementPattern) {
			return true;
		}
		if (expr instanceof Filter) {
			return isCheapCardinalityFallbackInput(((Filter) expr).getArg());
		}
		return false;
	}

	/**
	 * Rejects NaN, infinities and anything outside [0, 1], which includes the -1.0 sentinel.
	 */
	private static boolean isValidPassRatio(double value) {
		return Double.isFinite(value) && value >= 0.0 && value <= 1.0;
	}
}
