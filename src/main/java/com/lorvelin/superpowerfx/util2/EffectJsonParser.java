/*
 * Turns a JSON document into a list of Effect objects. parseEffects walks the root's "Effects"
 * array and calls parseEffect on each entry. parseEffect reads the effect's own keys and parses
 * part "A", plus part "B" when present, through parsePart, then attaches a final target and a
 * buildup part to each. Those attach steps branch on the attached and useBuildupPart flags that
 * parsePart sets, so they must run after both parts exist. When "B" is absent the secondary part
 * is the same object as the primary, so any change through either field affects both.
 */
package com.lorvelin.superpowerfx.util2;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lorvelin.superpowerfx.request.Effect;
import com.lorvelin.superpowerfx.request.EffectBase;
import com.lorvelin.superpowerfx.request.EffectVisual;
import com.lorvelin.superpowerfx.request.EffectVisualPart;
import com.lorvelin.superpowerfx.request.FinalTargetPart;

public class EffectJsonParser {
    /**
     * Fills the shared EffectBase fields of the passed object and returns that same object.
     * "NameAlpha" is optional; the other four keys are required, and getString throws
     * JSONException when one is missing. "Count" is read as text and converted with
     * Integer.parseInt, so the text "3" gives slot 3 and non-integer text throws
     * NumberFormatException.
     */
    private static EffectBase readTargetBase(JSONObject part, EffectBase target) throws JSONException {
        target.effectName = part.getString("Name");
        if (part.has("NameAlpha")) {
            target.subtitle = part.getString("NameAlpha");
        }
        target.position = part.getString("Position");
        target.slot = Integer.parseInt(part.getString("Count"));
        target.key = part.getString("Layer");
        return target;
    }

    private static float midZoom(float minZoom, float maxZoom) {
        return (minZoom + maxZoom) / 2.3F;
    }

    /**
     * Fills and returns the passed-in object rather than a new one, so callers can pass a subclass
     * instance with its code preset. Only a failure in readTargetBase is caught, and it gives
     * null. A missing required key below, such as "LockDown" or "EffectMaximumZoom", throws
     * JSONException to the caller.
     */
    private static EffectVisual parsePart(JSONObject part, String partCode, EffectVisual result) throws JSONException {
        try {
            result = (EffectVisual) readTargetBase(part, result);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (part.has("Movie")) {
            result.movie = part.getString("Movie");
        }
        result.up = part.getBoolean("LockDown");
        result.down = part.getBoolean("LockLeft");
        result.left = part.getBoolean("LockRight");
        result.right = part.getBoolean("LockUp");
        result.count = part.getInt("Overlay_number");

        result.maxZoom = (float) part.getDouble("EffectMaximumZoom");
        result.minZoom = (float) part.getDouble("EffectMinimumZoom");
        // Computed only after both zoom bounds are read, since it is derived from them.
        result.midZoom = midZoom(result.minZoom, result.maxZoom);

        result.positionCoefficientX = (float) part.getDouble("EffectPositionCoefficientX");
        result.positionCoefficientY = (float) part.getDouble("EffectPositionCoefficientY");
        result.attached = part.getBoolean("UseFinalPart");
        if (part.has("UseBuildupPart")) {
            result.useBuildupPart = part.getBoolean("UseBuildupPart");
        }
        // Only overlaySizeCoefficient, useTwoOverlay and timed get defaults; other absent optional
        // keys leave whatever the passed-in object already holds.
        result.overlaySizeCoefficient = 1.0f;
        if (part.has("OverlaySizeCoefficient")) {
            result.overlaySizeCoefficient = (float) part.getDouble("OverlaySizeCoefficient");
        }
        result.useTwoOverlay = false;
        if (part.has("UseTwoOverlay")) {
            result.useTwoOverlay = part.getBoolean("UseTwoOverlay");
        }
        if (part.has("IsTelekinesis")) {
            result.telekinesis = part.getBoolean("IsTelekinesis");
        }
        if (part.has("Teleport")) {
            result.timed = part.getBoolean("Teleport");
            // TeleportType is read only when Teleport is true; otherwise tag keeps whatever value
            // the object already held.
            if (result.timed && part.has("TeleportType")) {
                result.tag = part.getString("TeleportType");
            }
        } else {
            result.timed = false;
        }

        if (part.has("FirstPartFrame")) {
            result.priority = part.getInt("FirstPartFrame");
        }
        if (part.has("UseTeleportCustomInstruction")) {
            result.useTeleportCustomInstruction = part.getBoolean("UseTeleportCustomInstruction");
        }
        if (part.has("UseExternalTargetOverlay")) {
            result.useExternalTargetOverlay = part.getBoolean("UseExternalTargetOverlay");
        }
        if (part.has("TargetOverlayCoefficient")) {
            result.targetOverlayCoefficient = (float) part.getDouble("TargetOverlayCoefficient");
        }
        if (part.has("EffectPreviewCenterCoefficient")) {
            result.previewCenterCoefficient = (float) part.getDouble("EffectPreviewCenterCoefficient");
        }
        if (part.has("PreviewStartPositionCoefficientX")) {
            result.previewStartPositionCoefficientX = (float) part.getDouble("PreviewStartPositionCoefficientX");
        }
        if (part.has("Fullscreen")) {
            result.fullscreen = part.getBoolean("Fullscreen");
        }
        if (part.has("newOverlayPositioning")) {
            result.newOverlayPositioning = part.getBoolean("newOverlayPositioning");
        }
        if (part.has("overlayFullscreen")) {
            result.overlayFullscreen = part.getBoolean("overlayFullscreen");
        }
        // Origin and compensation are set only when both their X and Y keys exist; one key alone
        // leaves the field unchanged.
        if (part.has("initialEffectPositionX") && part.has("initialEffectPositionY")) {
            result.origin = new Point(part.getInt("initialEffectPositionX"), part.getInt("initialEffectPositionY"));
        }
        if (part.has("compensateX") && part.has("compensateY")) {
            result.compensation = new Point(part.getInt("compensateX"), part.getInt("compensateY"));
        }

        // Assigned last, replacing any code already on the passed object with partCode.
        result.code = partCode;

        return result;
    }

    private static Effect parseEffect(JSONObject effect) throws JSONException {
        Effect result = new Effect();
        result.effectName = effect.getString("Name");
        result.enabled = effect.getBoolean("Lock");
        result.iconName = effect.getString("Image");
        result.backgroundSong = effect.getString("BackgroundSong");
        if (effect.has("PowerType")) {
            result.category = effect.getString("PowerType");
        }

        result.primaryPart = parsePart(effect.getJSONObject("A"), "A", new EffectVisual());
        // Without a "B" key the secondary part is the primary object itself, not a copy.
        result.secondaryPart = effect.has("B") ? parsePart(effect.getJSONObject("B"), "B", new EffectVisual()) : result.primaryPart;

        result = attachFinalParts(result, effect);
        result = attachBuildupParts(result, effect);

        // Each part's sound is the effect's name; when the part is shared, the same object is
        // written twice.
        String soundName = result.effectName;
        result.primaryPart.sound = soundName;
        if (result.secondaryPart != null) {
            result.secondaryPart.sound = soundName;
        }

        return result;
    }

    /**
     * Returns an empty list for invalid input. The catch sits outside the loop, so an exception in
     * any entry ends parsing, and the list keeps only the effects parsed before it. For example,
     * if the third of four entries lacks "Image", the result holds only the first two.
     */
    public static List<Effect> parseEffects(String data) {
        List<Effect> result = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(data);

            JSONArray effects = root.getJSONArray("Effects");
            for (int i = 0; i < effects.length(); i++) {
                JSONObject effect = effects.getJSONObject(i);
                Effect parsed = parseEffect(effect);
                Effect.updateName(parsed);
                result.add(parsed);
            }
        } catch (Exception e) {
            timber.log.Timber.d("Something wrong when trying to parse effects data");
            timber.log.Timber.e(e);
        }
        return result;
    }

    /**
     * A buildup is read only when the part's useBuildupPart is set; otherwise a part
     * holding only its code is linked. Without "B" both parts are one object, so the B assignment
     * decides its link.
     */
    private static Effect attachBuildupParts(Effect effect, JSONObject source) {
        EffectVisualPart a = new EffectVisualPart();
        a.code = "Buildup_A";
        EffectVisualPart b = new EffectVisualPart();
        b.code = "Buildup_B";
        boolean bIsOkay = true;

        try {
            if (effect.primaryPart.useBuildupPart) {
                // A missing "Buildup_A" object makes getJSONObject throw, which keeps the
                // placeholder. A failure inside readTargetBase instead makes parsePart return
                // null, and that null is then linked as part A's buildup.
                a = (EffectVisualPart) parsePart(source.getJSONObject("Buildup_A"), "Buildup_A", a);
            }
        } catch (Exception e) {
            timber.log.Timber.d("Info about buildup A part not found in data JSON. Skip Buildup A part");
        }

        try {
            if (effect.secondaryPart.useBuildupPart) {
                b = (EffectVisualPart) parsePart(source.getJSONObject("Buildup_B"), "Buildup_B", b);
            }
        } catch (Exception e) {
            // Only a failure for B triggers the fallback below; a failed A read simply keeps the A
            // placeholder.
            bIsOkay = false;
            timber.log.Timber.d("Info about buildup B part not found in data JSON. Skip Buildup B par");
        }


        // Part B falls back to part A's buildup when its own could not be read
        effect.primaryPart.linkedPart = a;
        effect.secondaryPart.linkedPart = bIsOkay ? b : a;
        return effect;
    }

    private static Effect attachFinalParts(Effect effect, JSONObject source) {
        // FinalTargetPart placeholders identified by code. readTargetBase fills one in place only
        // when the matching part's attached flag, read from "UseFinalPart", is true.
        EffectBase a = new FinalTargetPart();
        a.code = "target_A";
        EffectBase b = new FinalTargetPart();
        b.code = "target_B";

        boolean bIsOkay = true;

        try {
            if (effect.primaryPart.attached) {
                a = readTargetBase(source.getJSONObject("Final"), a);
            }
        } catch (Exception e) {
            timber.log.Timber.d("Info about target B part not found in data JSON. Skip Target B part");
        }

        try {
            if (effect.secondaryPart.attached) {
                // Part B's target is read from the "Final - 2" object, while part A's is read from
                // "Final".
                b = readTargetBase(source.getJSONObject("Final - 2"), b);
            }
        } catch (Exception e) {
            bIsOkay = false;
            timber.log.Timber.d("Info about target B part not found in data JSON. Skip Target B part");
        }


        // Part B falls back to part A's target when its own could not be read
        effect.primaryPart.linkedEffect = a;
        // When there is no "B" key, both fields are one object, so this assignment replaces the
        // link set on the line above. The link ends up on the "Final - 2" target, or on A's target
        // if that read failed.
        effect.secondaryPart.linkedEffect = bIsOkay ? b : a;
        return effect;
    }
}
