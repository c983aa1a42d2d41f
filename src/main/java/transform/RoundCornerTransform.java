/*
 * Rounds bitmap corners with a radius converted once from dp to pixels in the constructor. The
 * disk-cache key, equality and hash all use that pixel radius, so Glide treats two instances with
 * equal pixel radii as the same transformation and can reuse cached results.
 */
package transform;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Glide transformation that rounds the corners of a bitmap; the radius is given in dp.
 */
public class RoundCornerTransform extends BitmapTransformation {
    private static final byte[] ID = "transform.RoundCornerTransform".getBytes(StandardCharsets.UTF_8);
    private final int radius;

    public RoundCornerTransform(Context context, int radius) {
        // On a screen with density 2.0, a radius of 8 dp becomes Math.round(16.0) = 16 px.
        this.radius = Math.round(radius * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        return TransformationUtils.roundedCorners(pool, toTransform, radius);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID);
        // The key joins the class ID with the radius as four big-endian bytes, so transforms with
        // different radii get different disk-cache keys.
        messageDigest.update(ByteBuffer.allocate(4).putInt(radius).array());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RoundCornerTransform && ((RoundCornerTransform) o).radius == radius;
    }

    @Override
    public int hashCode() {
        return ID.length * 31 + radius;
    }
}
