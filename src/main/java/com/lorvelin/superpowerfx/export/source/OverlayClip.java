/*
 * Holds the settings for one overlay pass: where the frame images go and how big they are, when
 * they start, and which frame file pattern ffmpeg reads. A Builder collects position, start,
 * scale, frame count and flags. One of its three build methods then copies some or all of these
 * into a fresh clip. The Parcel constructor and writeToParcel carry every field in one fixed
 * order.
 */
package com.lorvelin.superpowerfx.export.source;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One overlay pass for the ffmpeg export, passed between components as a Parcelable. Duration and
 * overlay length are set only through setters after building.
 */
public class OverlayClip implements Parcelable {

    private Point position;
    private long start;
    private long duration;
    private float scale;
    private int frameRate;
    private boolean targetFrames;
    private boolean holdFirstFrame;
    private int overlayLength;

    /**
     * These defaults matter because buildFrames and buildTargetFrames leave most fields as set
     * here. A scale of 2 turns the export's 640 by 360 base size into 1280 by 720.
     */
    private OverlayClip() {
        position = new Point(0, 0);
        start = 0;
        duration = 0;
        scale = 2f;
        frameRate = 0;
        targetFrames = false;
        holdFirstFrame = false;
        overlayLength = 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding or reordering a field
     * means changing both, or values land in the wrong fields.
     */
    protected OverlayClip(Parcel in) {
        position = in.readParcelable(Point.class.getClassLoader());
        start = in.readLong();
        duration = in.readLong();
        scale = in.readFloat();
        frameRate = in.readInt();
        targetFrames = in.readByte() != 0;
        holdFirstFrame = in.readByte() != 0;
        overlayLength = in.readInt();
    }

    public static final Creator<OverlayClip> CREATOR = new Creator<OverlayClip>() {
        @Override
        public OverlayClip createFromParcel(Parcel in) {
            return new OverlayClip(in);
        }

        @Override
        public OverlayClip[] newArray(int size) {
            return new OverlayClip[size];
        }
    };

    /**
     * Divides frameRate by 30 and scales the result to milliseconds, so frameRate acts as a frame
     * count at 30 per second. For example, 60 gives 2000 ms and 15 gives 500 ms.
     */
    public float getFrameTimeMs() {
        return (frameRate / 30f) * 1000f;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Returns a printf-style pattern that ffmpeg's image input fills with 0, 1, 2 and onward. The
     * ordinary set is read as frame_0.png, frame_1.png and so on.
     */
    public String getFrameFileName() {
        if (targetFrames) {
            return "frame_target_%d.png";
        } else {
            return "frame_%d.png";
        }
    }

    public Point getPosition() {
        return position;
    }

    public long getStart() {
        return start;
    }

    public int getOverlayLength() {
        return overlayLength;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isTargetFrames() {
        return targetFrames;
    }

    public boolean isHoldFirstFrame() {
        return holdFirstFrame;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setOverlayLength(int overlayLength) {
        this.overlayLength = overlayLength;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(position, flags);
        dest.writeLong(start);
        dest.writeLong(duration);
        dest.writeFloat(scale);
        dest.writeInt(frameRate);
        // Booleans go out as one byte each, 1 or 0, and the reader treats any non-zero byte as
        // true.
        dest.writeByte((byte) (targetFrames ? 1 : 0));
        dest.writeByte((byte) (holdFirstFrame ? 1 : 0));
        dest.writeInt(overlayLength);
    }

    public static final class Builder {

        private Point position;
        private long start;
        private float scale;
        private int frameRate;
        private boolean targetFrames;
        private boolean holdFirstFrame;

        public Builder() {
            position = new Point(0, 0);
            start = 0;
            scale = 2f;
            frameRate = 0;
            targetFrames = false;
            holdFirstFrame = false;
        }

        /**
         * Copies every builder field into a new clip. The Point is the same object the builder
         * holds, so later changes to it show in the clip.
         */
        public OverlayClip build() {
            OverlayClip clip = new OverlayClip();
            clip.scale = this.scale;
            clip.frameRate = this.frameRate;
            clip.position = this.position;
            clip.start = this.start;
            clip.targetFrames = this.targetFrames;
            clip.holdFirstFrame = this.holdFirstFrame;
            return clip;
        }

        /**
         * Copies only frameRate and forces ordinary frames. Scale, position, start and
         * holdFirstFrame keep the constructor defaults, whatever the builder was given.
         */
        public OverlayClip buildFrames() {
            OverlayClip clip = new OverlayClip();
            clip.frameRate = this.frameRate;
            clip.targetFrames = false;
            return clip;
        }


        /**
         * Same as buildFrames, but selects the frame_target_ file pattern.
         */
        public OverlayClip buildTargetFrames() {
            OverlayClip clip = new OverlayClip();
            clip.frameRate = this.frameRate;
            clip.targetFrames = true;
            return clip;
        }

        public Builder setScale(float scale) {
            this.scale = scale;
            return this;
        }

        public Builder setFrameRate(int frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public Builder setTargetFrames(boolean targetFrames) {
            this.targetFrames = targetFrames;
            return this;
        }

        public Builder setHoldFirstFrame(boolean holdFirstFrame) {
            this.holdFirstFrame = holdFirstFrame;
            return this;
        }

        public Builder setPosition(Point position) {
            this.position = position;
            return this;
        }

        public Builder setStart(long start) {
            this.start = start;
            return this;
        }
    }
}
