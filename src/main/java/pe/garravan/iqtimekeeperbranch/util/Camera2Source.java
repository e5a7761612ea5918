/*
 * Wraps a camera2 device in a start/stop life cycle for face detection and still pictures. start
 * takes the first camera of the chosen facing, sizes the preview and YUV stream close to 640x480
 * and the JPEG stream at the largest size, and opens the device on a private handler thread.
 * DeviceCallback then creates a session over all three surfaces and SessionCallback starts a
 * repeating request that fills both the preview and the YUV reader. Each YUV frame is copied to
 * NV21 and passed to the detector unless the feed is paused. The device, session and readers are
 * set and cleared under the instance lock, so stop can run at any step of this chain.
 */
package pe.garravan.iqtimekeeperbranch.util;

import android.content.Context;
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
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Runs a camera2 camera of one facing (0 back, 1 front) on an AutoFitTextureView. A YUV ImageReader feeds
 * the detector; a JPEG ImageReader takes the pictures. Camera callbacks run on its own handler thread.
 */
@SuppressWarnings("deprecation")
public class Camera2Source {

    private static final String TAG = "Camera2Source";
    /**
     * Target size that closestSize measures preview and frame sizes against.
     */
    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 480;

    private final CameraManager manager;
    private final Detector<?> detector;
    /**
     * Defaults; applyModes sets either only when the camera lists it as supported.
     */
    private int focusMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
    private int flashMode = CaptureRequest.CONTROL_AE_MODE_ON;
    /**
     * 1 selects the front lens, any other value the back.
     */
    private int facing = 0;
    /**
     * A Surface.ROTATION_* index from 0 to 3, not degrees.
     */
    private int deviceOrientation;

    private HandlerThread thread;
    private Handler handler;
    private CameraDevice device;
    private CameraCaptureSession session;
    private ImageReader frameReader;
    private ImageReader pictureReader;
    private Surface previewSurface;
    private AutoFitTextureView textureView;
    private Size previewSize;
    /**
     * Degrees (0, 90, 180 or 270) to turn the sensor image upright; used for JPEG orientation and
     * the detector frame rotation.
     */
    private int imageAngle;
    /**
     * Counts only the frames handed to the detector.
     */
    private int frameId;
    /**
     * Either list may be null when the camera reports none; contains then returns false and the
     * mode is left unset.
     */
    private int[] afModes;
    private int[] aeModes;

    /** While true, frames are not handed to the detector. Paused until detection is asked for. */
    public volatile boolean isPausedFrameFeed = true;

    /**
     * Recomputes the preview transform whenever the view's size or position changes; removed again
     * in stop.
     */
    private final View.OnLayoutChangeListener layoutListener =
            (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> configureTransform();

    private Camera2Source(Context context, Detector<?> detector) {
        this.manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        this.detector = detector;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Read once here; setDeviceOrientation can replace it before start.
        this.deviceOrientation = windowManager.getDefaultDisplay().getRotation();
    }

    public interface ShutterCallback {
        void onShutter();
    }

    public interface PictureCallback {
        /** image is the JPEG (plane 0), or null when the capture failed; the receiver closes it. */
        void onPictureTaken(Image image);
    }

    /** False when there is no camera2 camera of this facing or it only has LEGACY support. */
    public boolean isCamera2Native() {
        try {
            // A null id means no camera has the requested lens facing.
            String id = cameraId();
            if (id == null) {
                return false;
            }
            Integer level = manager.getCameraCharacteristics(id).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            // Any reported level other than LEGACY counts as native; a missing level counts as
            // not.
            return level != null && level != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
        } catch (CameraAccessException e) {
            return false;
        }
    }

    /** Opens the camera and starts its preview on the view's surface texture, which must be available. */
    public synchronized Camera2Source start(AutoFitTextureView view) throws IOException {
        // A running thread marks an already started source, so a second start is a no-op.
        if (thread != null) {
            return this;
        }
        try {
            String id = cameraId();
            if (id == null) {
                throw new IOException("No camera2 camera with facing " + facing);
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // A camera without a reported orientation is treated as 0 degrees.
            int sensor = sensorOrientation == null ? 0 : sensorOrientation;
            // The rotation index times 90 gives degrees, e.g. ROTATION_270 (3) gives 270.
            int displayDegrees = deviceOrientation * 90;
            // Front cameras add the display rotation and back cameras subtract it; e.g. front
            // sensor 270 with display 0 gives 270, back sensor 90 with ROTATION_90 gives (90 - 90
            // + 360) % 360 = 0.
            imageAngle = facing == 1 ? (sensor + displayDegrees) % 360 : (sensor - displayDegrees + 360) % 360;
            afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            aeModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);

            // Preview and detector frames share the same target, so both land near 640x480, while
            // pictures use the full sensor size.
            previewSize = closestSize(map.getOutputSizes(SurfaceTexture.class));
            Size frameSize = closestSize(map.getOutputSizes(ImageFormat.YUV_420_888));
            Size pictureSize = largestSize(map.getOutputSizes(ImageFormat.JPEG));

            thread = new HandlerThread(TAG);
            thread.start();
            handler = new Handler(thread.getLooper());
            // Room for two frames; onFrame closes each one, so the reader never runs out of
            // buffers.
            frameReader = ImageReader.newInstance(frameSize.getWidth(), frameSize.getHeight(), ImageFormat.YUV_420_888, 2);
            frameReader.setOnImageAvailableListener(this::onFrame, handler);
            // Holds one picture; the receiver must close it before another can be acquired.
            pictureReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.JPEG, 1);

            textureView = view;
            // At 90 or 270 degrees the view's ratio is swapped, e.g. a 640x480 preview fills a
            // 480:640 view.
            if (imageAngle % 180 == 0) {
                view.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
            } else {
                view.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
            }
            view.addOnLayoutChangeListener(layoutListener);
            // Applies the transform for the current size now; the listener handles later changes.
            configureTransform();
            // Null if the view's surface texture is not yet available, which is why start requires
            // it.
            SurfaceTexture texture = view.getSurfaceTexture();
            // The buffer must match previewSize or the preview is scaled to a different stream
            // size.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            previewSurface = new Surface(texture);

            // Opening is asynchronous; the result arrives in DeviceCallback on the handler thread.
            manager.openCamera(id, new DeviceCallback(), handler);
        } catch (CameraAccessException | SecurityException e) {
            // Undoes whatever was created before the failure and clears thread, so a later start
            // runs again instead of returning early.
            stop();
            throw new IOException("Could not open camera facing " + facing, e);
        }
        return this;
    }

    public synchronized void stop() {
        // The session is closed before its device, then the readers and surface it used.
        if (session != null) {
            session.close();
            session = null;
        }
        if (device != null) {
            device.close();
            device = null;
        }
        if (frameReader != null) {
            frameReader.close();
            frameReader = null;
        }
        if (pictureReader != null) {
            pictureReader.close();
            pictureReader = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        if (textureView != null) {
            textureView.removeOnLayoutChangeListener(layoutListener);
            textureView = null;
        }
        if (thread != null) {
            // quitSafely lets messages already due run before the looper stops.
            thread.quitSafely();
            thread = null;
            handler = null;
        }
    }

    /** Stops the camera and releases the detector. */
    public void release() {
        // The camera stops first so no new frame can reach the detector once it is released.
        stop();
        if (detector != null) {
            detector.release();
        }
    }

    /** The preview's size, or null before start. */
    public Size getPreviewSize() {
        return previewSize;
    }

    public synchronized void takePicture(ShutterCallback shutter, PictureCallback picture) {
        // Before the session is configured, or after a device error, the call returns and neither
        // callback runs.
        if (device == null || session == null) {
            return;
        }
        // Replaced on every call; the picture callback runs on the handler thread with the image.
        pictureReader.setOnImageAvailableListener(reader -> picture.onPictureTaken(reader.acquireNextImage()), handler);
        try {
            CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            request.addTarget(pictureReader.getSurface());
            applyModes(request);
            // Makes the saved JPEG carry the same upright angle as the detector frames.
            request.set(CaptureRequest.JPEG_ORIENTATION, imageAngle);
            session.capture(request.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureStarted(CameraCaptureSession s, CaptureRequest r, long timestamp, long frameNumber) {
                    if (shutter != null) {
                        shutter.onShutter();
                    }
                }
            }, handler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Capture failed", e);
            // An access failure is reported as a null image rather than thrown.
            picture.onPictureTaken(null);
        }
    }

    private String cameraId() throws CameraAccessException {
        int lensFacing = facing == 1 ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        // The first camera with a matching lens wins; later ones of the same facing are ignored.
        for (String id : manager.getCameraIdList()) {
            Integer idFacing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (idFacing != null && idFacing == lensFacing) {
                return id;
            }
        }
        return null;
    }

    /** The focus and flash modes are set only when the camera supports them. */
    private void applyModes(CaptureRequest.Builder request) {
        if (contains(afModes, focusMode)) {
            request.set(CaptureRequest.CONTROL_AF_MODE, focusMode);
        }
        if (contains(aeModes, flashMode)) {
            request.set(CaptureRequest.CONTROL_AE_MODE, flashMode);
        }
    }

    /** Turns the sensor-oriented texture upright in the view when the display is rotated. */
    private synchronized void configureTransform() {
        // Nothing to transform before start has set both.
        if (textureView == null || previewSize == null) {
            return;
        }
        int width = textureView.getWidth();
        int height = textureView.getHeight();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, width, height);
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        // Sideways displays swap the buffer's width and height, fill the view with the larger
        // scale, then rotate by 90 * (rotation - 2): ROTATION_90 turns -90 and ROTATION_270 turns
        // 90.
        if (deviceOrientation == Surface.ROTATION_90 || deviceOrientation == Surface.ROTATION_270) {
            RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // E.g. a 640x480 preview in a 1280x720 view gives max(720/480, 1280/640) = 2.
            float scale = Math.max((float) height / previewSize.getHeight(), (float) width / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (deviceOrientation - 2), centerX, centerY);
        } else if (deviceOrientation == Surface.ROTATION_180) {
            // Upside-down display only needs a half turn; ROTATION_0 keeps the identity matrix.
            matrix.postRotate(180, centerX, centerY);
        }
        textureView.setTransform(matrix);
    }

    private void onFrame(ImageReader reader) {
        // Latest image drops any older queued frame so the detector does not fall behind; null
        // when none is ready.
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        try {
            // Paused frames are still acquired and closed, only not converted.
            if (!isPausedFrameFeed && detector != null) {
                detector.receiveFrame(new Frame.Builder()
                        .setImageData(ByteBuffer.wrap(toNv21(image)), image.getWidth(), image.getHeight(), ImageFormat.NV21)
                        .setId(frameId++)
                        .setTimestampMillis(SystemClock.elapsedRealtime())
                        .setRotation(imageAngle / 90)
                        .build());
            }
        } finally {
            // Closing in finally frees the buffer even when the detector throws.
            image.close();
        }
    }

    /** Copies a YUV_420_888 image into NV21: the Y rows, then V and U interleaved. */
    private static byte[] toNv21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        // One luma byte per pixel plus a quarter-size V and U plane, e.g. 640x480 gives 307200 +
        // 153600 = 460800 bytes.
        byte[] out = new byte[width * height * 3 / 2];
        int pos = 0;
        ByteBuffer y = planes[0].getBuffer();
        for (int row = 0; row < height; row++) {
            // Rows are located by row stride because a row may be padded past width.
            y.position(row * planes[0].getRowStride());
            y.get(out, pos, width);
            pos += width;
        }
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        // Chroma is half resolution in both directions; pixel stride skips any interleaving in the
        // source planes.
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                out[pos++] = v.get(row * planes[2].getRowStride() + col * planes[2].getPixelStride());
                out[pos++] = u.get(row * planes[1].getRowStride() + col * planes[1].getPixelStride());
            }
        }
        return out;
    }

    private static Size closestSize(Size[] sizes) {
        // Assumes at least one size; on equal distance the earlier entry is kept, since the
        // comparison is strict.
        Size best = sizes[0];
        for (Size size : sizes) {
            // Distance is the sum of width and height differences, e.g. 720x480 scores 80 and
            // beats 640x360 at 120.
            if (Math.abs(size.getWidth() - PREVIEW_WIDTH) + Math.abs(size.getHeight() - PREVIEW_HEIGHT)
                    < Math.abs(best.getWidth() - PREVIEW_WIDTH) + Math.abs(best.getHeight() - PREVIEW_HEIGHT)) {
                best = size;
            }
        }
        return best;
    }

    private static Size largestSize(Size[] sizes) {
        Size best = sizes[0];
        for (Size size : sizes) {
            // Areas are multiplied as long so large sizes cannot overflow int.
            if ((long) size.getWidth() * size.getHeight() > (long) best.getWidth() * best.getHeight()) {
                best = size;
            }
        }
        return best;
    }

    /**
     * A null list is treated as supporting nothing.
     */
    private static boolean contains(int[] values, int value) {
        if (values != null) {
            for (int v : values) {
                if (v == value) {
                    return true;
                }
            }
        }
        return false;
    }

    private class DeviceCallback extends CameraDevice.StateCallback {
        @Override
        public void onOpened(CameraDevice camera) {
            synchronized (Camera2Source.this) {
                if (thread == null) {
                    camera.close();     // stopped while opening
                    return;
                }
                // The device is stored before the session exists, so closeDevice and onConfigured
                // can see it.
                device = camera;
                try {
                    // All three surfaces are registered here because a request may only target
                    // configured surfaces; the JPEG one is used only by takePicture.
                    camera.createCaptureSession(
                            Arrays.asList(previewSurface, frameReader.getSurface(), pictureReader.getSurface()),
                            new SessionCallback(), handler);
                } catch (CameraAccessException e) {
                    // The device stays set but session stays null, so takePicture keeps returning
                    // early.
                    Log.e(TAG, "Could not create the capture session", e);
                }
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            closeDevice(camera);
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(TAG, "Camera error " + error);
            closeDevice(camera);
        }

        /**
         * Shared by disconnect and error; the camera is always closed.
         */
        private void closeDevice(CameraDevice camera) {
            synchronized (Camera2Source.this) {
                camera.close();
                // Only the current device clears the fields, so a stale camera cannot wipe a newer
                // one.
                if (device == camera) {
                    device = null;
                    session = null;
                }
            }
        }
    }

    private class SessionCallback extends CameraCaptureSession.StateCallback {
        @Override
        public void onConfigured(CameraCaptureSession configured) {
            synchronized (Camera2Source.this) {
                // Null here means the device was closed or stopped before configuration finished,
                // so the session is not stored.
                if (device == null) {
                    return;
                }
                session = configured;
                try {
                    CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    request.addTarget(previewSurface);
                    request.addTarget(frameReader.getSurface());
                    applyModes(request);
                    // No capture callback is needed; frames arrive through frameReader's listener.
                    session.setRepeatingRequest(request.build(), null, handler);
                } catch (CameraAccessException e) {
                    Log.e(TAG, "Could not start the preview", e);
                }
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession failed) {
            // The session stays null, so no preview runs and takePicture does nothing.
            Log.e(TAG, "Capture session configuration failed");
        }
    }

    public static class Builder {
        /**
         * Setters change this one instance directly; build returns it, not a copy.
         */
        private final Camera2Source source;

        public Builder(Context context, Detector<?> detector) {
            source = new Camera2Source(context, detector);
        }

        /** A CaptureRequest.CONTROL_AF_MODE_* value (1 = AUTO). */
        public Builder setFocusMode(int focusMode) {
            // Not checked here; applyModes skips the value if the camera does not support it.
            source.focusMode = focusMode;
            return this;
        }

        /** A CaptureRequest.CONTROL_AE_MODE_* value (2 = ON_AUTO_FLASH). */
        public Builder setFlashMode(int flashMode) {
            source.flashMode = flashMode;
            return this;
        }

        /** 0 back, 1 front. */
        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        /** The display rotation, a Surface.ROTATION_* value; the current one by default. */
        public Builder setDeviceOrientation(int deviceOrientation) {
            // Must be set before start, which derives imageAngle and the transform from it.
            source.deviceOrientation = deviceOrientation;
            return this;
        }

        public Camera2Source build() {
            return source;
        }
    }
}
