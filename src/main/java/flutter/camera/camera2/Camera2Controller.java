/*
 * Drives one Camera2 camera from opening to saved JPEG. openCamera starts a background
 * HandlerThread, reads the camera's characteristics, picks a preview size and a JPEG size, creates
 * an ImageReader and asks the system to open the device. stateCallback.onOpened stores the device,
 * and startPreview builds one session over the TextureView surface and the reader surface before
 * repeatPreview starts the repeating request. A picture takes this path: lockFocus sends an
 * autofocus trigger, previewCallback waits for a settled focus state, captureStillPicture sends
 * the JPEG request, savePicture writes the file and unlockFocus resumes the preview. Shared
 * handles are guarded by the instance monitor, and setTextureView and the camera open may finish
 * in either order.
 */
package flutter.camera.camera2;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import cn.synenia.jkf.multimedia.bean.PhotoBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Camera2 live preview on a TextureView with still pictures saved as JPEG files. Camera work runs
 * on a background thread; onCameraOpened and onPictureSaved are delivered on the main thread,
 * onError on the camera thread.
 */
public class Camera2Controller {
    private static final String TAG = "Camera2Controller";

    public interface PictureCallback {
        /**
         * Runs on the camera thread when the still capture completes, which may be before
         * savePicture has written the file.
         */
        void onPictureTaken();

        void onPictureSaved(PhotoBean photo);

        /** @param degrees the opened camera's sensor orientation */
        void onCameraOpened(int degrees);

        void onError();
    }

    private final Activity activity;
    private final int displayRotation;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PictureCallback callback;
    private TextureView textureView;
    /**
     * switchCamera replaces this default by stepping through the device's camera id list.
     */
    private String cameraId = "0";
    private CameraDevice cameraDevice;
    private CameraCaptureSession session;
    /**
     * A single builder shared by the repeating preview and the one-off autofocus captures, so
     * every autofocus trigger is reset to IDLE right after its capture.
     */
    private CaptureRequest.Builder previewRequest;
    /**
     * Not null from openCamera until closeCamera. onOpened reads it as the sign that the open is
     * still wanted.
     */
    private ImageReader imageReader;
    private HandlerThread backgroundThread;
    /**
     * Every camera, session and reader callback runs on this handler's thread.
     */
    private Handler backgroundHandler;
    private Size previewSize;
    private int sensorOrientation;
    private boolean frontFacing;
    private boolean flash;
    /**
     * True from lockFocus until the first capture result that shows a settled focus. closeCamera
     * clears it so a late result cannot start a picture.
     */
    private boolean waitingFocus;
    /** The device rotation given by setJpegOrientation: 90 is upright portrait. */
    private int jpegOrientation = 90;

    public Camera2Controller(Activity activity, int displayRotation) {
        this.activity = activity;
        this.displayRotation = displayRotation;
    }

    public void setPictureCallback(PictureCallback callback) {
        this.callback = callback;
    }

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    public void setJpegOrientation(int degrees) {
        this.jpegOrientation = degrees;
    }

    /**
     * Called once the view's surface is available; a camera already open starts its preview.
     */
    public void setTextureView(TextureView textureView) {
        this.textureView = textureView;
        // Returns at once while previewSize is unknown; openCamera repeats this call once the size
        // is chosen.
        configureTransform(textureView.getWidth(), textureView.getHeight());
        // Does nothing until the camera has opened; onOpened starts the preview instead in that
        // case.
        startPreview();
    }

    /**
     * Opens the current camera with the preview size closest to width x height (portrait sizes
     * are matched against the sensor's landscape sizes).
     */
    public synchronized void openCamera(int width, int height) {
        // The thread is created only once and is reused when the camera is reopened or switched.
        startBackgroundThread();
        CameraManager manager = activity.getSystemService(CameraManager.class);
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // A missing sensor orientation counts as 0.
            sensorOrientation = orientation == null ? 0 : orientation;
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            frontFacing = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Sensor sizes are landscape, so a portrait view is turned around first: a 1080x1920
            // view asks for 1920x1080.
            Size requested = new Size(Math.max(width, height), Math.min(width, height));
            previewSize = closest(map == null ? null : map.getOutputSizes(SurfaceTexture.class), requested);
            // previewSize is the starting best, so a JPEG size wins only with a larger area: with
            // a 1920x1080 preview and JPEG sizes 4032x3024 and 1280x720, the result is 4032x3024.
            Size jpegSize = largest(map == null ? null : map.getOutputSizes(ImageFormat.JPEG), previewSize);
            if (textureView != null) {
                configureTransform(textureView.getWidth(), textureView.getHeight());
            }
            // Holds at most two images at once, which is why savePicture closes each image it
            // acquires.
            imageReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 2);
            imageReader.setOnImageAvailableListener(this::savePicture, backgroundHandler);
            // The result comes to stateCallback on the background thread, not to this method.
            manager.openCamera(cameraId, stateCallback, backgroundHandler);
        } catch (CameraAccessException | RuntimeException e) {
            Log.e(TAG, "openCamera " + cameraId, e);
            // Nulling imageReader here makes a late onOpened close the device it receives.
            closeCamera();
            callback.onError();
        }
    }

    /**
     * Closes the current camera and opens the next one the device lists.
     */
    public void switchCamera(int width, int height) {
        try {
            String[] ids = activity.getSystemService(CameraManager.class).getCameraIdList();
            // An id that is not in the list gives -1, so the step wraps to the first camera. With
            // three ids and the current one at index 2, (2 + 1) % 3 selects index 0.
            int current = Arrays.asList(ids).indexOf(cameraId);
            if (ids.length > 0) {
                cameraId = ids[(current + 1) % ids.length];
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "switchCamera", e);
        }
        // If the id list could not be read, the same camera is reopened.
        closeCamera();
        openCamera(width, height);
    }

    public synchronized void closeCamera() {
        // Only the camera handles are released. The background thread keeps running until
        // stopBackgroundThread.
        waitingFocus = false;
        if (session != null) {
            session.close();
            session = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    public void stopBackgroundThread() {
        if (backgroundThread == null) {
            return;
        }
        // quitSafely lets messages already queued run first, and join waits for the thread to end.
        // An interrupt during the wait is kept on the calling thread.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        backgroundThread = null;
        backgroundHandler = null;
    }

    /**
     * Takes a still picture: locks the focus, captures a JPEG, saves it and reports it through
     * onPictureSaved.
     */
    public synchronized void lockFocus() {
        // Without a session the request is dropped and no callback fires.
        if (session == null) {
            return;
        }
        try {
            waitingFocus = true;
            // The START trigger goes out in one capture that reports to previewCallback. It is
            // then set back to IDLE, so the repeating preview does not start focusing again on
            // every frame.
            previewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            session.capture(previewRequest.build(), previewCallback, backgroundHandler);
            previewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "lockFocus", e);
            waitingFocus = false;
        }
    }

    /** Torch on or off for the preview and the pictures. */
    public synchronized void setFlashMode(boolean on) {
        // Before a session exists only the flag changes; onConfigured's repeatPreview applies it
        // later.
        flash = on;
        repeatPreview();
    }

    public synchronized void pausePreview() {
        if (session == null) {
            return;
        }
        try {
            // The preview stays stopped until repeatPreview runs again, through setFlashMode or
            // after a picture through unlockFocus.
            session.stopRepeating();
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "pausePreview", e);
        }
    }

    /**
     * Fits the preview buffer to the view and turns it by the display rotation.
     */
    public void configureTransform(int viewWidth, int viewHeight) {
        if (textureView == null || previewSize == null) {
            return;
        }
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        // For a quarter-turn display the buffer is laid out with width and height swapped and
        // centred on the view. It is scaled by the larger ratio so it covers the view, then
        // rotated by 90 * (rotation - 2): ROTATION_90 (1) gives -90 and ROTATION_270 (3) gives 90.
        // For example, a 1920x1080 view with a 1920x1080 preview gets scale max(1080/1080,
        // 1920/1920) = 1.
        if (displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270) {
            RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max((float) viewHeight / previewSize.getHeight(), (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (displayRotation - 2), centerX, centerY);
        } else if (displayRotation == Surface.ROTATION_180) {
            // ROTATION_0 keeps the identity matrix.
            matrix.postRotate(180, centerX, centerY);
        }
        textureView.setTransform(matrix);
    }

    private void startBackgroundThread() {
        if (backgroundThread == null) {
            backgroundThread = new HandlerThread("CameraBackground");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            synchronized (Camera2Controller.this) {
                // closeCamera ran while this camera was opening
                if (imageReader == null || cameraDevice != null) {
                    camera.close();
                    return;
                }
                cameraDevice = camera;
            }
            // Runs after the monitor is released. It does nothing while the TextureView surface is
            // not available, and setTextureView starts the preview later.
            startPreview();
            // The local copy fixes the orientation reported for this open, even if a later
            // openCamera changes the field before the post runs.
            int degrees = sensorOrientation;
            mainHandler.post(() -> callback.onCameraOpened(degrees));
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // The field is cleared only if it still holds this device, so a newer device is not
            // dropped.
            camera.close();
            synchronized (Camera2Controller.this) {
                if (cameraDevice == camera) {
                    cameraDevice = null;
                }
            }
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            onDisconnected(camera);
            // Reported on the camera thread.
            callback.onError();
        }
    };

    private synchronized void startPreview() {
        if (cameraDevice == null || textureView == null || !textureView.isAvailable()) {
            return;
        }
        SurfaceTexture texture = textureView.getSurfaceTexture();
        // The buffer must have the chosen preview size, or the transform in configureTransform
        // would not match the frames.
        texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        Surface surface = new Surface(texture);
        // Captured so onConfigured can tell whether the device is still current. A session
        // configured for a closed or replaced device is never stored.
        CameraDevice camera = cameraDevice;
        try {
            previewRequest = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequest.addTarget(surface);
            // Both outputs share one session, so a still capture can target the reader without
            // building a new session.
            camera.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession configured) {
                            synchronized (Camera2Controller.this) {
                                if (cameraDevice != camera) {
                                    return;
                                }
                                session = configured;
                                repeatPreview();
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession failed) {
                            callback.onError();
                        }
                    }, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "startPreview", e);
            callback.onError();
        }
    }

    private void repeatPreview() {
        if (session == null) {
            return;
        }
        // Set again on every call, so the last setFlashMode value is always part of the repeating
        // request; TORCH keeps the light on for the whole preview.
        previewRequest.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        previewRequest.set(CaptureRequest.FLASH_MODE, flash ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        try {
            session.setRepeatingRequest(previewRequest.build(), previewCallback, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "repeatPreview", e);
        }
    }

    /** Watches the focus after lockFocus and takes the picture once it has settled. */
    private final CameraCaptureSession.CaptureCallback previewCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession captured, CaptureRequest request, TotalCaptureResult result) {
            synchronized (Camera2Controller.this) {
                Integer focus = result.get(CaptureResult.CONTROL_AF_STATE);
                // Results of the repeating preview pass through here too, so the first frame after
                // lockFocus that shows a settled focus takes the picture. No AF state (null),
                // FOCUSED_LOCKED, NOT_FOCUSED_LOCKED and INACTIVE count as settled. For example,
                // ACTIVE_SCAN waits for a later frame, and results from an older session are
                // ignored.
                if (!waitingFocus || session != captured || (focus != null
                        && focus != CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                        && focus != CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                        && focus != CaptureResult.CONTROL_AF_STATE_INACTIVE)) {
                    return;
                }
                // Cleared before capturing, so later frames do not take a second picture.
                waitingFocus = false;
                captureStillPicture();
            }
        }
    };

    /**
     * Only called from previewCallback with the monitor held, so cameraDevice, session and
     * imageReader cannot be closed in the middle.
     */
    private void captureStillPicture() {
        try {
            CaptureRequest.Builder still = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            still.addTarget(imageReader.getSurface());
            still.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            still.set(CaptureRequest.FLASH_MODE, flash ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            // The device rotation counts from upright portrait (90); a front camera turns the other way.
            int turn = (frontFacing ? 90 - jpegOrientation : jpegOrientation - 90);
            // Example: a back camera with sensor 90 and jpegOrientation 90 gives turn 0 and 90.
            // With jpegOrientation 0, turn is -90 and the result is (90 - 90 + 720) % 360 = 0. A
            // front camera with sensor 270 and jpegOrientation 180 gives turn -90 and (270 - 90 +
            // 720) % 360 = 180. The added 720 keeps the sum positive before the modulo.
            still.set(CaptureRequest.JPEG_ORIENTATION, (sensorOrientation + turn + 720) % 360);
            session.capture(still.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession captured, CaptureRequest request, TotalCaptureResult result) {
                    callback.onPictureTaken();
                    // Cancels the focus lock and restarts the repeating preview once the capture
                    // is done.
                    unlockFocus();
                }
            }, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "captureStillPicture", e);
            callback.onError();
        }
    }

    private synchronized void unlockFocus() {
        if (session == null) {
            return;
        }
        try {
            // CANCEL goes out in one capture with no callback, then returns to IDLE like the START
            // in lockFocus.
            previewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            session.capture(previewRequest.build(), null, backgroundHandler);
            previewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "unlockFocus", e);
        }
        repeatPreview();
    }

    /** Writes the JPEG to the app's pictures folder and hands it on as a PhotoBean. */
    private void savePicture(ImageReader reader) {
        // Closing the image frees its reader slot. With maxImages 2, images that are never closed
        // would make a later acquireNextImage fail.
        try (Image image = reader.acquireNextImage()) {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] jpeg = new byte[buffer.remaining()];
            buffer.get(jpeg);
            File folder = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            // Non-digits are stripped from the timestamp, so the name has the form
            // IMG_yyyyMMddHHmmss.jpg.
            File file = new File(folder, "IMG_" + time.replaceAll("\\D", "") + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(jpeg);
            }
            PhotoBean photo = new PhotoBean(file.getPath(), file.getName(), time, folder.getName(), file.lastModified());
            mainHandler.post(() -> callback.onPictureSaved(photo));
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "savePicture", e);
            // Errors are reported on the camera thread, while success is posted to the main
            // thread.
            callback.onError();
        }
    }

    /**
     * Picks the size with the smallest sum of width and height differences, and keeps the first
     * one on ties. For 1920x1080, 1920x1088 scores 8 and beats 1280x720, which scores 1000. A null
     * or empty list returns the requested size itself.
     */
    private static Size closest(Size[] sizes, Size requested) {
        if (sizes == null || sizes.length == 0) {
            return requested;
        }
        Size best = sizes[0];
        for (Size size : sizes) {
            if (distance(size, requested) < distance(best, requested)) {
                best = size;
            }
        }
        return best;
    }

    private static int distance(Size a, Size b) {
        return Math.abs(a.getWidth() - b.getWidth()) + Math.abs(a.getHeight() - b.getHeight());
    }

    private static Size largest(Size[] sizes, Size fallback) {
        Size best = fallback;
        for (Size size : sizes == null ? new Size[0] : sizes) {
            // Areas are compared as long so the product of width and height cannot overflow int.
            if ((long) size.getWidth() * size.getHeight() > (long) best.getWidth() * best.getHeight()) {
                best = size;
            }
        }
        return best;
    }
}
