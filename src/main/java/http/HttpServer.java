/*
 * Routes HTTP requests to handlers mounted on path prefixes. The constructor already starts
 * listening, so getPort reports the port actually bound. serve picks the handler with the longest
 * prefix that starts the URI and copies the headers and parameters into Properties before calling
 * it. A missing handler or a null answer both give 404.
 */
package http;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small HTTP server on the given port (NanoHTTPD underneath) that hands each request to the
 * handler mounted on the longest matching path prefix.
 */
public class HttpServer extends NanoHTTPD {
    private final Map<String, RequestHandler> handlers = new ConcurrentHashMap<>();

    public HttpServer(int port) throws IOException {
        super(port);
        // The second argument runs the server thread as a daemon.
        start(SOCKET_READ_TIMEOUT, true);
    }

    public void addHandler(String pathPrefix, RequestHandler handler) {
        handlers.put(pathPrefix, handler);
    }

    public int getPort() {
        return getListeningPort();
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        String prefix = null;
        // Longest match wins: with "/" and "/files/" mounted, "/files/a.mp4" goes to "/files/"
        // with uri "a.mp4".
        for (String p : handlers.keySet()) {
            if (uri.startsWith(p) && (prefix == null || p.length() > prefix.length())) prefix = p;
        }
        if (prefix != null) {
            Properties header = new Properties();
            header.putAll(session.getHeaders());
            Properties parameters = new Properties();
            // Only the first value of a repeated parameter is passed on.
            session.getParameters().forEach((name, values) -> parameters.put(name, values.get(0)));
            http.Response.ResponseBody body = handlers.get(prefix).serve(uri.substring(prefix.length()), header, parameters);
            if (body != null) return body.response;
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
    }
}
