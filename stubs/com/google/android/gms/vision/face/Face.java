// Stand-in for Google Play services' vision Face: a detected face's id and eye classifications,
// because the Play services app is not on these machines. Public constructor so faces can be fed in.
package com.google.android.gms.vision.face;

public class Face {
    public static final float UNCOMPUTED_PROBABILITY = -1f;

    private final int id;
    private final float isLeftEyeOpenProbability;
    private final float isRightEyeOpenProbability;

    public Face(int id, float isLeftEyeOpenProbability, float isRightEyeOpenProbability) {
        this.id = id;
        this.isLeftEyeOpenProbability = isLeftEyeOpenProbability;
        this.isRightEyeOpenProbability = isRightEyeOpenProbability;
    }

    public int getId() {
        return id;
    }

    public float getIsLeftEyeOpenProbability() {
        return isLeftEyeOpenProbability;
    }

    public float getIsRightEyeOpenProbability() {
        return isRightEyeOpenProbability;
    }
}
