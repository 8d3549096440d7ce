/*
 * Carries the EffectBase fields of a final target through an Android Parcel so it can travel in
 * intents and bundles. writeToParcel and the Parcel constructor handle the same fields in the same
 * order, and the framework rebuilds instances through CREATOR, which calls that constructor. A
 * field added to one side must be added at the same position on the other, or every later read
 * takes the wrong bytes.
 */
package com.lorvelin.superpowerfx.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A part's final target (the "Final" blocks of the effects JSON). It parcels the EffectBase fields
 * in the same order as EffectVisual's EffectBase block.
 */
public class FinalTargetPart extends EffectBase implements Parcelable {

    /**
     * Must stay public, static and named CREATOR, because the platform finds it by that name when
     * reading the parcel back.
     */
    public static final Parcelable.Creator<FinalTargetPart> CREATOR = new Parcelable.Creator<FinalTargetPart>() {
        @Override
        public FinalTargetPart createFromParcel(Parcel source) {
            return new FinalTargetPart(source);
        }

        @Override
        public FinalTargetPart[] newArray(int size) {
            return new FinalTargetPart[size];
        }
    };

    public FinalTargetPart() {
    }

    /**
     * Reads strictly in writeToParcel's order; each boolean comes back from one byte, nonzero
     * meaning true.
     */
    protected FinalTargetPart(Parcel in) {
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
        // Nested objects are read with the class loader of their declared types; a null written by
        // writeParcelable reads back as null.
        this.linkedEffect = in.readParcelable(EffectBase.class.getClassLoader());
        this.linkedPart = in.readParcelable(EffectVisualPart.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // The class reports no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.code);
        dest.writeInt(this.slot);
        dest.writeString(this.key);
        dest.writeString(this.effectName);
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeString(this.position);
        dest.writeString(this.sound);
        dest.writeString(this.sourceTag);
        // Booleans take one byte each, 1 for true and 0 for false, matching the != 0 checks on
        // read.
        dest.writeByte(this.frontCamera ? (byte) 1 : (byte) 0);
        dest.writeByte(this.timed ? (byte) 1 : (byte) 0);
        dest.writeString(this.tag);
        dest.writeInt(this.priority);
        dest.writeByte(this.useTeleportCustomInstruction ? (byte) 1 : (byte) 0);
        dest.writeByte(this.telekinesis ? (byte) 1 : (byte) 0);
        // The caller's flags are passed on, so nested objects are written in the same context as
        // this one.
        dest.writeParcelable(this.linkedEffect, flags);
        dest.writeParcelable(this.linkedPart, flags);
    }
}
