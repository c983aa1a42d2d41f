package flow;

import java.util.Iterator;

import kotlin.collections.EmptyIterator;

/**
 * Sequence without any elements.
 */
final class EmptyIterable implements Sequence {
    /**
     * Shared instance; the constructor is private, so no other instance can be made.
     */
    public static final EmptyIterable INSTANCE = new EmptyIterable();
    
    private EmptyIterable() { }
    
    @Override
    public Iterator iterator() {
        return EmptyIterator.INSTANCE;
    }
}
