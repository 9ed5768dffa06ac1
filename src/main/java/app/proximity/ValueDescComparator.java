/*
 * Compares map entries by value with the operands swapped, right before left, so the order is
 * reversed. Values that are not Comparable make the cast throw.
 */
package app.proximity;

import java.util.Comparator;
import java.util.Map;

import kotlin.comparisons.ComparisonsKt;

public final class ValueDescComparator implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        Map.Entry leftEntry = (Map.Entry) left;
        Map.Entry rightEntry = (Map.Entry) right;
        return ComparisonsKt.compareValues((Comparable) rightEntry.getValue(), (Comparable) leftEntry.getValue());
    }
}
