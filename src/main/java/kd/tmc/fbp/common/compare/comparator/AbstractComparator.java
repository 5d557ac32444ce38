/*
 * Base for comparators that match a set of source values against a set of target values under a
 * CompareRule and return groups of matched source and target ids. Subclasses implement compare and
 * turn values into strings with getStringValue, so nulls and BigDecimals compare consistently.
 * They can time their stages with the per-instance StepWatch: call nextStep at the start of each
 * stage, then printSummary to log the durations and reset.
 */
package kd.tmc.fbp.common.compare.comparator;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.compare.data.ComparePropValue;
import kd.tmc.fbp.common.compare.data.CompareRule;
import kd.tmc.fbp.common.compare.result.CompareUnitResult;

/**
 * 比较器基类: 比较源、目标两组值, 返回匹配结果
 */
public abstract class AbstractComparator {

    private static final Log LOGGER = LogFactory.getLog(AbstractComparator.class);

    // 空值占位
    private static final String NULL_VAL = "_______null_val_______";

    /**
     * Holds unsynchronized state, so concurrent compares on one instance would mix their timings.
     */
    protected StepWatch watch = new StepWatch();

    public abstract List<CompareUnitResult> compare(Set<ComparePropValue> srcValList, Set<ComparePropValue> tarValList, CompareRule rule);

    /**
     * 比较用的字符串值, 空值返回占位串
     */
    protected String getStringValue(Object data) {
        if (data == null) {
            return NULL_VAL;
        }
        // toPlainString avoids exponent notation, so 1E+3 and 1000 give the same text. Scale still
        // counts, so 1.0 and 1 differ.
        return data instanceof BigDecimal ? ((BigDecimal) data).toPlainString() : data.toString();
    }

    /**
     * 分步计时: 记录各步耗时, 汇总写入日志
     */
    protected static class StepWatch {

        private final StringBuilder summary = new StringBuilder();
        private String step;
        private long stepStart;

        public void nextStep(String stepName) {
            endStep();
            step = stepName;
        }

        public void printSummary() {
            endStep();
            LOGGER.info("比较耗时: {}", summary);
            summary.setLength(0);
        }

        /**
         * Closes the open step by appending its elapsed ms, then restarts the clock; the first
         * nextStep only starts the clock. Example: nextStep("a") followed 40 ms later by
         * printSummary() logs "a 40ms; ".
         */
        private void endStep() {
            long now = System.currentTimeMillis();
            if (step != null) {
                summary.append(step).append(' ').append(now - stepStart).append("ms; ");
            }
            step = null;
            stepStart = now;
        }
    }
}
