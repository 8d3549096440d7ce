/*
 * Checks the effect catalogue rules: JSON parsing of effects and their parts, the preference lists
 * of unlocked and required keys, and how a loaded EffectManager unlocks and orders categories.
 * Parser tests build single-quoted JSON from the PART and TARGET fragments and pass it to
 * EffectJsonParser. Manager tests reset EffectManager's static singleton by reflection before each
 * load, so each load behaves like a new process start against the same stored preferences.
 */
package com.lorvelin.superpowerfx.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Point;

import com.lorvelin.superpowerfx.media.assets.EffectFiles;
import com.lorvelin.superpowerfx.request.Effect;
import com.lorvelin.superpowerfx.request.EffectCategory;
import com.lorvelin.superpowerfx.util2.EffectJsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CatalogueRulesTest {

    /**
     * The keys a part carries in every case: minimum zoom 1, maximum zoom 3 and Count '3', which
     * the parser reads as the part's slot (3 for Buildup_A below).
     */
    private static final String PART = "'Position':'Center','Count':'3','Layer':'1',"
            + "'LockDown':false,'LockLeft':false,'LockRight':false,'LockUp':false,'Overlay_number':1,"
            + "'EffectMaximumZoom':3,'EffectMinimumZoom':1,'EffectPositionCoefficientX':0.5,"
            + "'EffectPositionCoefficientY':0.5";
    /**
     * A target part with Count '4', so a part linked to it gets a linkedEffect whose slot is 4.
     */
    private static final String TARGET = "{'Name':'target','Position':'Center','Count':'4','Layer':'1'}";

    /**
     * Every part built here is named 'A'. The extra text must start with a comma, because it is
     * appended after the last PART key.
     */
    private static String part(String extra) {
        return "{'Name':'A'," + PART + extra + "}";
    }

    /**
     * The effect keys the parser requires: Name, Lock, Image and BackgroundSong. Extra adds parts
     * and optional keys, again starting with a comma.
     */
    private static String effect(String name, String extra) {
        return "{'Name':'" + name + "','Lock':false,'Image':'x','BackgroundSong':'effect_bg'" + extra + "}";
    }

    /**
     * Wraps the effects in the top-level 'Effects' array the parser expects.
     */
    private static List<Effect> parse(String... effects) {
        return EffectJsonParser.parseEffects("{'Effects':[" + String.join(",", effects) + "]}");
    }

    private static Set<String> stored(Context c) {
        return new HashSet<>(EffectPrefs.getUnlockedEffects(c));
    }

    private static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    /** A fresh EffectManager, as on a new process start. */
    private static EffectManager freshManager() throws Exception {
        // Clears the cached instance and sets enabled to TRUE, so that getInstance builds a new
        // manager instead of returning the one a previous load filled.
        for (String name : new String[]{"instance", "enabled"}) {
            Field f = EffectManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("enabled") ? Boolean.TRUE : null);
        }
        return EffectManager.getInstance();
    }

    @Test
    public void parserReadsOptionalKeysWithTheirFallBacks() {
        List<Effect> effects = parse(
                effect("Laser Cannon", ",'A':" + part(",'UseFinalPart':true,'initialEffectPositionX':4")
                        + ",'Final':" + TARGET),
                effect("Power Up", ",'PowerType':'special'"
                        + ",'A':" + part(",'UseFinalPart':true,'UseBuildupPart':true,'Teleport':true,"
                        + "'TeleportType':'T1','OverlaySizeCoefficient':0.4,"
                        + "'initialEffectPositionX':4,'initialEffectPositionY':5")
                        + ",'B':" + part(",'UseFinalPart':true,'UseBuildupPart':true,'Teleport':false,'TeleportType':'T2'")
                        + ",'Final':" + TARGET + ",'Buildup_A':" + part(",'UseFinalPart':false")));
        // Only required keys: default category, B is A itself, defaults.
        Effect laser = effects.get(0);
        // The key is derived from the display name: "Laser Cannon" gives "lasercannon".
        assertEquals("lasercannon", laser.name);
        assertEquals("heroes", laser.category);
        assertSame(laser.primaryPart, laser.secondaryPart);
        assertEquals("Laser Cannon", laser.primaryPart.sound);
        assertEquals(1f, laser.primaryPart.overlaySizeCoefficient, 0f);
        assertFalse(laser.primaryPart.useTwoOverlay || laser.primaryPart.timed);
        assertNull(laser.primaryPart.origin); // needs both coordinates
        // midZoom is the mean of the zoom bounds divided by 1.15: (1 + 3) / 2.3 ≈ 1.739.
        assertEquals((1f + 3f) / 2.3f, laser.primaryPart.midZoom, 1e-6);
        assertEquals("target", laser.primaryPart.linkedEffect.effectName);
        assertEquals(4, laser.primaryPart.linkedEffect.slot);
        assertTrue(laser.primaryPart.linkedPart.isBuildup()); // no buildup: a code-only part

        // Optional keys read; B without "Final - 2"/"Buildup_B" falls back to A's target and buildup.
        Effect power = effects.get(1);
        assertEquals("special", power.category);
        assertEquals(0.4f, power.primaryPart.overlaySizeCoefficient, 1e-6);
        assertEquals("T1", power.primaryPart.tag);
        assertEquals("", power.secondaryPart.tag); // TeleportType is read only when Teleport is true
        assertEquals(new Point(4, 5), power.primaryPart.origin);
        assertEquals("Buildup_A", power.primaryPart.linkedPart.code);
        assertEquals(3, power.primaryPart.linkedPart.slot);
        assertSame(power.primaryPart.linkedEffect, power.secondaryPart.linkedEffect);
        assertSame(power.primaryPart.linkedPart, power.secondaryPart.linkedPart);
    }

    @Test
    public void parserStopsAtAMissingRequiredKeyKeepingEarlierEffects() {
        String good = effect("Vanish", ",'A':" + part(",'UseFinalPart':false"));
        // An effect key, a part key, and a part's base key (its part then reads as null).
        String[] broken = {
                "{'Name':'NoImage','Lock':false,'BackgroundSong':'b','A':" + part(",'UseFinalPart':false") + "}",
                effect("NoOverlayNumber", ",'A':" + part(",'UseFinalPart':false").replace("'Overlay_number':1,", "")),
                effect("NoPartName", ",'A':{" + PART + ",'UseFinalPart':false}"),
        };
        // Each list is good, broken, good, yet only 1 effect comes back. Parsing stops at the
        // broken entry, and the good effect after it is dropped too.
        for (String b : broken) assertEquals(b, 1, parse(good, b, good).size());
        assertTrue(EffectJsonParser.parseEffects("not json").isEmpty());
    }

    @Test
    public void prefsAddRequiredKeysAndSpotHiddenOnes() {
        Context c = RuntimeEnvironment.getApplication();
        // "oreodunk" is already present, so addRequiredEffects has nothing to add and writes
        // nothing to the stored list.
        List<String> names = new ArrayList<>(Arrays.asList("oreodunk"));
        EffectPrefs.addRequiredEffects(names, c);
        assertTrue(stored(c).isEmpty()); // nothing missing, nothing written
        names = new ArrayList<>(Arrays.asList("vanish"));
        // With only "vanish" given, the required "oreodunk" is added to the caller's list, and the
        // whole list is then stored.
        EffectPrefs.addRequiredEffects(names, c);
        assertEquals(set("vanish", "oreodunk"), new HashSet<>(names));
        assertEquals(new HashSet<>(names), stored(c));

        // An empty list, or one holding only required keys, counts as "only required"; adding any
        // other key makes it false.
        assertTrue(EffectPrefs.containsOnlyRequired(new ArrayList<>()));
        assertTrue(EffectPrefs.containsOnlyRequired(Arrays.asList("oreodunk")));
        assertFalse(EffectPrefs.containsOnlyRequired(Arrays.asList("oreodunk", "vanish")));

        assertTrue(EffectPrefs.hasNoHiddenEffects(Arrays.asList("oreodunk", "vanish")));
        assertFalse(EffectPrefs.hasNoHiddenEffects(Arrays.asList("lasercannon")));
        // A name counts as hidden if it contains a hidden key, so "vanish_fireball" fails because
        // of "fireball", not because of an exact match.
        assertFalse(EffectPrefs.hasNoHiddenEffects(Arrays.asList("vanish_fireball"))); // a contained key counts
    }

    @Test
    public void firstRunUnlocksRequiredAndOnePremiumKeyThenOrdersCategories() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Each test starts with a new application and empty preferences, so this load is a first
        // run.
        EffectManager manager = freshManager();
        manager.loadEffects(c);
        String key = EffectPrefs.getRandomEffectName(c);
        // On first run one premium key is chosen at random from these two. It is stored next to
        // "oreodunk", giving exactly two unlocked keys.
        assertTrue(key, key.equals("fireball") || key.equals("lasercannon"));
        assertEquals(set("oreodunk", key), stored(c));

        // Groups, the premium single (selected), oreo, locked gods/animorphs with a stub, locked pairs, kamehameha.
        List<EffectCategory> cats = manager.getOrderedEffectCategories();
        // The seven group categories come first and keep this fixed order. Index 7, right after
        // them, is the selected entry: the random premium key as a single effect with no second.
        String[] groups = {"special", "heroes", "villains", "megapack", "gods", "animorphs", "advertising"};
        for (int i = 0; i < 7; i++) assertEquals(groups[i], cats.get(i).getCategory());
        assertEquals(7, manager.getSelectedEffect());
        assertEquals(key, cats.get(7).first.name);
        assertNull(cats.get(7).second);
        assertEquals("oreodunk", cats.get(8).first.name);
        assertNull(cats.get(8).second);
        // Indexes 9 to 11 pair a gods or animorphs effect with a stub, and indexes 12 to 14 are
        // locked pairs with real seconds, followed by kamehameha, for 16 entries in all.
        for (EffectCategory e : cats.subList(9, 12)) assertTrue((e.first.isGods() || e.first.isAnimorphs()) && e.second.stub);
        for (EffectCategory e : cats.subList(12, 15)) assertFalse(e.isKnownCategory() || e.second.stub);
        assertTrue(cats.get(15).isKamehameha());
        assertEquals(16, cats.size());
        // The premium effect shipped in the assets is prepared from them on first run.
        Effect fireball = cats.get(7).first.name.equals("fireball") ? cats.get(7).first : cats.get(12).first;
        assertEquals("fireball", fireball.name);
        // Fireball's files are prepared only when it was the chosen key, so its readiness matches
        // whether the key is "fireball".
        assertEquals(key.equals("fireball"), EffectFiles.isEffectReady(fireball));

        // Next start: the same key, nothing new stored.
        freshManager().loadEffects(c);
        assertEquals(key, EffectPrefs.getRandomEffectName(c));
        assertEquals(set("oreodunk", key), stored(c));
    }

    @Test
    public void storedRandomKeyStaysUnlockedWithoutHiddenNames() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        EffectPrefs.setRandomEffectName(c, "lasercannon");
        EffectPrefs.replaceUnlockedEffects(c, Arrays.asList("oreodunk", "vanish"));
        EffectManager manager = freshManager();
        manager.loadEffects(c);

        // An already stored random key is shown as an unlocked single, ahead of the stored
        // unlocked names, even though the stored list has no hidden name.
        assertEquals(Arrays.asList("lasercannon", "oreodunk", "vanish"), manager.getOrderedEffectCategories().stream()
                .filter(e -> !e.isKnownCategory() && e.second == null).map(e -> e.first.name).collect(Collectors.toList()));
        // The random key is shown as unlocked but is not written into the stored list, which keeps
        // only the two names set above.
        assertEquals(set("oreodunk", "vanish"), stored(c));
    }
}
