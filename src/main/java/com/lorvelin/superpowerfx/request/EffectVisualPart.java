/*
 * EffectVisualPart is an EffectVisual whose parcel form is the full EffectVisual block followed by
 * a second copy of the shape, direction, coefficient, overlay and EffectBase fields, ending with
 * linkedEffect and linkedPart. writeToParcel writes the super block first and then this block, and
 * the Parcel constructor reads them in the same order, so the two lists must change together.
 * Values read from the second block overwrite those set by super(in); both came from the same
 * fields, so they agree after a normal round trip. This CREATOR is the one readParcelable uses
 * when a linkedPart was written.
 */
package com.lorvelin.superpowerfx.request;

import android.os.Parcel;
import android.os.Parcelable;

public class EffectVisualPart extends EffectVisual implements Parcelable {

    /**
     * Android finds this field by name when unparcelling, so it must stay public static final and
     * keep the name CREATOR.
     */
    public static final Parcelable.Creator<EffectVisualPart> CREATOR = new Parcelable.Creator<EffectVisualPart>() {

        @Override
        public EffectVisualPart createFromParcel(Parcel source) {
            return new EffectVisualPart(source);
        }

        @Override
        public EffectVisualPart[] newArray(int size) {
            return new EffectVisualPart[size];
        }
    };

    public EffectVisualPart() {
    }

    protected EffectVisualPart(Parcel in) {
        // Consumes the whole EffectVisual block, including newOverlayPositioning, points,
        // overlayFullscreen, origin and compensation. The second block below does not repeat
        // those five.
        super(in);
        // Each assignment here replaces the value that super(in) just read for the same field.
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
        // Reading the links a second time builds new objects that replace the ones built by
        // super(in).
        this.linkedEffect = in.readParcelable(EffectBase.class.getClassLoader());
        this.linkedPart = in.readParcelable(EffectVisualPart.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the EffectVisual block first, which super(in) in the constructor reads.
        super.writeToParcel(dest, flags);
        // The fields below are written a second time, in the order the constructor reads them
        // after super(in).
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
        // The links come last; nothing is written after them, and the constructor reads nothing
        // after them.
        dest.writeParcelable(this.linkedEffect, flags);
        dest.writeParcelable(this.linkedPart, flags);
    }
}
