package flow;

import java.util.Iterator;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public abstract class Collector {

    
    public abstract Object emit(Object value, Continuation continuation);
    
    /**
     * Asks the sequence for a new iterator on every call.
     */
    public final Object collect(Sequence sequence, Continuation continuation) {
        Object collectIterator = collectIterator(sequence.iterator(), continuation);
        // A suspended result is passed on unchanged, otherwise the call completes with Unit
        return collectIterator == kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED() ? collectIterator : Unit.INSTANCE;
    }
    /**
     * Implementations drain the iterator; what they return decides whether collect passes a
     * suspension on.
     */
    public abstract Object collectIterator(Iterator iterator, Continuation continuation);
}
