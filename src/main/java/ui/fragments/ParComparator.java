/*
 * Orders Note objects by parId using Kotlin compareValues, which puts null ids before non-null
 * ones.
 */
package ui.fragments;

import java.util.Comparator;

import app.book.Note;
import kotlin.comparisons.ComparisonsKt;

public final class ParComparator<T> implements Comparator {
    @Override
    public final int compare(Object t, Object t1) {
        Note n0 = (Note)t;
        Note n1 = (Note)t1;
        return ComparisonsKt.compareValues(n0.parId, n1.parId);
    }
}
