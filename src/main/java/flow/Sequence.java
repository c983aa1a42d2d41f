/*
 * Hands out its elements through iterator(), which is how Collector.collect walks a Sequence.
 */
package flow;

import java.util.Iterator;

public interface Sequence {
    
    Iterator iterator();
}
