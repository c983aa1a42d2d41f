/*
 * Defines a response body whose subclasses supply the content type, length and byte source, and
 * offers the bytes as a stream or as characters. create builds an anonymous subclass around a
 * given source or byte array. charStream makes one BomAwareReader on its first call and returns
 * that same reader afterwards. The reader settles its charset only at its first read. byteStream
 * and the reader both consume the same source.
 */
package okhttp3;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import okhttp3.internal.Util;
import okio.Buffer;
import okio.BufferedSource;

public abstract class ResponseBody implements Closeable {
    private Reader reader;

    /**
     * Uses the content type's charset parameter, falling back to UTF-8 when there is no content
     * type or no charset.
     */
    private Charset charset() {
        MediaType contentType = contentType();
        return contentType != null ? contentType.charset(StandardCharsets.UTF_8) : StandardCharsets.UTF_8;
    }

    /**
     * mediaType may be null; a null source throws NullPointerException at creation rather than at
     * first read.
     */
    public static ResponseBody create(final MediaType mediaType, final long contentLength, final BufferedSource source) {
        if (source != null) {

            return new ResponseBody() {
                @Override
                public MediaType contentType() {
                    return mediaType;
                }

                @Override
                public long contentLength() {
                    return contentLength;
                }

                @Override
                public BufferedSource source() {
                    return source;
                }
            };
        }
        throw new NullPointerException("source == null");
    }

    public static ResponseBody create(MediaType mediaType, byte[] bytes) {
        return create(mediaType, bytes.length, new Buffer().write(bytes));
    }

    public final InputStream byteStream() {
        return source().inputStream();
    }

    public final Reader charStream() {
        Reader reader = this.reader;
        if (reader != null) {
            return reader;
        }
        BomAwareReader bomAwareReader = new BomAwareReader(source(), charset());
        this.reader = bomAwareReader;
        return bomAwareReader;
    }

    @Override
    public void close() {
        // Closes the source and ignores any exception it throws.
        Util.closeQuietly(source());
    }

    public abstract long contentLength();

    public abstract MediaType contentType();

    public abstract BufferedSource source();

    static final class BomAwareReader extends Reader {
        private boolean closed;
        private Reader delegate;
        private final Charset charset;
        private final BufferedSource source;

        BomAwareReader(BufferedSource bufferedSource, Charset charset) {
            this.source = bufferedSource;
            this.charset = charset;
        }

        @Override
        public void close() throws IOException {
            this.closed = true;
            // If read never ran, no delegate exists, so the source is closed directly.
            Reader reader = this.delegate;
            if (reader != null) {
                reader.close();
            } else {
                this.source.close();
            }
        }

        @Override
        public int read(char[] buffer, int off, int len) throws IOException {
            if (this.closed) {
                throw new IOException("Stream closed");
            }
            Reader reader = this.delegate;
            if (reader == null) {
                // Built on first read. A leading byte order mark, if present, picks the charset;
                // otherwise the charset from the header is used.
                reader = new InputStreamReader(this.source.inputStream(), Util.bomAwareCharset(this.source, this.charset));
                this.delegate = reader;
            }
            return reader.read(buffer, off, len);
        }
    }
}
