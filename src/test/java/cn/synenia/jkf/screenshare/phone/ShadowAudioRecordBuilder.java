/*
 * Replaces AudioRecord.Builder.setBufferSizeInBytes under Robolectric so that the size passed on
 * is rounded down to a multiple of 4 bytes. Everything else goes through to the real builder.
 */
package cn.synenia.jkf.screenshare.phone;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's AudioRecord.getMinBufferSize counts 16-bit samples without the channels (44.1 kHz
 * stereo gives 22050, half a frame over), which AudioRecord then refuses; a device's minimum is whole
 * frames. The buffer given to the builder is rounded down to whole 4-byte frames here. Set for every
 * test in robolectric.properties, so all tests keep one sandbox.
 */
@Implements(AudioRecord.Builder.class)
public class ShadowAudioRecordBuilder {
    /**
     * The real builder that this shadow stands for, injected by Robolectric.
     */
    @RealObject
    private AudioRecord.Builder builder;

    @Implementation
    protected AudioRecord.Builder setBufferSizeInBytes(int size) {
        // Integer division rounds down, for example 22050 / 4 * 4 = 22048. The @Direct reflector
        // calls the real method, so the shadow is not entered again.
        return reflector(BuilderReflector.class, builder).setBufferSizeInBytes(size / 4 * 4);
    }

    /**
     * Reflector view of the builder, used to reach its original setBufferSizeInBytes.
     */
    @ForType(AudioRecord.Builder.class)
    interface BuilderReflector {
        @Direct
        AudioRecord.Builder setBufferSizeInBytes(int size);
    }
}
