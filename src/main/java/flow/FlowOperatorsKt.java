/*
 * Wraps Kotlin's sequence operators for callers that hold a Sequence. Each method converts its
 * argument with FlowFactory.toKotlin, applies the matching SequencesKt function, and converts a
 * returned sequence back with FlowFactory.fromKotlin. Results that are not sequences (an Iterable,
 * an element, a List) are returned as they are.
 */
package flow;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.SequencesKt;

/**
 * Operators of FlowKt: filter and map are lazy, first throws NoSuchElementException on an empty
 * sequence, toList copies.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class FlowOperatorsKt {
    public static Iterable asIterable(Sequence sequence) {
        return SequencesKt.asIterable(FlowFactory.toKotlin(sequence));
    }

    // The whole chain of lazy filter and map steps is evaluated only up to the first element that
    // survives it.
    public static Object first(Sequence sequence) {
        return SequencesKt.first(FlowFactory.toKotlin(sequence));
    }

    public static Sequence filter(Sequence sequence, Function1 predicate) {
        return FlowFactory.fromKotlin(SequencesKt.filter(FlowFactory.toKotlin(sequence), predicate));
    }

    public static Sequence map(Sequence sequence, Function1 transform) {
        return FlowFactory.fromKotlin(SequencesKt.map(FlowFactory.toKotlin(sequence), transform));
    }

    public static List toList(Sequence sequence) {
        return SequencesKt.toList(FlowFactory.toKotlin(sequence));
    }
}
