/*
 * EffectCategory pairs two Effects and tags the pair with a category string. Each factory method
 * puts one stub Effect in both slots and sets one of eight category names. The isX helpers and
 * isKnownCategory then recognise those names.
 */
package com.lorvelin.superpowerfx.request;

import android.util.Pair;

public class EffectCategory extends Pair<Effect, Effect> {

    /**
     * The public constructor leaves this as "", so pairs built that way return false from every
     * isX check and from isKnownCategory.
     */
    private String category = "";

    public EffectCategory(Effect first, Effect second) {
        super(first, second);
    }

    private EffectCategory(Effect stub, String category) {
        // Both slots hold the same stub instance, so a change made through first is also seen
        // through second.
        this(stub, stub);
        this.category = category;
    }

    public static EffectCategory createAdvertising() {
        return new EffectCategory(Effect.createStub(), "advertising");
    }

    public static EffectCategory createAnimorphs() {
        return new EffectCategory(Effect.createStub(), "animorphs");
    }

    public static EffectCategory createGods() {
        return new EffectCategory(Effect.createStub(), "gods");
    }

    public static EffectCategory createHeroes() {
        return new EffectCategory(Effect.createStub(), "heroes");
    }

    public static EffectCategory createKamehameha() {
        return new EffectCategory(Effect.createStub(), "kamehameha");
    }

    public static EffectCategory createMegapack() {
        return new EffectCategory(Effect.createStub(), "megapack");
    }

    public static EffectCategory createSpecial() {
        return new EffectCategory(Effect.createStub(), "special");
    }

    public static EffectCategory createVillains() {
        return new EffectCategory(Effect.createStub(), "villains");
    }

    public String getCategory() {
        return category;
    }

    public boolean isAdvertising() {
        return category.equals("advertising");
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

    public boolean isKamehameha() {
        return category.equals("kamehameha");
    }

    public boolean isMegapack() {
        return category.equals("megapack");
    }

    /**
     * True only for the eight names the factories set; any other string, including "", gives
     * false.
     */
    public boolean isKnownCategory() {
        return isHeroes() || isMegapack() || isVillains() || isSpecial() || isKamehameha() || isGods() || isAnimorphs() || isAdvertising();
    }

    public boolean isSpecial() {
        return category.equals("special");
    }

    public boolean isVillains() {
        return category.equals("villains");
    }
}
