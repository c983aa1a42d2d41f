package okhttp3;

public interface b_2 {
    /**
     * This shared instance ignores both arguments and always returns null.
     */
    b_2 a = new b_2() {
        @Override
        public Request a(Route c, Response a) {
            return null;
        }
    };

    Request a(Route c, Response a);
}
