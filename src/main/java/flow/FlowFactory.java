/*
 * Bridges this package's Sequence and kotlin's. Both conversions are method references to
 * iterator, so every walk calls through to the wrapped sequence. sequence wraps kotlin's
 * SequenceScope in a Collector, so a block written against Collector suspends through the scope's
 * yield calls.
 */
package flow;

import java.util.Iterator;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.sequences.SequenceScope;
import kotlin.sequences.SequencesKt;

/**
 * Builds a sequence from a suspending block (collector, continuation) that emits its elements
 * through the Collector; kotlin's sequence builder runs it lazily, step by step.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
abstract class FlowFactory {
    public static Sequence sequence(final Function2 block) {
        Function2 body = (scope, continuation) ->
                block.invoke(new ScopeCollector((SequenceScope) scope), continuation);
        return fromKotlin(SequencesKt.sequence(body));
    }

    static kotlin.sequences.Sequence toKotlin(Sequence sequence) {
        return sequence::iterator;
    }

    static Sequence fromKotlin(kotlin.sequences.Sequence sequence) {
        return sequence::iterator;
    }

    private static final class ScopeCollector extends Collector {
        private final SequenceScope scope;

        ScopeCollector(SequenceScope scope) {
            this.scope = scope;
        }

        @Override
        public Object emit(Object value, Continuation continuation) {
            // Returns either the scope's suspension marker or Unit. The block must pass that
            // result back unchanged, so the builder can suspend at this element and resume later.
            return scope.yield(value, continuation);
        }

        @Override
        public Object collectIterator(Iterator iterator, Continuation continuation) {
            // Hands the rest of the iterator to kotlin, which yields its elements one per step,
            // not all at once.
            return scope.yieldAll(iterator, continuation);
        }
    }
}
