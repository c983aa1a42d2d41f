/*
 * Declares the callback that builds a request in answer to a route and a response; NONE always
 * returns null.
 */
package okhttp3;

public interface Authenticator {
    /**
     * This shared instance ignores both arguments and always returns null.
     */
    Authenticator NONE = new Authenticator() {
        @Override
        public Request authenticate(Route route, Response response) {
            return null;
        }
    };

    Request authenticate(Route route, Response response);
}
