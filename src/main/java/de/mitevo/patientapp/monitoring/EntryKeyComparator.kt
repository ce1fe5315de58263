/*
 * Orders map entries by their string keys alone, ignoring values, using natural string order.
 */
package de.mitevo.patientapp.monitoring

import kotlin.comparisons.compareValues

internal class EntryKeyComparator<T> : Comparator<Map.Entry<String, T>> {
    override fun compare(a: Map.Entry<String, T>, b: Map.Entry<String, T>): Int {
        return compareValues(a.key, b.key)
    }
}
