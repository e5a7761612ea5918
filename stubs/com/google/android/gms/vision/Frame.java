// Stand-in for Google Play services' vision Frame: an image handed to a Detector, because the Play
// services app is not on these machines.
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {
    private final Metadata metadata = new Metadata();
    private ByteBuffer imageData;

    private Frame() {
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /** The image bytes; for the NV21/NV16/YV12 formats the first width*height bytes are the luminance. */
    public ByteBuffer getGrayscaleImageData() {
        return imageData;
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.imageData = data;
            frame.metadata.width = width;
            frame.metadata.height = height;
            frame.metadata.format = format;
            return this;
        }

        /** Quarter turns (0..3) that bring the image upright. */
        public Builder setRotation(int rotation) {
            frame.metadata.rotation = rotation;
            return this;
        }

        public Builder setId(int id) {
            frame.metadata.id = id;
            return this;
        }

        public Builder setTimestampMillis(long timestampMillis) {
            frame.metadata.timestampMillis = timestampMillis;
            return this;
        }

        public Frame build() {
            if (frame.imageData == null) {
                throw new IllegalStateException("Missing image data");
            }
            return frame;
        }
    }

    public static class Metadata {
        private int width;
        private int height;
        private int format;
        private int id;
        private int rotation;
        private long timestampMillis;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getFormat() {
            return format;
        }

        public int getId() {
            return id;
        }

        public int getRotation() {
            return rotation;
        }

        public long getTimestampMillis() {
            return timestampMillis;
        }
    }
}
