package pe.garravan.iqtimekeeperbranch;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;

import org.greenrobot.eventbus.EventBus;

import pe.garravan.iqtimekeeperbranch.util.EyeMovementEvent;

/**
 * Tracks one face and posts an EyeMovementEvent each time one of its eyes changes between open and
 * closed: 101/100 for the left eye open/closed, 103/102 for the right. Opening and closing twice thus
 * gives 101,100,101,100,101.
 */
public class FaceTracker extends Tracker<Face> {

    private static final int LEFT_EYE_CLOSED = 100;
    private static final int LEFT_EYE_OPEN = 101;
    private static final int RIGHT_EYE_CLOSED = 102;
    private static final int RIGHT_EYE_OPEN = 103;

    private static final float OPEN_THRESHOLD = 0.5f;

    /** The last posted state of each eye; null until its first computed probability. */
    private Boolean leftEyeOpen;
    private Boolean rightEyeOpen;

    @Override
    public void onNewItem(int id, Face face) {
        postEyeChanges(face);
    }

    @Override
    public void onUpdate(Detector.Detections<Face> detections, Face face) {
        postEyeChanges(face);
    }

    private void postEyeChanges(Face face) {
        float left = face.getIsLeftEyeOpenProbability();
        if (left != Face.UNCOMPUTED_PROBABILITY) {
            boolean open = left > OPEN_THRESHOLD;
            if (leftEyeOpen == null || leftEyeOpen != open) {
                leftEyeOpen = open;
                EventBus.getDefault().post(new EyeMovementEvent(open ? LEFT_EYE_OPEN : LEFT_EYE_CLOSED));
            }
        }
        float right = face.getIsRightEyeOpenProbability();
        if (right != Face.UNCOMPUTED_PROBABILITY) {
            boolean open = right > OPEN_THRESHOLD;
            if (rightEyeOpen == null || rightEyeOpen != open) {
                rightEyeOpen = open;
                EventBus.getDefault().post(new EyeMovementEvent(open ? RIGHT_EYE_OPEN : RIGHT_EYE_CLOSED));
            }
        }
    }
}
