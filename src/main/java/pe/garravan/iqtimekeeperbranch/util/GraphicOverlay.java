package pe.garravan.iqtimekeeperbranch.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The transparent layer over the camera preview where face graphics would be drawn. The app draws
 * none, so it only holds its place in the layout.
 */
public class GraphicOverlay extends View {

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
