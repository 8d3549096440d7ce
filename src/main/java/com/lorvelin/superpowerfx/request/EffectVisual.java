/*
 * EffectVisual describes one visual part of an effect: direction flags, placement and zoom
 * coefficients, overlay options, a movie, optional points and origin and compensation points, on
 * top of the EffectBase fields. It is parcelled by writing its own fields and then the inherited
 * ones in one fixed sequence, and the Parcel constructor reads them back in exactly that sequence.
 * EffectVisualPart depends on this block keeping its order, because its constructor calls this one
 * and then goes on reading from the same parcel.
 */
package com.lorvelin.superpowerfx.request;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class EffectVisual extends EffectBase implements Parcelable {

    public static final Parcelable.Creator<EffectVisual> CREATOR = new Parcelable.Creator<EffectVisual>() {
        @Override
        public EffectVisual createFromParcel(Parcel source) {
            return new EffectVisual(source);
        }

        @Override
        public EffectVisual[] newArray(int size) {
            return new EffectVisual[size];
        }
    };

    public String shape;
    /**
     * The four direction flags are read together by isNeutral and isAllFlagged.
     */
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;

    public int count;
    public float positionCoefficientX;
    public float positionCoefficientY;

    /**
     * The defaults of 1 for overlaySizeCoefficient, targetOverlayCoefficient and the two preview
     * coefficients hold only after the no-argument constructor; the parcel constructor overwrites
     * them.
     */
    public float overlaySizeCoefficient = 1f;

    public float maxZoom;
    public float minZoom;
    public float midZoom;

    public boolean fullscreen = false;
    public boolean useTwoOverlay = false;

    public boolean useExternalTargetOverlay = false;
    public float targetOverlayCoefficient = 1f;
    public boolean paused = false;

    public String movie;

    public float previewCenterCoefficient = 1f;
    public float previewStartPositionCoefficientX = 1f;

    public boolean attached = false;
    public boolean useBuildupPart = false;

    public boolean newOverlayPositioning;

    public ArrayList<Point> points;

    public boolean overlayFullscreen;

    /**
     * Read by the timed exporters; set nowhere, so it is not parcelled.
     */
    public boolean keepFullLength;

    public Point origin;
    public Point compensation;

    public boolean isNeutral() {
        // True when no direction is set; a part with only up set is neither neutral nor all
        // flagged.
        return !up && !left && !down && !right;
    }

    public boolean isAllFlagged() {
        return up && left && down && right;
    }

    public EffectVisual() {
    }

    /**
     * Each read must match the type and position of the matching write in writeToParcel. A new
     * field has to be inserted at the same spot on both sides, or every later read shifts,
     * including those EffectVisualPart makes after super(in).
     */
    protected EffectVisual(Parcel in) {
        this.shape = in.readString();
        this.up = in.readByte() != 0;
        this.down = in.readByte() != 0;
        this.left = in.readByte() != 0;
        this.right = in.readByte() != 0;
        this.count = in.readInt();
        this.positionCoefficientX = in.readFloat();
        this.positionCoefficientY = in.readFloat();
        this.overlaySizeCoefficient = in.readFloat();
        this.maxZoom = in.readFloat();
        this.minZoom = in.readFloat();
        this.midZoom = in.readFloat();
        this.fullscreen = in.readByte() != 0;
        this.useTwoOverlay = in.readByte() != 0;
        this.useExternalTargetOverlay = in.readByte() != 0;
        this.targetOverlayCoefficient = in.readFloat();
        this.paused = in.readByte() != 0;
        this.movie = in.readString();
        this.previewCenterCoefficient = in.readFloat();
        this.previewStartPositionCoefficientX = in.readFloat();
        this.attached = in.readByte() != 0;
        this.useBuildupPart = in.readByte() != 0;
        // The inherited EffectBase fields follow the EffectVisual ones in the same order as the
        // writes.
        this.code = in.readString();
        this.slot = in.readInt();
        this.key = in.readString();
        this.effectName = in.readString();
        this.title = in.readString();
        this.subtitle = in.readString();
        this.position = in.readString();
        this.sound = in.readString();
        this.sourceTag = in.readString();
        this.frontCamera = in.readByte() != 0;
        this.timed = in.readByte() != 0;
        this.tag = in.readString();
        this.priority = in.readInt();
        this.useTeleportCustomInstruction = in.readByte() != 0;
        this.telekinesis = in.readByte() != 0;
        // writeParcelable records the concrete class name, so the link comes back as whichever
        // Parcelable subclass was written, such as EffectVisual or EffectVisualPart, and null
        // comes back as null.
        this.linkedEffect = in.readParcelable(EffectBase.class.getClassLoader());
        this.linkedPart = in.readParcelable(EffectVisualPart.class.getClassLoader());
        this.newOverlayPositioning = in.readByte() != 0;
        // A null list is written as a length of -1 and read back as null; an empty list comes back
        // empty.
        this.points = in.createTypedArrayList(Point.CREATOR);
        this.overlayFullscreen = in.readByte() == 0 ? false : true;
        this.origin = in.readParcelable(Point.class.getClassLoader());
        this.compensation = in.readParcelable(Point.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the parcel layout and must stay identical to the order of reads in
        // the Parcel constructor.
        dest.writeString(this.shape);
        dest.writeByte(this.up ? (byte) 1 : (byte) 0);
        dest.writeByte(this.down ? (byte) 1 : (byte) 0);
        dest.writeByte(this.left ? (byte) 1 : (byte) 0);
        dest.writeByte(this.right ? (byte) 1 : (byte) 0);
        dest.writeInt(this.count);
        dest.writeFloat(this.positionCoefficientX);
        dest.writeFloat(this.positionCoefficientY);
        dest.writeFloat(this.overlaySizeCoefficient);
        dest.writeFloat(this.maxZoom);
        dest.writeFloat(this.minZoom);
        dest.writeFloat(this.midZoom);
        dest.writeByte(this.fullscreen ? (byte) 1 : (byte) 0);
        dest.writeByte(this.useTwoOverlay ? (byte) 1 : (byte) 0);
        dest.writeByte(this.useExternalTargetOverlay ? (byte) 1 : (byte) 0);
        dest.writeFloat(this.targetOverlayCoefficient);
        dest.writeByte(this.paused ? (byte) 1 : (byte) 0);
        dest.writeString(this.movie);
        dest.writeFloat(this.previewCenterCoefficient);
        dest.writeFloat(this.previewStartPositionCoefficientX);
        dest.writeByte(this.attached ? (byte) 1 : (byte) 0);
        dest.writeByte(this.useBuildupPart ? (byte) 1 : (byte) 0);
        dest.writeString(this.code);
        dest.writeInt(this.slot);
        dest.writeString(this.key);
        dest.writeString(this.effectName);
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeString(this.position);
        dest.writeString(this.sound);
        dest.writeString(this.sourceTag);
        dest.writeByte(this.frontCamera ? (byte) 1 : (byte) 0);
        dest.writeByte(this.timed ? (byte) 1 : (byte) 0);
        dest.writeString(this.tag);
        dest.writeInt(this.priority);
        dest.writeByte(this.useTeleportCustomInstruction ? (byte) 1 : (byte) 0);
        dest.writeByte(this.telekinesis ? (byte) 1 : (byte) 0);
        // Each linked part writes its own full block, including its own links, nested inside this
        // one.
        dest.writeParcelable(this.linkedEffect, flags);
        dest.writeParcelable(this.linkedPart, flags);
        dest.writeByte(this.newOverlayPositioning ? (byte) 1 : (byte) 0);
        // writeTypedList writes the count and then stores each Point through its own
        // writeToParcel.
        dest.writeTypedList(this.points);
        dest.writeByte(overlayFullscreen ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.origin, flags);
        dest.writeParcelable(this.compensation, flags);
    }
}
