/*
 * Presents a SmallVarStatsMap as a read-only entry set. The iterator walks indexes from 0 up to
 * map.size - 1 and pairs keys[i] with valueAt(i) in an immutable entry. size() reads map.size
 * directly, so the set reflects the map's current contents rather than a snapshot. The iterator
 * does not override remove, so removal through it throws UnsupportedOperationException.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

class SmallVarStatsEntrySet extends AbstractSet<Map.Entry<String, SketchBasedJoinEstimator.VarPlanStats>> {

    final SketchBasedJoinEstimator.SmallVarStatsMap map;

    SmallVarStatsEntrySet(final SketchBasedJoinEstimator.SmallVarStatsMap map) {
        this.map = Objects.requireNonNull(map);
    }

    @Override
    public Iterator<Map.Entry<String, SketchBasedJoinEstimator.VarPlanStats>> iterator() {
        return new Iterator<Map.Entry<String, SketchBasedJoinEstimator.VarPlanStats>>() {
            private int index;

            @Override
            public boolean hasNext() {
                return index < map.size;
            }

            @Override
            public Map.Entry<String, SketchBasedJoinEstimator.VarPlanStats> next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // The index advances before the entry is built; once it reaches map.size, next
                // throws.
                final int current = index++;
                return new AbstractMap.SimpleImmutableEntry<>(
                        map.keys[current], map.valueAt(current));
            }
        };
    }

    @Override
    public int size() {
        return map.size;
    }

}
