package flow;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Static entry points that only forward to FlowOperatorsKt, FlowFactory and FlowBuilders; go by
 * the declared parameter types, not the parameter names.
 */
public abstract class FlowKt extends FlowOperatorsKt {
    public static Iterable asIterable(Sequence newIterable) {
        return FlowOperatorsKt.asIterable(newIterable);
    }

    public static Object first(Sequence newStringBuilder) {
        return FlowOperatorsKt.first(newStringBuilder);
    }

    public static Sequence filter(Sequence newSequenceBuilder, Function1 newSequenceBuilder2) {
        return FlowOperatorsKt.filter(newSequenceBuilder, newSequenceBuilder2);
    }

    public static Sequence map(Sequence newSequenceBuilder, Function1 newSetBuilder) {
        return FlowOperatorsKt.map(newSequenceBuilder, newSetBuilder);
    }

    public static List toList(Sequence newSequenceBuilder) {
        return FlowOperatorsKt.toList(newSequenceBuilder);
    }

    public static Sequence fromChannel(Function2 newArrayList) {
        return FlowFactory.fromChannel(newArrayList);
    }

    public static Sequence asSequence(Iterator newListBuilder) {
        return FlowBuilders.asSequence(newListBuilder);
    }

    /**
     * Takes a seed value and a transform; the rest is defined in FlowBuilders.
     */
    public static Sequence iterate(Object newMapBuilder, Function1 newMapBuilder2) {
        return FlowBuilders.iterate(newMapBuilder, newMapBuilder2);
    }

    public static Sequence generate(Function0 newSetBuilder, Function1 newSetBuilder2) {
        return FlowBuilders.generate(newSetBuilder, newSetBuilder2);
    }
}
