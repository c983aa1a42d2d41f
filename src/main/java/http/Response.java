/*
 * Builds the NanoHTTPD responses that request handlers return, either fixed text with a free-form
 * status line or a file with byte-range support. HttpServer reads the wrapped response from the
 * package-private field.
 */
package http;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Answers of the request handlers.
 */
public class Response {

    public static class ResponseBody {
        final NanoHTTPD.Response response;

        /**
         * A text answer; status is the status line's code and text, e.g. "200 OK".
         */
        public ResponseBody(String status, String mime, String text) {
            response = NanoHTTPD.newFixedLengthResponse(status(status), mime, text);
        }

        /**
         * The file's bytes, or the part the request header's "range: bytes=a-b" (a or b may be
         * left out) asks for, as 206 with Content-Range. A range past the end gets 416; a missing
         * file 404.
         */
        public ResponseBody(String mime, File file, Properties requestHeader) {
            // end is inclusive, so a whole file is sent as end - start + 1 = length bytes.
            long length = file.length(), start = 0, end = length - 1;
            String range = requestHeader == null ? null : requestHeader.getProperty("range");
            boolean partial = range != null && range.startsWith("bytes=") && range.indexOf(',') < 0;
            NanoHTTPD.Response answer;
            try {
                if (partial) {
                    // For a 1000-byte file, "bytes=-300" gives 700-999, "bytes=200-" gives
                    // 200-999, and "bytes=200-5000" is cut to 200-999. A request listing several
                    // ranges is not partial and gets the whole file.
                    String[] bounds = range.substring(6).trim().split("-", 2);
                    if (bounds[0].isEmpty()) {
                        start = Math.max(0, length - Long.parseLong(bounds[1]));
                    } else {
                        start = Long.parseLong(bounds[0]);
                        if (!bounds[1].isEmpty()) end = Math.min(end, Long.parseLong(bounds[1]));
                    }
                }
                if (partial && (start >= length || start > end)) {
                    answer = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE,
                            NanoHTTPD.MIME_PLAINTEXT, "");
                    answer.addHeader("Content-Range", "bytes */" + length);
                } else {
                    InputStream in = new FileInputStream(file);
                    // Skipping moves the stream to the first byte of the range, and the fixed
                    // length stops it after the last byte.
                    in.skip(start);
                    answer = NanoHTTPD.newFixedLengthResponse(partial ? NanoHTTPD.Response.Status.PARTIAL_CONTENT
                            : NanoHTTPD.Response.Status.OK, mime, in, end - start + 1);
                    if (partial) answer.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
                }
                answer.addHeader("Accept-Ranges", "bytes");
            } catch (IOException | NumberFormatException e) {
                // Failing to open the file maps to 404, and a bound that is not a number maps to
                // 400.
                answer = NanoHTTPD.newFixedLengthResponse(e instanceof IOException ? NanoHTTPD.Response.Status.NOT_FOUND
                        : NanoHTTPD.Response.Status.BAD_REQUEST, NanoHTTPD.MIME_PLAINTEXT, "");
            }
            response = answer;
        }

        private static NanoHTTPD.Response.IStatus status(String status) {
            // The code is the first word of the line, so "200 OK" gives 200, and the whole string
            // is sent as the description.
            int code = Integer.parseInt(status.trim().split(" ", 2)[0]);
            return new NanoHTTPD.Response.IStatus() {
                public String getDescription() {
                    return status;
                }

                public int getRequestStatus() {
                    return code;
                }
            };
        }
    }
}
