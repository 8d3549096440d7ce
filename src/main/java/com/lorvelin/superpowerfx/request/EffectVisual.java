package com.lorvelin.superpowerfx.request;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Visual layer with direction flags, transform values and optional geometry. It also parcels every
 * EffectBase field, since EffectBase writes none.
 */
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
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;

    public int count;
    public float startScale;
    public float endScale;

    /**
     * The defaults of 1 for alpha, speed, scaleX and scaleY hold only after the no-argument
     * constructor; the parcel constructor overwrites them.
     */
    public float alpha = 1f;

    public float offsetX;
    public float offsetY;
    public float rotation;

    public boolean flipX = false;
    public boolean flipY = false;

    public boolean loop = false;
    public float speed = 1f;
    public boolean paused = false;

    public String sprite;

    public float scaleX = 1f;
    public float scaleY = 1f;

    public boolean attached = false;
    public boolean fadeOut = false;

    public boolean exclusive;

    /**
     * May be null: writeTypedList records null and createTypedArrayList returns null for it.
     */
    public ArrayList<Point> points;

    public boolean closed;

    /**
     * Read by the timed exporters; set nowhere, so it is not parcelled.
     */
    public boolean keepFullLength;

    public Point origin;
    public Point target;

    /**
     * True when none of the four direction flags is set.
     */
    public boolean isNeutral() {
        return !up && !left && !down && !right;
    }

    /**
     * True only when all four flags are set. A partial mix counts as neither neutral nor
     * all-flagged.
     */
    public boolean isAllFlagged() {
        return up && left && down && right;
    }

    public EffectVisual() {
    }

    /**
     * Read order must mirror writeToParcel. EffectVisualPart consumes this whole block first, so
     * any change here also shifts its layout.
     */
    protected EffectVisual(Parcel in) {
        this.shape = in.readString();
        this.up = in.readByte() != 0;
        this.down = in.readByte() != 0;
        this.left = in.readByte() != 0;
        this.right = in.readByte() != 0;
        this.count = in.readInt();
        this.startScale = in.readFloat();
        this.endScale = in.readFloat();
        this.alpha = in.readFloat();
        this.offsetX = in.readFloat();
        this.offsetY = in.readFloat();
        this.rotation = in.readFloat();
        this.flipX = in.readByte() != 0;
        this.flipY = in.readByte() != 0;
        this.loop = in.readByte() != 0;
        this.speed = in.readFloat();
        this.paused = in.readByte() != 0;
        this.sprite = in.readString();
        this.scaleX = in.readFloat();
        this.scaleY = in.readFloat();
        this.attached = in.readByte() != 0;
        this.fadeOut = in.readByte() != 0;
        // EffectBase fields start here. The order from shape through linkedPart is repeated in
        // EffectVisualPart.
        this.code = in.readString();
        this.slot = in.readInt();
        this.key = in.readString();
        this.effectName = in.readString();
        this.title = in.readString();
        this.subtitle = in.readString();
        this.icon = in.readString();
        this.sound = in.readString();
        this.sourceTag = in.readString();
        this.visible = in.readByte() != 0;
        this.timed = in.readByte() != 0;
        this.tag = in.readString();
        this.priority = in.readInt();
        this.reversed = in.readByte() != 0;
        this.mirrored = in.readByte() != 0;
        // Comes back as whichever concrete subclass was written, because writeParcelable records
        // the class name. A null stays null.
        this.linkedEffect = in.readParcelable(EffectBase.class.getClassLoader());
        this.linkedPart = in.readParcelable(EffectVisualPart.class.getClassLoader());
        // Fields from here on appear only in this block, not in the copy EffectVisualPart adds.
        this.exclusive = in.readByte() != 0;
        this.points = in.createTypedArrayList(Point.CREATOR);
        this.closed = in.readByte() == 0 ? false : true;
        this.origin = in.readParcelable(Point.class.getClassLoader());
        this.target = in.readParcelable(Point.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each write must pair with the read at the same position in the parcel constructor.
        dest.writeString(this.shape);
        dest.writeByte(this.up ? (byte) 1 : (byte) 0);
        dest.writeByte(this.down ? (byte) 1 : (byte) 0);
        dest.writeByte(this.left ? (byte) 1 : (byte) 0);
        dest.writeByte(this.right ? (byte) 1 : (byte) 0);
        dest.writeInt(this.count);
        dest.writeFloat(this.startScale);
        dest.writeFloat(this.endScale);
        dest.writeFloat(this.alpha);
        dest.writeFloat(this.offsetX);
        dest.writeFloat(this.offsetY);
        dest.writeFloat(this.rotation);
        dest.writeByte(this.flipX ? (byte) 1 : (byte) 0);
        dest.writeByte(this.flipY ? (byte) 1 : (byte) 0);
        dest.writeByte(this.loop ? (byte) 1 : (byte) 0);
        dest.writeFloat(this.speed);
        dest.writeByte(this.paused ? (byte) 1 : (byte) 0);
        dest.writeString(this.sprite);
        dest.writeFloat(this.scaleX);
        dest.writeFloat(this.scaleY);
        dest.writeByte(this.attached ? (byte) 1 : (byte) 0);
        dest.writeByte(this.fadeOut ? (byte) 1 : (byte) 0);
        dest.writeString(this.code);
        dest.writeInt(this.slot);
        dest.writeString(this.key);
        dest.writeString(this.effectName);
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeString(this.icon);
        dest.writeString(this.sound);
        dest.writeString(this.sourceTag);
        dest.writeByte(this.visible ? (byte) 1 : (byte) 0);
        dest.writeByte(this.timed ? (byte) 1 : (byte) 0);
        dest.writeString(this.tag);
        dest.writeInt(this.priority);
        dest.writeByte(this.reversed ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mirrored ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.linkedEffect, flags);
        dest.writeParcelable(this.linkedPart, flags);
        dest.writeByte(this.exclusive ? (byte) 1 : (byte) 0);
        dest.writeTypedList(this.points);
        dest.writeByte(closed ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.origin, flags);
        dest.writeParcelable(this.target, flags);
    }
}
