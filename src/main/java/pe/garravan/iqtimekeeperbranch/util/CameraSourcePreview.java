package pe.garravan.iqtimekeeperbranch.util;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Shows a CameraSource on a SurfaceView child or a Camera2Source on an AutoFitTextureView child, and
 * starts the source once that child's surface exists.
 */
// Robolectric creates no surface: after start(), call surfaceCreated(holder) on each of shadowOf((SurfaceView) preview.getChildAt(0)).getFakeSurfaceHolder().getCallbacks().
public class CameraSourcePreview extends ViewGroup {

    private static final String TAG = "CameraSourcePreview";
    private static final Size DEFAULT_PREVIEW_SIZE = new Size(640, 480);

    private SurfaceView surfaceView;
    private AutoFitTextureView textureView;
    private boolean surfaceAvailable;
    private boolean startRequested;
    private CameraSource cameraSource;
    private Camera2Source camera2Source;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts the source at once when the surface exists (an IOException then means it can't be
     * started); otherwise when the surface is created. The overlay and the stripes image stay as the
     * layout places them over the preview.
     */
    public void start(CameraSource source, GraphicOverlay overlay, ImageView stripesPrint) throws IOException {
        if (source != cameraSource) {
            stop();
        }
        cameraSource = source;
        camera2Source = null;
        if (surfaceView == null) {
            removeAllViews();
            textureView = null;
            surfaceAvailable = false;
            surfaceView = new SurfaceView(getContext());
            surfaceView.getHolder().addCallback(new SurfaceCallback());
            addView(surfaceView);
        }
        startRequested = true;
        startIfReady();
    }

    public void start(Camera2Source source, GraphicOverlay overlay, ImageView stripesPrint) throws IOException {
        if (source != camera2Source) {
            stop();
        }
        camera2Source = source;
        cameraSource = null;
        if (textureView == null) {
            removeAllViews();
            surfaceView = null;
            textureView = new AutoFitTextureView(getContext());
            textureView.setSurfaceTextureListener(new TextureListener());
            addView(textureView);
        }
        surfaceAvailable = textureView.isAvailable();
        startRequested = true;
        startIfReady();
    }

    public void stop() {
        startRequested = false;
        if (cameraSource != null) {
            cameraSource.stop();
        }
        if (camera2Source != null) {
            camera2Source.stop();
        }
    }

    /** The running source's preview size, or 640x480 before a source has started. */
    public Size getmCameraPreviewSize() {
        Size size = null;
        if (cameraSource != null) {
            size = cameraSource.getPreviewSize();
        } else if (camera2Source != null) {
            size = camera2Source.getPreviewSize();
        }
        return size != null ? size : DEFAULT_PREVIEW_SIZE;
    }

    private void startIfReady() throws IOException {
        if (!startRequested || !surfaceAvailable) {
            return;
        }
        if (cameraSource != null) {
            cameraSource.start(surfaceView.getHolder());
        } else if (camera2Source != null) {
            camera2Source.start(textureView);
        }
    }

    /** A start from a surface callback can't throw to the caller, so its failure is only logged. */
    private void startFromCallback() {
        try {
            startIfReady();
        } catch (IOException e) {
            Log.e(TAG, "Could not start the camera source", e);
        }
    }

    /** The surface went away: the camera stops and starts again when a new surface comes. */
    private void pauseSource() {
        surfaceAvailable = false;
        if (cameraSource != null) {
            cameraSource.stop();
        }
        if (camera2Source != null) {
            camera2Source.stop();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    /** Children fill the view; an aspect-fitted texture view is centred in it. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int x = (right - left - child.getMeasuredWidth()) / 2;
            int y = (bottom - top - child.getMeasuredHeight()) / 2;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceAvailable = true;
            startFromCallback();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            pauseSource();
        }
    }

    private class TextureListener implements TextureView.SurfaceTextureListener {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            surfaceAvailable = true;
            startFromCallback();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            pauseSource();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }
}
