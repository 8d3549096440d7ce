package com.lorvelin.superpowerfx.util2;

import java.util.ArrayList;
import java.util.List;

import com.lorvelin.superpowerfx.request.EffectCategory;

public class EffectNames {
    /**
     * Returns "" if either half is missing. A known category gives "<category>_dev", a gods or
     * animorphs first effect gives "<first>_dev", otherwise both names in alphabetical order, so (fire,
     * ice) and (ice, fire) both give "fire_ice_dev".
     */
    public static String buildName(EffectCategory effectCategory) {
        if (effectCategory.first == null || effectCategory.second == null) return "";
        if (effectCategory.isKnownCategory()) {
            return buildSimpleName(effectCategory);
        } else if (effectCategory.first.isGods() || effectCategory.first.isAnimorphs()) {
            return effectCategory.first.name + "_" + "dev";
        } else {
            // Names are joined in alphabetical order
            if (effectCategory.first.name.compareTo(effectCategory.second.name) < 0) {
                return effectCategory.first.name + "_" +
                        effectCategory.second.name + "_" + "dev";
            } else {
                return effectCategory.second.name + "_" +
                        effectCategory.first.name + "_" + "dev";
            }
        }
    }

    public static String buildSimpleName(EffectCategory effectCategory) {
        return effectCategory.getCategory() + "_dev";
    }

    public static List<String> buildNames(List<EffectCategory> effectCategories) {
        List<String> names = new ArrayList<>();
        for (EffectCategory category : effectCategories) {
            // Incomplete pairs are skipped rather than added as "", so the result can be shorter
            // than the input.
            if (category.first == null || category.second == null) continue;
            names.add(buildName(category));
        }
        return names;
    }
}
