/*
 * Exposes sequence helpers as static calls. Each method passes its arguments unchanged to a
 * same-named static method and returns that result. The operators on an existing Sequence go to
 * FlowOperatorsKt, which this class also extends. sequence(block) goes to FlowFactory, and
 * asSequence, iterate and generate go to FlowBuilders.
 */
package flow;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Static entry points that only forward to FlowOperatorsKt, FlowFactory and FlowBuilders.
 */
public abstract class FlowKt extends FlowOperatorsKt {
    public static Iterable asIterable(Sequence sequence) {
        return FlowOperatorsKt.asIterable(sequence);
    }

    public static Object first(Sequence sequence) {
        return FlowOperatorsKt.first(sequence);
    }

    public static Sequence filter(Sequence sequence, Function1 predicate) {
        return FlowOperatorsKt.filter(sequence, predicate);
    }

    public static Sequence map(Sequence sequence, Function1 transform) {
        return FlowOperatorsKt.map(sequence, transform);
    }

    public static List toList(Sequence sequence) {
        return FlowOperatorsKt.toList(sequence);
    }

    public static Sequence sequence(Function2 block) {
        return FlowFactory.sequence(block);
    }

    public static Sequence asSequence(Iterator iterator) {
        return FlowBuilders.asSequence(iterator);
    }

    /**
     * iterate takes a seed value, while generate takes a zero-argument function that supplies the
     * seed.
     */
    public static Sequence iterate(Object seed, Function1 next) {
        return FlowBuilders.iterate(seed, next);
    }

    public static Sequence generate(Function0 seed, Function1 next) {
        return FlowBuilders.generate(seed, next);
    }
}
