package app.screenrecord;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes 16-bit stereo PCM to AAC-LC with MediaCodec. Each encoded frame goes to the listener
 * with its 7-byte ADTS header, so the receiver can decode the frames without a separate config.
 */
public class AacEncoder {
    private static final int CHANNELS = 2;
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};

    public interface AacFrameListener {
        void onAacFrame(byte[] aac);
    }

    private final MediaCodec codec;
    private final AacFrameListener listener;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private final int sampleRate;
    private long pcmBytes;

    public AacEncoder(int sampleRate, AacFrameListener listener) throws IOException {
        this.sampleRate = sampleRate;
        this.listener = listener;
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, CHANNELS);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    /**
     * Queues the whole chunk, in as many input buffers as it takes, then hands on every frame the
     * codec has ready.
     */
    public void encode(byte[] pcm) {
        for (int offset = 0; offset < pcm.length; ) {
            int index = codec.dequeueInputBuffer(10000);
            if (index < 0) {
                break;
            }
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            int size = Math.min(input.remaining(), pcm.length - offset);
            input.put(pcm, offset, size);
            codec.queueInputBuffer(index, 0, size, pcmBytes * 1000000L / (sampleRate * CHANNELS * 2), 0);
            pcmBytes += size;
            offset += size;
            drain();
        }
    }

    private void drain() {
        int index;
        while ((index = codec.dequeueOutputBuffer(info, 0)) >= 0) {
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                byte[] frame = new byte[info.size + 7];
                writeAdtsHeader(frame);
                output.position(info.offset);
                output.get(frame, 7, info.size);
                listener.onAacFrame(frame);
            }
            codec.releaseOutputBuffer(index, false);
        }
    }

    private void writeAdtsHeader(byte[] frame) {
        int length = frame.length;
        int rateIndex = 4;
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == sampleRate) {
                rateIndex = i;
            }
        }
        int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC - 1;
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF1;
        frame[2] = (byte) ((profile << 6) | (rateIndex << 2) | (CHANNELS >> 2));
        frame[3] = (byte) (((CHANNELS & 3) << 6) | (length >> 11));
        frame[4] = (byte) ((length >> 3) & 0xFF);
        frame[5] = (byte) (((length & 7) << 5) | 0x1F);
        frame[6] = (byte) 0xFC;
    }
}
