/*
 * A sequence with no elements that returns kotlin's shared empty iterator every time, so builders
 * can hand it out without allocating.
 */
package flow;

import java.util.Iterator;

import kotlin.collections.EmptyIterator;

/**
 * Sequence without any elements.
 */
final class EmptySequence implements Sequence {
    /**
     * Shared instance; the constructor is private, so no other instance can be made.
     */
    public static final EmptySequence INSTANCE = new EmptySequence();
    
    private EmptySequence() { }
    
    @Override
    public Iterator iterator() {
        return EmptyIterator.INSTANCE;
    }
}
