/*
 * Contract for converting an arbitrary object to a String.
 */
package app.stringify;

public interface Stringifier {
    String stringify(Object object);
}
