package com.lorvelin.superpowerfx.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A parcelable EffectVisual whose parcel holds the full EffectVisual block, then a second copy of
 * the fields up to linkedPart. The constructor and writeToParcel must keep this order.
 */
public class EffectVisualPart extends EffectVisual implements Parcelable {

    /**
     * This class has its own CREATOR because writeParcelable records the concrete class name, so
     * readParcelable restores instances of this class and not plain EffectVisual.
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

    /**
     * Reads must mirror writeToParcel field for field and type for type. One shifted read
     * misplaces every later value.
     */
    protected EffectVisualPart(Parcel in) {
        // Consumes the whole EffectVisual block, including exclusive, points, closed, origin and
        // target. The second block below does not repeat those five.
        super(in);
        // From here the same fields are read again and overwrite what super set. The values agree
        // because writeToParcel writes them twice.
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
        this.linkedEffect = in.readParcelable(EffectBase.class.getClassLoader());
        // Recurses into the linked part, so a chain of linked parts that loops back would never
        // end.
        this.linkedPart = in.readParcelable(EffectVisualPart.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must come first, to pair with super(in) in the parcel constructor.
        super.writeToParcel(dest, flags);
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
    }
}
