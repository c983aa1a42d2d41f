/*
 * Turns any object into text, returning the exception's own text if toString throws.
 */
package app.stringify;

class SafeStringifier implements Stringifier {

    @Override
    public String stringify(Object object) {
        try {
            return object.toString();
        } catch (Exception err) {
            return err.toString();
        }
    }
}
