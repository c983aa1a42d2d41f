/*
 * Adapts kotlin's sequence builders to this package's Sequence by way of FlowFactory.fromKotlin.
 */
package flow;

import java.util.Iterator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.SequencesKt;

/**
 * Sequences over an iterator (walked once) or generated from a seed until next gives null.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
abstract class FlowBuilders {
    public static Sequence asSequence(Iterator iterator) {
        return FlowFactory.fromKotlin(SequencesKt.asSequence(iterator));
    }

    public static Sequence iterate(Object seed, Function1 next) {
        // A null seed skips kotlin and gives the empty sequence. Otherwise next receives each
        // element and a null result ends the sequence, so seed 1 with x -> x < 3 ? x + 1 : null
        // gives 1, 2, 3.
        return seed == null ? EmptySequence.INSTANCE
                : FlowFactory.fromKotlin(SequencesKt.generateSequence(seed, next));
    }

    public static Sequence generate(Function0 seed, Function1 next) {
        // seed is invoked again on every iterator call, so each walk starts fresh, unlike iterate,
        // whose seed is fixed once.
        return () -> iterate(seed.invoke(), next).iterator();
    }
}
