/*
 * Stores the unlocked effect keys and a saved random effect name in the private SharedPreferences
 * file "appPreferences". Keys are saved as a string set, so order and duplicates are not kept.
 * getUnlockedEffects hands back a mutable list copy, which addRequiredEffects tops up with the
 * required keys from EffectManager.EffectKeys.
 */
package com.lorvelin.superpowerfx.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

class EffectPrefs {
    private static List<String> requiredEffects = Arrays.asList(EffectManager.EffectKeys.requiredKey);
    private static String prefsName = "appPreferences";
    private static String randomEffectKey = "com.superpowerfx.randomEffectName";
    private static String unlockedEffectsKey = "com.superpowerfx.unlockedEffects";

    /**
     * Appends each missing required key both to the caller's list and to the set to save, so the
     * caller sees them without reloading. Writes only if at least one key was missing, and apply()
     * writes asynchronously.
     */
    static void addRequiredEffects(List<String> unlockedEffects, Context context) {
        HashSet<String> newSet = new HashSet<>(unlockedEffects);
        boolean updated = false;
        for (String require : requiredEffects) {
            if (!unlockedEffects.contains(require)) {
                newSet.add(require);
                unlockedEffects.add(require);
                updated = true;
            }
        }

        if (!updated) return;
        saveUnlockedEffects(context, newSet);
    }

    /**
     * Also true for an empty list.
     */
    static boolean containsOnlyRequired(List<String> unlockedEffects) {
        for (String effectKey : unlockedEffects) {
            if (!requiredEffects.contains(effectKey)) return false;
        }

        return true;
    }

    static String getRandomEffectName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
        return prefs.getString(randomEffectKey, "");
    }

    static List<String> getUnlockedEffects(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
        // Gives an empty list when nothing is stored. The copy into ArrayList makes it mutable,
        // which addRequiredEffects relies on.
        return new ArrayList<>(prefs.getStringSet(unlockedEffectsKey, new HashSet<>()));
    }

    public static boolean hasNoHiddenEffects(List<String> list) {
        for (String key : list) {
            // Uses substring matching, so any key containing either hidden marker counts as
            // hidden.
            if (key.contains(EffectManager.EffectKeys.hiddenKeyFirst) ||
                    key.contains(EffectManager.EffectKeys.hiddenKeySecond)) {
                return false;
            }
        }
        return true;
    }

    static void setRandomEffectName(Context context, String randomName) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(randomEffectKey, randomName);
        editor.apply();
    }

    private static void saveUnlockedEffects(Context context, HashSet<String> unlockedEffects) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(unlockedEffectsKey, unlockedEffects);
        editor.apply();
    }

    static void replaceUnlockedEffects(Context context, List<String> unlockedEffects) {
        HashSet<String> newSet = new HashSet<>(unlockedEffects);
        saveUnlockedEffects(context, newSet);
    }
}
