/*
 * Opens a camera, streams its preview frames to a detector and takes still pictures, all set up
 * through the Builder, which writes facing and requested fps straight into the instance it later
 * returns. start picks the first camera with that facing and the preview size and fps range
 * nearest the targets. It sets NV21 format and rotation, then registers one callback buffer that
 * FrameCallback returns after each frame. Each delivered frame gets a rising id, a timestamp and
 * the rotation in quarter turns. start, stop and takePicture lock the instance and share the
 * camera field, which is non-null only while a preview runs; release is stop plus releasing the
 * detector.
 */
package pe.garravan.iqtimekeeperbranch.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the legacy camera of one facing (0 back, 1 front, as Camera.CameraInfo) on a preview surface and
 * hands its NV21 preview frames to the detector on the callback thread.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    /**
     * Targets for closestSize, which scores a size by the sum of its width and height differences
     * from these.
     */
    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 480;

    private final Context context;
    private final Detector<?> detector;
    /**
     * Read only in start, so a change after the camera is open has no effect until the next stop
     * and start.
     */
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private float requestedFps = 30.0f;

    /**
     * Null whenever no preview runs; start, stop and takePicture test it under the instance lock.
     */
    private Camera camera;
    private Size previewSize;
    /**
     * Quarter turns, 0 to 3, as Frame.Builder.setRotation takes them; an angle of 270 becomes 3.
     */
    private int rotation;
    /**
     * Counts only frames handed to the detector, and a stop and start does not reset it.
     */
    private int frameId;

    /** While true, preview frames are not handed to the detector. Paused until detection is asked for. */
    public volatile boolean isPausedFrameFeed = true;

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    public interface ShutterCallback {
        void onShutter();
    }

    public interface PictureCallback {
        /** picture is null when the camera's JPEG could not be decoded. */
        void onPictureTaken(Bitmap picture);
    }

    /** Opens the camera of the builder's facing and starts its preview on the holder's surface. */
    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        // A second start while running keeps the first surface and ignores this holder.
        if (camera != null) {
            return this;
        }
        // Cameras are searched in index order, so the lowest-numbered camera with the wanted
        // facing wins.
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1) {
            throw new IOException("No camera with facing " + facing);
        }
        Camera opened;
        try {
            opened = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new IOException("Could not open camera " + cameraId, e);
        }

        Camera.Parameters parameters = opened.getParameters();
        Camera.Size size = closestSize(parameters.getSupportedPreviewSizes());
        int[] fpsRange = closestFpsRange(parameters.getSupportedPreviewFpsRange());
        // setRotation below turns the JPEG from takePicture, while setDisplayOrientation turns
        // only what the surface shows.
        int angle = imageAngle(info);
        parameters.setPreviewSize(size.width, size.height);
        // With no fps ranges reported, the camera keeps its default rate.
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                    fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        parameters.setRotation(angle);
        opened.setParameters(parameters);
        // The front camera's preview is mirrored, so its display turn is counted the other way.
        opened.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - angle) % 360 : angle);

        previewSize = new Size(size.width, size.height);
        rotation = angle / 90;
        opened.setPreviewCallbackWithBuffer(new FrameCallback());
        // NV21 uses 12 bits per pixel, so 640x480 needs 460800 bytes. With a single buffer, frames
        // that arrive while it is still in onPreviewFrame are dropped by the camera.
        opened.addCallbackBuffer(new byte[size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8]);
        try {
            opened.setPreviewDisplay(holder);
            opened.startPreview();
        } catch (IOException | RuntimeException e) {
            // Releasing here keeps a failed start from holding the camera; since camera stays
            // null, a later start tries again.
            opened.release();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        // Set only after the preview is running, so any failure above leaves the source stopped.
        camera = opened;
        return this;
    }

    public synchronized void stop() {
        if (camera != null) {
            camera.stopPreview();
            // The callback is removed before release so no frame arrives for a released camera;
            // previewSize keeps its last value.
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
        }
    }

    /** Stops the camera and releases the detector. */
    public void release() {
        stop();
        if (detector != null) {
            detector.release();
        }
    }

    /** The running preview's size, or null before start. */
    public Size getPreviewSize() {
        return previewSize;
    }

    public synchronized void takePicture(ShutterCallback shutter, PictureCallback jpeg) {
        if (camera == null) {
            return;
        }
        Camera.ShutterCallback onShutter = shutter == null ? null : shutter::onShutter;
        // The raw-image callback is null; only the JPEG one is used, and it runs after the shutter
        // callback.
        camera.takePicture(onShutter, null, (data, taken) -> {
            Bitmap picture = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
            if (jpeg != null) {
                jpeg.onPictureTaken(picture);
            }
            // Taking a picture stops the preview.
            synchronized (CameraSource.this) {
                // If stop or a new start replaced the camera while the picture was taken, the old,
                // released camera is not restarted.
                if (camera == taken) {
                    taken.startPreview();
                }
            }
        });
    }

    /** Degrees the sensor image must turn clockwise to be upright on the current display. */
    private int imageAngle(Camera.CameraInfo info) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Display rotation constants run 0 to 3, so this is 0, 90, 180 or 270. A back sensor at 90
        // on a display turned 90 gives (90 - 90 + 360) % 360 = 0, and a front sensor at 270 gives
        // (270 + 90) % 360 = 0.
        int displayDegrees = windowManager.getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation + displayDegrees) % 360;
        }
        return (info.orientation - displayDegrees + 360) % 360;
    }

    private static Camera.Size closestSize(List<Camera.Size> sizes) {
        // Only a strictly smaller score replaces best, so ties keep the earlier size; an empty
        // list throws. For example, 640x480 scores 0 and 720x480 scores 80.
        Camera.Size best = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (Math.abs(size.width - PREVIEW_WIDTH) + Math.abs(size.height - PREVIEW_HEIGHT)
                    < Math.abs(best.width - PREVIEW_WIDTH) + Math.abs(best.height - PREVIEW_HEIGHT)) {
                best = size;
            }
        }
        return best;
    }

    private int[] closestFpsRange(List<int[]> ranges) {
        if (ranges == null || ranges.isEmpty()) {
            return null;
        }
        // Camera fps ranges are in thousandths of a frame per second, so 30.0 becomes 30000. The
        // range [15000, 30000] then scores 15000 and [30000, 30000] scores 0.
        int wanted = (int) (requestedFps * 1000.0f);
        int[] best = ranges.get(0);
        for (int[] range : ranges) {
            if (distance(range, wanted) < distance(best, wanted)) {
                best = range;
            }
        }
        return best;
    }

    private static int distance(int[] range, int wanted) {
        return Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                + Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
    }

    private class FrameCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera previewCamera) {
            try {
                // The pause flag is read on every frame, so setting it stops frames reaching the
                // detector from the next frame on.
                if (!isPausedFrameFeed && detector != null && data != null && previewSize != null) {
                    Frame frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), previewSize.getWidth(), previewSize.getHeight(), ImageFormat.NV21)
                            .setId(frameId++)
                            .setTimestampMillis(SystemClock.elapsedRealtime())
                            .setRotation(rotation)
                            .build();
                    detector.receiveFrame(frame);
                }
            } finally {
                // The frame is processed, so its buffer goes back to the camera for the next one.
                if (data != null && previewCamera != null) {
                    previewCamera.addCallbackBuffer(data);
                }
            }
        }
    }

    /**
     * The setters change the same CameraSource that build returns, so they should be called before
     * start.
     */
    public static class Builder {
        private final CameraSource source;

        public Builder(Context context, Detector<?> detector) {
            source = new CameraSource(context, detector);
        }

        /** 0 back, 1 front. */
        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            source.requestedFps = fps;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }
}
