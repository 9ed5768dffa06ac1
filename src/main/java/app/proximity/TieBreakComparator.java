/*
 * Compares map entries with a value comparator first and, only on a tie, by a Long count looked up
 * in a shared map under the prefix plus the entry key.
 */
package app.proximity;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import kotlin.comparisons.ComparisonsKt;

public final class TieBreakComparator implements Comparator {
    public final Comparator $baseComparator;
    public final HashMap $entryCounts;
    public final String $prefix;

    public TieBreakComparator(ValueDescComparator baseComparator, HashMap entryCounts, String prefix) {
        this.$baseComparator = baseComparator;
        this.$entryCounts = entryCounts;
        this.$prefix = prefix;
    }

    @Override
    public final int compare(Object left, Object right) {
        Map.Entry leftEntry = (Map.Entry) left;
        Map.Entry rightEntry = (Map.Entry) right;
        int compare = this.$baseComparator.compare(leftEntry, rightEntry);
        if (compare == 0) {
            // Ties are ordered by the stored count, highest first; missing counts count as zero
            Long rightCount = (Long) this.$entryCounts.get(this.$prefix + rightEntry.getKey());
            // Lookup keys are built by string concatenation, so prefix "cat:" and key latte read
            // "cat:latte". A stored value that is not a Long throws ClassCastException.
            Long leftCount = (Long) this.$entryCounts.get(this.$prefix + leftEntry.getKey());
            compare = ComparisonsKt.compareValues(rightCount == null ? Long.valueOf(0L) : rightCount, leftCount == null ? Long.valueOf(0L) : leftCount);
        }
        return compare;
    }
}
