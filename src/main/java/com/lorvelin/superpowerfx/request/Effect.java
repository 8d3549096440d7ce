/*
 * Effect is a parcelable record of one selectable effect: its strings, a drawable id, flags, a
 * category and up to two EffectVisual parts. writeToParcel and the Parcel constructor must handle
 * the same fields in the same order, because a Parcel stores values by position and has no field
 * names. createStub builds placeholder entries, and updateName derives name from effectName.
 * setResultDir puts one directory string into token and into the sourceTag of each part it can
 * reach, and the category helpers compare category against fixed names.
 */
package com.lorvelin.superpowerfx.request;

import android.os.Parcel;
import android.os.Parcelable;

public class Effect implements Parcelable {

    public String token;
    public String backgroundSong;
    public String name;
    public String effectName;
    public String iconName;
    public int drawableId;
    public boolean enabled = true;
    public EffectVisual primaryPart;
    public EffectVisual secondaryPart;
    public String amount;
    /**
     * "heroes" holds only for new instances; the parcel constructor replaces it with whatever was
     * written, which may be null, and the isX checks below then throw on a null category.
     */
    public String category = "heroes";
    public boolean hidden = false;
    public boolean stub = false;
    public boolean premium = false;
    public String note;
    /**
     * version has no accessor here; it only travels through the parcel.
     */
    private int version = 0;

    public Effect() {
    }

    protected Effect(Parcel in) {
        this.token = in.readString();
        this.backgroundSong = in.readString();
        this.name = in.readString();
        this.effectName = in.readString();
        this.iconName = in.readString();
        this.drawableId = in.readInt();
        // Each boolean is stored as one byte, 1 for true and 0 for false, matching writeToParcel;
        // any nonzero byte reads back as true.
        this.enabled = in.readByte() != 0;
        // readParcelable returns null when writeParcelable was given null, so an absent
        // secondaryPart round-trips as null.
        this.primaryPart = in.readParcelable(EffectVisual.class.getClassLoader());
        this.secondaryPart = in.readParcelable(EffectVisual.class.getClassLoader());
        this.amount = in.readString();
        this.category = in.readString();
        this.hidden = in.readByte() != 0;
        this.stub = in.readByte() != 0;
        this.premium = in.readByte() != 0;
        this.note = in.readString();
        this.version = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.token);
        dest.writeString(this.backgroundSong);
        dest.writeString(this.name);
        dest.writeString(this.effectName);
        dest.writeString(this.iconName);
        dest.writeInt(this.drawableId);
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.primaryPart, flags);
        dest.writeParcelable(this.secondaryPart, flags);
        dest.writeString(this.amount);
        dest.writeString(this.category);
        dest.writeByte(this.hidden ? (byte) 1 : (byte) 0);
        dest.writeByte(this.stub ? (byte) 1 : (byte) 0);
        dest.writeByte(this.premium ? (byte) 1 : (byte) 0);
        dest.writeString(this.note);
        dest.writeInt(this.version);
    }

    public static final Parcelable.Creator<Effect> CREATOR = new Parcelable.Creator<Effect>() {

        @Override
        public Effect createFromParcel(Parcel source) {
            return new Effect(source);
        }

        @Override
        public Effect[] newArray(int size) {
            return new Effect[size];
        }
    };

    /**
     * The stub keeps the default category "heroes" and enabled true, and is marked as both stub
     * and hidden.
     */
    public static Effect createStub() {
        Effect effect = new Effect();
        effect.amount = String.valueOf(0);
        effect.name = "stubName";
        effect.effectName = "stubName";
        effect.stub = true;
        effect.hidden = true;
        return effect;
    }

    public static void updateName(Effect effect) {
        // Removes spaces and lowercases, so an effectName of "Iron Man" gives the name "ironman";
        // it throws if effectName is null.
        effect.name = effect.effectName.replaceAll(" ", "").toLowerCase();
    }

    public boolean isAnimorphs() {
        return category.equals("animorphs");
    }

    public boolean isGods() {
        return category.equals("gods");
    }

    public boolean isHeroes() {
        return category.equals("heroes");
    }

    public boolean isSpecial() {
        return category.equals("special");
    }

    public boolean isVillains() {
        return category.equals("villains");
    }

    /**
     * Requires a non-null primaryPart, a linkedEffect on every part with attached set, and a
     * linkedPart on every part with useBuildupPart set. secondaryPart may be null, and only one
     * level of links is updated.
     */
    public void setResultDir(String dir) {
        this.token = dir;
        this.primaryPart.sourceTag = dir;
        if (this.secondaryPart != null) {
            this.secondaryPart.sourceTag = dir;
        }
        if (this.primaryPart.attached) {
            this.primaryPart.linkedEffect.sourceTag = dir;
        }
        if (this.secondaryPart != null && this.secondaryPart.attached) {
            this.secondaryPart.linkedEffect.sourceTag = dir;
        }
        if (this.primaryPart.useBuildupPart) {
            this.primaryPart.linkedPart.sourceTag = dir;
        }
        if (this.secondaryPart != null && this.secondaryPart.useBuildupPart) {
            this.secondaryPart.linkedPart.sourceTag = dir;
        }
    }

    @Override
    public int hashCode() {
        // Hashes by name only, so name must be non-null whenever an Effect is hashed, and calling
        // updateName changes the hash.
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "Effect{" +
            "effectName='" + effectName + '\'' +
            '}';
    }
}
