/*
 * Caches one direct ByteBuffer per client address and kind, 2 MB for video and 32 KB for audio,
 * created on first demand and reused after that. Every method synchronizes on the manager, so
 * concurrent lookups for one address still end up with a single buffer.
 */
package core;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * The direct buffers bound to the socket layer, one video and one audio buffer per client.
 */
public class BufferManager {
    private static final int VIDEO_SIZE = 2 * 1024 * 1024;
    private static final int AUDIO_SIZE = 32 * 1024;

    private final Map<Long, ByteBuffer> videoBuffers = new HashMap<>();
    private final Map<Long, ByteBuffer> audioBuffers = new HashMap<>();

    /**
     * With create set to false, a missing address returns null, so callers can check for a buffer
     * without allocating 2 MB.
     */
    public synchronized ByteBuffer getVideoBuffer(long address, boolean create) {
        return get(videoBuffers, address, create, VIDEO_SIZE);
    }

    public synchronized ByteBuffer getAudioBuffer(long address, boolean create) {
        return get(audioBuffers, address, create, AUDIO_SIZE);
    }

    public synchronized void releaseVideoBuffer(long address) {
        // Removing the map entry frees the direct memory only once nothing else still references
        // the buffer.
        videoBuffers.remove(address);
    }

    public synchronized void releaseAudioBuffer(long address) {
        audioBuffers.remove(address);
    }

    public synchronized void clear() {
        videoBuffers.clear();
        audioBuffers.clear();
    }

    private static ByteBuffer get(Map<Long, ByteBuffer> buffers, long address, boolean create, int size) {
        ByteBuffer buffer = buffers.get(address);
        if (buffer == null && create) {
            buffer = ByteBuffer.allocateDirect(size);
            buffers.put(address, buffer);
        }
        return buffer;
    }
}
