/*
 * Builds and keeps the ordered list of effect entries that the effect picker shows, from the
 * parsed effect catalogue and the unlocked names kept by EffectPrefs. loadEffects parses the
 * catalogue into fullEffectsList and the filtered view effects, and it must run before the other
 * public methods. Each show, unlock and combo method works out a list of unlocked names and passes
 * it to rebuildCategories. rebuildCategories fills effectCategories through fillCategories and
 * sortEffects, sorts it with the rank map, and sets selectedEffect. The singleton's flags, maps
 * and lists are shared by all calls. resolveCombos does its work on a new thread.
 */
package com.lorvelin.superpowerfx.util;

import android.content.Context;
import android.util.Pair;

import com.lorvelin.superpowerfx.request.Effect;
import com.lorvelin.superpowerfx.request.EffectCategory;
import com.lorvelin.superpowerfx.media.assets.EffectFiles;
import com.lorvelin.superpowerfx.util2.EffectJsonParser;
import com.lorvelin.superpowerfx.util2.EffectNames;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class EffectManager {
    /**
     * Starts true and is cleared by disable() and showHeroesAndVillains; no shown code sets it
     * back to true, and isEnabledFor reads it.
     */
    private static boolean enabled = true;
    /**
     * Created the first time getInstance is called and returned on every later call.
     */
    private static EffectManager instance;
    /**
     * fillCategories sets the five pack flags to true and kamehameha to false at its start.
     * sortEffects clears a pack flag when it meets a locked effect of that kind, and sets
     * kamehameha when it meets an unlocked "kamehameha".
     */
    private boolean heroesUnlocked, kamehamehaUnlocked, specialUnlocked, villainsUnlocked, godsUnlocked, animorphsUnlocked;
    /**
     * Set by the show*Only methods. Together with the b2 argument, they decide which pack entries
     * the add*Entry helpers leave out.
     */
    private boolean heroesFilter = false, villainsFilter = false, specialFilter = false, godsFilter = false, animorphsFilter = false;
    /**
     * Holds every parsed effect. The effects field below is the current filtered view, which the
     * show*Only methods rebuild from this list.
     */
    private List<Effect> fullEffectsList = new ArrayList<>();
    private List<Effect> effects = new ArrayList<>();
    /**
     * Index into effectCategories, set by rebuildCategories, addEntryOrDisable and countSelected.
     */
    private int selectedEffect = 0;
    private List<EffectCategory> effectCategories = new ArrayList<>();
    private List<EffectCategory> availableEffectCategories = new ArrayList<>();
    /**
     * Lock state of each hero or animal power label. The constructor seeds entries as false,
     * sortEffects overwrites them, and fillCategories only adds a stub pair for a label that maps
     * to a non-null false.
     */
    private Map<String, Boolean> unlockedEffectNames = new HashMap<>();
    /**
     * Maps an effect label to its rank. ensureEffectOrderFilled fills it and the sortEntries
     * comparator reads it.
     */
    private Map<String, Integer> effectsOrder = new HashMap<>();
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Seeds ten labels as locked, so fillCategories finds an explicit false for them before
     * sortEffects has seen the effect unlocked.
     */
    private EffectManager() {
        Boolean locked = Boolean.FALSE;
        unlockedEffectNames.put("CrimsonBeam", locked);
        unlockedEffectNames.put("Incinerate", locked);
        unlockedEffectNames.put("LeopardDrop", locked);
        unlockedEffectNames.put("PhoenixDash", locked);
        unlockedEffectNames.put("RhinoCharge", locked);
        unlockedEffectNames.put("TRexCharge", locked);
        unlockedEffectNames.put("BlazeRunner", locked);
        unlockedEffectNames.put("ForceField", locked);
        unlockedEffectNames.put("Heal", locked);
        unlockedEffectNames.put("SpaceTimeTravel", locked);
    }

    /**
     * Lazy singleton: the first call builds the instance and every later call returns the same
     * object.
     */
    public static EffectManager getInstance() {
        if (instance == null) {
            instance = new EffectManager();
        }
        return instance;
    }

    /**
     * With the two default keys, random_int(0, 1) gives index 0 or 1, so either key is picked.
     */
    private String getRandomEffectKey() {
        int idx = random_int(0, EffectKeys.defaultKeys.length - 1);
        return EffectKeys.defaultKeys[idx];
    }

    /**
     * Inclusive on both ends: nextInt(max - min + 1) + min; for (0, 1) this is nextInt(2), which
     * gives 0 or 1.
     */
    private int random_int(int min, int max) {
        return (new Random()).nextInt((max - min) + 1) + min;
    }

    /**
     * Reads the stored unlocked names and adds the required ones. If nothing else is present, it
     * picks a random default key, adds it, records it as the random effect name and persists the
     * list. Otherwise, if the list holds no hidden key, it appends the recorded random name to the
     * returned list only, without saving it.
     */
    private List<String> getUnlockedEffectsList(Context context) {
        List<String> unlockedEffects = EffectPrefs.getUnlockedEffects(context);
        EffectPrefs.addRequiredEffects(unlockedEffects, context);
        if (EffectPrefs.containsOnlyRequired(unlockedEffects)) {
            String randomKey = getRandomEffectKey();
            unlockedEffects.add(randomKey);
            EffectPrefs.setRandomEffectName(context, randomKey);
            EffectPrefs.replaceUnlockedEffects(context, unlockedEffects);
        } else if (EffectPrefs.hasNoHiddenEffects(unlockedEffects)) {
            String randomEffectKey = EffectPrefs.getRandomEffectName(context);
            unlockedEffects.add(randomEffectKey);
        }
        return unlockedEffects;
    }

    /**
     * Only the heroes, villains and special filters count here; the gods and animorphs filters do
     * not make this true.
     */
    private boolean hasFilter() {
        return heroesFilter || villainsFilter || specialFilter;
    }

    /**
     * Returns false after disable() or showHeroesAndVillains, and for any name containing the oreo
     * key. A null name throws NullPointerException.
     */
    public static boolean isEnabledFor(String name) {
        return enabled && !name.contains(EffectKeys.oreodunkKey);
    }

    /**
     * Linear scan comparing each unlocked string with the effect's name for exact equality.
     */
    private boolean contains(List<String> unlocked, Effect effect) {
        for (String s : unlocked) {
            if (s.equals(effect.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the unlocked names with the name of every effect in the current view whose kind
     * matches type. Any type other than heroes, villains, gods or animorphs falls through to
     * isSpecial. For example, "heroes" adds all hero effects in view. The merged set then rebuilds
     * the categories and is persisted.
     */
    private void applySorting(String type, Context context) {
        Set<String> effectNames = new HashSet<>(getUnlockedEffectsList(context));
        for (Effect e : effects) {
            if (type.equals("heroes") ?
                    e.isHeroes() :
                    type.equals("villains") ?
                            e.isVillains() :
                            type.equals("gods") ?
                                    e.isGods() : type.equals("animorphs") ?
                                    e.isAnimorphs() : e.isSpecial()) {
                effectNames.add(e.name);
            }
        }
        updateCategories(new ArrayList<>(effectNames), context);
        saveUnlockedEffects(context);
    }

    /**
     * Rebuild without preparing effects: no image loading, directory creation, premium marking or
     * random-effect preparation.
     */
    private void updateCategories(List<String> unlockedEffectsList, Context context) {
        rebuildCategories(unlockedEffectsList, context, false);
    }

    /**
     * Rebuild with preparation turned on; loadEffects uses this on the first build after parsing.
     */
    private void loadCategories(List<String> unlockedEffectsList, Context context) {
        rebuildCategories(unlockedEffectsList, context, true);
    }

    /**
     * Steps: clear the list, fill it using the filtered view (b2 true), refresh the rank map,
     * sort, then move selectedEffect to the first unlocked entry. If no entry matches,
     * selectedEffect keeps the value the fill left in it.
     */
    private void rebuildCategories(List<String> unlockedEffectsList, Context context, boolean prepareEffects) {
        effectCategories.clear();
        fillCategories(unlockedEffectsList, context, prepareEffects, true, effectCategories);
        ensureEffectOrderFilled(context);
        sortEntries(context);
        // select the first category whose effect is unlocked
        for (int i = 0; i < effectCategories.size(); i++) {
            if (contains(unlockedEffectsList, effectCategories.get(i).first)) {
                selectedEffect = i;
                break;
            }
        }
        // With exactly one unlocked name, the single entries now shown are written back as
        // unlocked through saveUnlockedEffects.
        if (unlockedEffectsList.size() == 1) {
            saveUnlockedEffects(context);
        }
    }

    /**
     * Besides clearing the static flag, marks the app as past its first run.
     */
    private void disable() {
        enabled = false;
        FirstRunState.markNotFirstRun();
    }

    /**
     * Collects the names to unlock from the purchased names. A single entry (second == null)
     * always keeps its name. A pair is kept when either side is premium and some purchased name
     * holds a laser cannon or fireball key, or when its built combo name was purchased. Only pairs
     * and packs set changed, and only then is the stored list replaced.
     */
    private boolean applyCombos(List<String> effectsList, Context context) {
        Set<String> combos = new HashSet<>();
        boolean changed = false;
        for (EffectCategory e : buildCategories(context)) {
            if (e.second == null) {
                combos.add(e.first.name);
            } else if (((e.first.premium || e.second.premium) && containsKeys(effectsList)) ||
                    effectsList.contains(EffectNames.buildName(e))) {
                combos.add(e.first.name);
                combos.add(e.second.name);
                changed = true;
            }
        }
        // Pack purchases unlock whole groups from the full catalogue, not from the filtered view.
        List<Effect> effectList = fullEffectsList;
        if (effectsList.contains(EffectNames.buildSimpleName(EffectCategory.createHeroes()))) {
            for (Effect e : effectList) {
                if (e.isHeroes()) {
                    combos.add(e.name);
                }
            }
            changed = true;
        }

        // The megapack adds every hero and villain effect.
        if (effectsList.contains(EffectNames.buildSimpleName(EffectCategory.createMegapack()))) {
            for (Effect e : effectList) {
                if (e.isHeroes() || e.isVillains()) {
                    if (!combos.contains(e.name)) {
                        combos.add(e.name);
                    }
                }
            }
            changed = true;
        }

        if (effectsList.contains(EffectNames.buildSimpleName(EffectCategory.createVillains()))) {
            for (Effect e : effectList) {
                if (e.isVillains()) {
                    combos.add(e.name);
                }
            }
            changed = true;
        }
        if (effectsList.contains(EffectNames.buildSimpleName(EffectCategory.createSpecial()))) {
            for (Effect e : effectList) {
                if (e.isSpecial()) {
                    combos.add(e.name);
                }
            }
            changed = true;
        }
        // The kamehameha pack adds only the effect named exactly "kamehameha".
        if (effectsList.contains(EffectNames.buildSimpleName(EffectCategory.createKamehameha()))) {
            for (Effect e : effectList) {
                if (e.name.equals("kamehameha")) {
                    combos.add(e.name);
                }
            }
            changed = true;
        }
        // The stored list is replaced by the set's contents, so stored names not collected above
        // are dropped from it.
        if (changed) {
            List<String> unlockedEffects = new ArrayList<>(combos);
            updateCategories(unlockedEffects, context);
            EffectPrefs.replaceUnlockedEffects(context, unlockedEffects);
        }
        return changed;
    }

    /**
     * Adds the first effect of every single entry now on screen to the stored unlocked names,
     * skipping names already present, and persists the result.
     */
    private void saveUnlockedEffects(Context context) {
        List<String> unlockedEffects = new ArrayList<>(getUnlockedEffectsList(context));
        for (Pair<Effect, Effect> e : effectCategories) {
            if (e.second == null && !unlockedEffects.contains(e.first.name)) {
                unlockedEffects.add(e.first.name);
            }
        }
        EffectPrefs.replaceUnlockedEffects(context, unlockedEffects);
    }

    /**
     * With the special or villains filter set and b2 true, the heroes entry is left out. Otherwise
     * it is prepended while some hero is locked, and disable() is called when none are.
     */
    private void addHeroesEntry(boolean b, boolean b2, List<EffectCategory> orderedEffects) {
        boolean b3 = true;
        if (specialFilter || villainsFilter) {
            b3 = false;
        }
        if (!b3) {
            if (b2) {
                return;
            }
        }
        addEntryOrDisable(!b, EffectCategory.createHeroes(), orderedEffects);
    }

    /**
     * Prepends the entry and moves selectedEffect up by one to match the shift. When add is false
     * nothing is inserted, and the static enabled flag is cleared instead.
     */
    private void addEntryOrDisable(boolean add, EffectCategory efc, List<EffectCategory> orderedEffects) {
        if (add) {
            orderedEffects.add(0, efc);
            selectedEffect += 1;
        } else {
            disable();
        }
    }

    /**
     * Left out when b2 is true and a heroes or villains filter is set without the special filter.
     * Otherwise it is appended at the end while kamehameha is locked. Unlike the other helpers it
     * never calls disable().
     */
    private void addKamehamehaEntry(boolean b, boolean b2, List<EffectCategory> orderedEffects) {
        boolean b3;

        b3 = !specialFilter && hasFilter();

        if (b3) {
            if (b2) {
                return;
            }
        }
        if (!b) {
            EffectCategory efc = EffectCategory.createKamehameha();
            orderedEffects.add(efc);
        }

    }

    /**
     * Counts the unlocked hero and villain effects in the full catalogue by their category string.
     * 19 unlocked adds the megapack entry; 20 or more calls disable() instead. With any of the
     * three filters set and b2 true, it is left out.
     */
    private void addMegapackEntry(List<String> unlockedEffects, boolean b2, List<EffectCategory> orderedEffects) {
        if (villainsFilter || heroesFilter || specialFilter) {
            if (b2) {
                return;
            }
        }

        int unlockedNumb = 0;
        for (Effect e : fullEffectsList) {
            if (unlockedEffects.contains(e.name)) {
                if ("heroes".equals(e.category) || "villains".equals(e.category)) {
                    unlockedNumb++;
                }
            }
        }

        addEntryOrDisable(unlockedNumb < 20, EffectCategory.createMegapack(), orderedEffects);
    }

    /**
     * Same skip rule as the kamehameha entry. The caller passes specialUnlocked &&
     * kamehamehaUnlocked, so the entry is shown while either one is locked.
     */
    private void addSpecialEntry(boolean b, boolean b2, List<EffectCategory> orderedEffects) {
        boolean b3;

        b3 = !specialFilter && hasFilter();
        if (b3) {
            if (b2) {
                return;
            }
        }
        addEntryOrDisable(!b, EffectCategory.createSpecial(), orderedEffects);
    }

    /**
     * With the special or heroes filter set and b2 true, the villains entry is left out.
     */
    private void addVillainsEntry(boolean b, boolean b2, List<EffectCategory> orderedEffects) {
        boolean b3;

        b3 = !specialFilter && !heroesFilter;
        if (!b3) {
            if (b2) {
                return;
            }
        }
        addEntryOrDisable(!b, EffectCategory.createVillains(), orderedEffects);
    }

    /**
     * The label of the recorded random effect ranks first: Fireball when the random key is the
     * fireball key, otherwise Laser Cannon. The other of the two ranks 11th, just after the hero
     * and animal powers. Each call rewrites the ranks for the same labels.
     */
    private void ensureEffectOrderFilled(Context context) {
        String randomEffectKey = EffectPrefs.getRandomEffectName(context);
        String[] items = new String[]{randomEffectKey.equals(EffectKeys.fireballKey) ? ElementalPower.Fireball.toString() : ElementalPower.LaserCannon.toString(),
                HeroPower.BlazeRunner.toString(),
                HeroPower.ForceField.toString(),
                HeroPower.Heal.toString(),
                HeroPower.CrimsonBeam.toString(),
                HeroPower.SpaceTimeTravel.toString(),
                //Animal powers
                AnimalPower.Incinerate.toString(),
                AnimalPower.RhinoAttack.toString(),
                AnimalPower.LeopardDrop.toString(),
                AnimalPower.PhoenixDash.toString(),
                AnimalPower.TRexCharge.toString(),
                //Elemental powers
                randomEffectKey.equals(EffectKeys.fireballKey) ? ElementalPower.LaserCannon.toString() : ElementalPower.Fireball.toString(),
                ElementalPower.Avalanche.toString(),
                ElementalPower.LightningStrike.toString(),
                ElementalPower.Versus.toString(),
                ElementalPower.Shockwave.toString(),
                ElementalPower.PowerUp.toString(),
                ElementalPower.CosmicDrill.toString(),
                ElementalPower.SuperSpeed.toString(),
                ElementalPower.SpiritMissiles.toString(),
                ElementalPower.Telekinesis.toString(),
                //General Power
                GeneralPower.OpticBlast.toString(),
                GeneralPower.Vanish.toString(),
                GeneralPower.QuantumBurst.toString(),
                GeneralPower.QuantumBurst.toString(),
                GeneralPower.Powerlanding.toString(),
                GeneralPower.Shriek.toString(),
                GeneralPower.Teleport.toString(),
                GeneralPower.Tornado.toString(),
                GeneralPower.Summon.toString(),
                GeneralPower.ArticRush.toString(),
                GeneralPower.PsionicBlades.toString(),
                //Saiyan Power
                SaiyanPower.Kamehameha.toString(),
                SaiyanPower.PowerUp2.toString(),
                SaiyanPower.KiBall.toString(),
                SaiyanPower.SuperSaiyan.toString(),
                SaiyanPower.AndroidBlast.toString()
        };
        List<String> list = Arrays.asList(items);
        ArrayList orderedEffectsNames = new ArrayList<>(list);

        // Rank is the array index, so a lower number sorts earlier among unlocked entries.
        for (int i = 0; i < orderedEffectsNames.size(); i++) {
            effectsOrder.put((String) orderedEffectsNames.get(i), i);
        }
    }

    /**
     * Does the copy and preparation only when EffectFiles reports the effect as not ready.
     */
    private void prepareEffectIfNeeded(Effect ef, Context context) {
        if (!EffectFiles.isEffectReady(ef)) {
            prepareEffect(ef, context);
        }
    }

    /**
     * Overwrites the flag every time: premium is true only for names exactly equal to the laser
     * cannon or fireball key.
     */
    private Effect setPremium(Effect ef) {
        ef.premium = ef.name.equals(EffectKeys.laserCannonKey) || ef.name.equals(EffectKeys.fireballKey);
        return ef;
    }

    /**
     * Substring match, so a product id such as "pack_fireball" counts.
     */
    private boolean containsKeys(List<String> skuList) {
        for (String e : skuList) {
            if (e.contains(EffectKeys.fireballKey) || e.contains(EffectKeys.laserCannonKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The default assets are copied first, and only then is the effect prepared synchronously on
     * the calling thread.
     */
    private void prepareEffect(Effect effect, Context context) {
        EffectFiles.copyDefaultAssets(context);
        EffectFiles.prepareEffectSync(context, effect);
    }

    /**
     * Pairs the locked effects after gods and animorphs are removed. This happens only for an even
     * count of 2 or more; an odd count adds nothing. Traces: 2 gives (0,1). 4 gives (0,1),(2,3). 6
     * gives (0,1) from the loop, then (2,3),(4,5). 8 gives (0,1),(2,3),(4,5),(6,7).
     */
    private void addMultiCombos(ArrayList<Effect> effects, List<EffectCategory> orderedEffects) {
        List<Effect> combos = new ArrayList<>(effects);
        for (Effect effect : effects) {
            if (effect.isGods() || effect.isAnimorphs()) {
                combos.remove(effect);
            }
        }
        if (combos.size() % 2 == 0 && combos.size() >= 2) {
            for (int i = 0; i < combos.size() - 5; i += 2) {
                Effect firstEffect = combos.get(i), secondEffect = combos.get(i + 1);
                EffectCategory efc = new EffectCategory(firstEffect, secondEffect);
                orderedEffects.add(efc);
            }
            if (combos.size() >= 4) {
                EffectCategory efc5 = new EffectCategory(combos.get(combos.size() - 1 - 3), combos.get(combos.size() - 1 - 2));
                orderedEffects.add(efc5);
            }
            EffectCategory efc4 = new EffectCategory(combos.get(combos.size() - 1 - 1), combos.get(combos.size() - 1));
            orderedEffects.add(efc4);
        }

    }

    /**
     * Unlocked gods and animorphs are inserted at the head in their original order; other effects
     * are appended. A Fireball effect is held back and finally put at index 0, ahead of everything
     * else.
     */
    private void addSingleCategories(ArrayList<Effect> effects, List<EffectCategory> orderedEffects) {
        Effect withStub = null;
        int godPos = 0;

        for (Effect e : effects) {

            if (e.isGods() || e.isAnimorphs()) {
                orderedEffects.add(godPos++, new EffectCategory(e, null));

            } else {
                if (!e.effectName.equals("Fireball")) {
                    EffectCategory efc = new EffectCategory(e, null);
                    orderedEffects.add(efc);
                } else {
                    withStub = e;
                }
            }
        }

        if (withStub != null) {
            orderedEffects.add(0, new EffectCategory(withStub, null));
        }
    }

    /**
     * b2 picks the filtered view over the full catalogue. The pairs of locked effects are appended
     * to orderedEffects before any other entry is added.
     */
    private Pair<ArrayList<Effect>, ArrayList<Effect>> filterEffectsFor(List<String> unlockedEffectsList, Context context, boolean b, List<EffectCategory> orderedEffects, boolean b2) {
        ArrayList<Effect> unlocked = new ArrayList<>(), locked = new ArrayList<>();

        List<Effect> effectList = b2 ? effects : fullEffectsList;
        sortEffects(unlockedEffectsList, context, b, unlocked, locked, effectList);

        addMultiCombos(locked, orderedEffects);
        return new Pair<>(unlocked, locked);
    }

    /**
     * When b is set, each effect also gets its image loaded, its directories created and its
     * premium flag set, and the random effect is prepared if needed. The stored list is reread for
     * every effect, so an effect counts as unlocked if it appears in either list.
     */
    private void sortEffects(List<String> unlockedEffectsList, Context context, boolean b, ArrayList<Effect> unlocked, ArrayList<Effect> locked, List<Effect> effectList) {
        for (int i = 0; i < effectList.size(); i++) {

            Effect e = effectList.get(i);

            if (b) {
                imageLoader.loadImage(e, context);
                EffectFiles.createEffectDirs(context, e);
                setPremium(e);
                // Only the effect named by the recorded random key is prepared here.
                if (e.name.equals(EffectPrefs.getRandomEffectName(context))) prepareEffectIfNeeded(e, context);
            }

            List<String> unlockedEffects = getUnlockedEffectsList(context);
            if (contains(unlockedEffectsList, e) || unlockedEffects.contains(e.name)) {
                if (e.name.equals("kamehameha")) {
                    kamehamehaUnlocked = true;
                }
                for (HeroPower he : HeroPower.values()) {
                    if (e.effectName.equals(he.label)) {
                        unlockedEffectNames.put(he.label, true);
                    }
                }
                for (AnimalPower animal : AnimalPower.values()) {
                    if (e.effectName.equals(animal.label)) {
                        unlockedEffectNames.put(animal.label, true);
                    }
                }
                unlocked.add(e);
            } else {

                // Names in SpecialNames never land in the locked list and never clear a pack flag,
                // so a locked kamehameha is left out of both.
                if (!SpecialNames.names.contains(e.name)) {

                    if (e.isHeroes()) {
                        heroesUnlocked = false;
                    }
                    if (e.isVillains()) {
                        villainsUnlocked = false;
                    }
                    if (e.isSpecial()) {
                        specialUnlocked = false;
                    }

                    if (e.isGods()) {
                        godsUnlocked = false;
                    }
                    if (e.isAnimorphs()) {
                        animorphsUnlocked = false;
                    }
                    for (HeroPower he : HeroPower.values()) {
                        if (e.effectName.equals(he.label)) {
                            unlockedEffectNames.put(he.label, false);
                        }
                    }
                    for (AnimalPower animal : AnimalPower.values()) {
                        if (e.effectName.equals(animal.label)) {
                            unlockedEffectNames.put(animal.label, false);
                        }
                    }

                    locked.add(e);
                }
            }
        }
    }

    /**
     * Fresh list from the stored names over the full catalogue, with no preparation and no filter
     * skipping. It still resets the unlock flags and can shift selectedEffect or call disable()
     * through the add*Entry helpers.
     */
    private List<EffectCategory> buildCategories(Context context) {
        ArrayList<EffectCategory> orderedEffects = new ArrayList<>();
        fillCategories(getUnlockedEffectsList(context), context, false, false, orderedEffects);
        return orderedEffects;
    }

    /**
     * Resulting head order, when present: held Fireball, unlocked gods and animorphs, Special,
     * Heroes, Villains, Megapack, Gods, Animorphs, Advertising, first unlocked Laser Cannon or
     * Fireball, stubbed locked entries, locked pairs, other unlocked singles, Kamehameha.
     */
    private void fillCategories(List<String> unlockedEffectsList, Context context, boolean b, boolean b2, List<EffectCategory> orderedEffects) {
        heroesUnlocked = true;
        villainsUnlocked = true;
        specialUnlocked = true;
        kamehamehaUnlocked = false;
        godsUnlocked = true;
        animorphsUnlocked = true;
        Pair<ArrayList<Effect>, ArrayList<Effect>> filtered = filterEffectsFor(unlockedEffectsList, context, b, orderedEffects, b2);
        ArrayList<Effect> unlocked = filtered.first;
        ArrayList<Effect> locked = filtered.second;
        // Reversed because each stub pair is inserted at index 0, so the final stub order matches
        // the catalogue order.
        Collections.reverse(locked);

        // locked gods and animorphs are paired with a stub effect
        for (Effect effect : locked) {

            if (effect.isGods() || effect.isAnimorphs()) {
                Boolean b3 = unlockedEffectNames.get(effect.effectName);
                if (b3 != null) {
                    if (!b3) {
                        orderedEffects.add(0, new EffectCategory(effect, Effect.createStub()));
                    }
                }
            }
        }

        // Copy from which the first premium effect is removed, so it is not added a second time as
        // an ordinary single.
        ArrayList<Effect> unlockedWOFireball = new ArrayList<Effect>(unlocked);

        for (Effect effect : unlocked) {
            if (effect.effectName.equals("Laser Cannon") || effect.effectName.equals("Fireball")) {

                orderedEffects.add(0, new EffectCategory(effect, null));

                unlockedWOFireball.remove(effect);
                // Only the first Laser Cannon or Fireball found is moved to the head.
                break;
            }
        }

        // The advertising entry is always added on every fill.
        orderedEffects.add(0, EffectCategory.createAdvertising());

        if (!animorphsUnlocked) {
            orderedEffects.add(0, EffectCategory.createAnimorphs());
        }
        if (!godsUnlocked) {
            orderedEffects.add(0, EffectCategory.createGods());
        }

        addMegapackEntry(unlockedEffectsList, b2, orderedEffects);
        addVillainsEntry(villainsUnlocked, b2, orderedEffects);
        addHeroesEntry(heroesUnlocked, b2, orderedEffects);
        // The special entry is shown while either the special pack or kamehameha is still locked.
        addSpecialEntry(specialUnlocked && kamehamehaUnlocked, b2, orderedEffects);
        addSingleCategories(unlockedWOFireball, orderedEffects);
        addKamehamehaEntry(kamehamehaUnlocked, b2, orderedEffects);

    }

    /**
     * Returns the live view list, which the show*Only methods clear and refill.
     */
    public List<Effect> getViewEffects() {
        return effects;
    }

    /**
     * Returns the live list, which every rebuild clears and refills in place.
     */
    public List<EffectCategory> getOrderedEffectCategories() {
        return effectCategories;
    }

    public int getSelectedEffect() {
        return selectedEffect;
    }

    /**
     * For a pack target, returns the index of the first entry that is not a pack. Otherwise
     * returns the first entry whose first effect has the same name. Returns 0 when nothing
     * matches, the same as a match at the head.
     */
    public int findEffect(EffectCategory efc) {
        int i = 0;
        for (EffectCategory e : getOrderedEffectCategories()) {
            if (efc.isKnownCategory()) {
                if (!e.isKnownCategory()) {
                    return i;
                }
            } else if (efc.first.name.equals(e.first.name)) {
                return i;
            }
            i++;
        }
        return 0;
    }

    public void showGods(Context mContext) {
        applySorting("gods", mContext);
    }

    public void showHeroes(Context mContext) {
        applySorting("heroes", mContext);
    }

    /**
     * Adds each "kamehameha" effect in the current view as a single entry and as an unlocked name,
     * then rebuilds and persists.
     */
    public void unlockKamehameha(Context context) {
        List<String> unlockedEffects = getUnlockedEffectsList(context);
        for (Effect e : getViewEffects()) {
            if (e.name.equals("kamehameha")) {
                effectCategories.add(new EffectCategory(e, null));
                unlockedEffects.add(e.name);
            }
        }
        updateCategories(unlockedEffects, context);
        saveUnlockedEffects(context);
    }

    /**
     * Both lists start with the same parsed contents. An empty parse only logs and returns,
     * leaving the categories and selection from any earlier build untouched.
     */
    public void loadEffects(Context context) {
        String effectsJson = EffectFiles.readEffectsJson(context);

        effects = EffectJsonParser.parseEffects(effectsJson);
        fullEffectsList.clear();
        fullEffectsList.addAll(effects);
        if (effects.isEmpty()) {
            timber.log.Timber.d("Effects list is empty!");
            return;
        }
        loadCategories(getUnlockedEffectsList(context), context);
    }

    /**
     * Clears the static enabled flag. The rebuild uses the names of the hero and villain effects
     * in view as its unlock list; sortEffects still also checks the stored names.
     */
    public void showHeroesAndVillains(Context context) {
        effectCategories.clear();
        enabled = false;
        List<String> heroesAndVillainsList = new ArrayList<>();
        for (Effect ef : effects) {
            if (!ef.isHeroes() && !ef.isVillains()) {
                continue;
            }
            heroesAndVillainsList.add(ef.name);
        }
        updateCategories(heroesAndVillainsList, context);
        saveUnlockedEffects(context);
    }

    /**
     * Counts the pack entries in a fresh build, leaving out Kamehameha, and stores the count as
     * the selection. For example, Special, Heroes, Gods and Advertising give 4 if isKnownCategory
     * is true for all of them.
     */
    public void countSelected(Context context) {
        int i = 0;
        for (EffectCategory e : buildCategories(context)) {
            if (!e.isKnownCategory() || e.isKamehameha()) {
                continue;
            }
            i++;
        }
        i += 0;
        selectedEffect = i;
    }

    /**
     * Without owned products the callback gets false on the calling thread. Otherwise the work and
     * the callback both run on a new thread. Built names that were bought are kept. If an owned id
     * holds a premium key, for example "a_lasercannon", built names containing the other key
     * ("fireball") are also prepended.
     */
    public void resolveCombos(com.anjlab.android.iab.v3.BillingProcessor purchases, ResultCallback callback, Context context) {
        List<String> owned = purchases.listOwnedProducts();
        if (owned.size() == 0) {
            callback.onResult(false);
            return;
        }

        new Thread(() -> {
            List<EffectCategory> all = buildCategories(context);
            List<String> builtEffects = EffectNames.buildNames(all);

            List<String> addNames = new ArrayList<>();
            String currentCombo = "";
            for (String s1 : owned) {
                if (s1.contains(EffectKeys.laserCannonKey) || s1.contains(EffectKeys.fireballKey)) {
                    currentCombo = s1;
                    break;
                }
            }
            String removePremium = "";
            if (!currentCombo.isEmpty()) {
                // Splitting on "_" matches whole segments, so a segment only counts when it equals
                // a premium key exactly.
                String[] split = currentCombo.split("_");

                for (String s : split) {
                    if (s.equals(EffectKeys.laserCannonKey)) {
                        removePremium = EffectKeys.fireballKey;
                        break;
                    } else if (s.equals(EffectKeys.fireballKey)) {
                        removePremium = EffectKeys.laserCannonKey;
                        break;
                    }
                }
            }
            for (String name : builtEffects) {
                if (purchases.isPurchased(name)) {
                    addNames.add(name);
                } else if (!removePremium.isEmpty()) {
                    if (name.contains(removePremium)) {
                        addNames.add(0, name);
                    }
                }
            }

            boolean result = applyCombos(addNames, context);
            callback.onResult(result);
        }).start();
    }

    /**
     * Comparator order: packs (except Kamehameha) before single entries, then unlocked before
     * locked, then unlocked entries by rank.
     */
    public void sortEntries(Context context) {
        List<String> unlocked = getUnlockedEffectsList(context);
        Collections.sort(effectCategories, (a, b) -> {
            if (a.isKnownCategory() && !a.isKamehameha() && !b.isKnownCategory()) {
                return -1;
            } else if (!a.isKnownCategory() && b.isKnownCategory() && !b.isKamehameha()) {
                return 1;
            }
            if (contains(unlocked, a.first) && !contains(unlocked, b.first)) {
                return -1;
            } else if (!contains(unlocked, a.first) && contains(unlocked, b.first)) {
                return 1;
            }
            // Returning 0 for locked pairs keeps their fill order, since Collections.sort is
            // stable.
            if (!contains(unlocked, a.first) || !contains(unlocked, b.first)) {
                return 0;
            }
            Integer posA = effectsOrder.get(a.first.effectName),
                    posB = effectsOrder.get(b.first.effectName);
            // A label missing from the rank map ranks 0, level with the first-ranked label.
            posA = posA != null ? posA : 0;
            posB = posB != null ? posB : 0;
            return Integer.compare(posA, posB);
        });
    }

    public void showSpecial(Context context) {
        applySorting("special", context);
    }

    /**
     * For a hero or animal power label, adds that effect alone, rebuilds, persists and returns.
     * Any other entry is treated as a pair: both names plus the stored list become the unlock
     * list.
     */
    public void unlockEffect(EffectCategory efc, Context context) {
        List<String> effectNames = new ArrayList<>();
        List<String> unlockedEffects = getUnlockedEffectsList(context);

        for (HeroPower e : HeroPower.values()) {
            if (e.label.equals(efc.first.effectName)) {
                effectCategories.add(new EffectCategory(efc.first, null));
                unlockedEffects.add(efc.first.name);
                updateCategories(unlockedEffects, context);
                saveUnlockedEffects(context);
                return;
            }
        }
        for (AnimalPower e : AnimalPower.values()) {
            if (e.label.equals(efc.first.effectName)) {
                effectCategories.add(new EffectCategory(efc.first, null));
                unlockedEffects.add(efc.first.name);
                updateCategories(unlockedEffects, context);
                saveUnlockedEffects(context);
                return;
            }
        }

        effectNames.add(efc.first.name);
        effectNames.add(efc.second.name);
        effectNames.addAll(getUnlockedEffectsList(context));
        updateCategories(effectNames, context);
        saveUnlockedEffects(context);
    }

    public void showVillains(Context context) {
        applySorting("villains", context);
    }

    public void showAnimorphs(Context mContext) {
        applySorting("animorphs", mContext);
    }

    /**
     * True only when s holds a premium key and at least one owned product also holds one.
     */
    public boolean hasComboName(String s, com.anjlab.android.iab.v3.BillingProcessor purchases) {
        if (s.contains(EffectKeys.laserCannonKey) || s.contains(EffectKeys.fireballKey)) {
            for (String s1 : purchases.listOwnedProducts()) {
                if (s1.contains(EffectKeys.laserCannonKey) || s1.contains(EffectKeys.fireballKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Restores the full view and clears all five filters before rebuilding.
     */
    public void showAll(Context mContext) {
            effects.clear();
            effects.addAll(fullEffectsList);
            specialFilter = false;
            heroesFilter = false;
            villainsFilter = false;
            animorphsFilter = false;
            godsFilter = false;
        rebuildCategories(getUnlockedEffectsList(mContext), mContext, false);
    }

    /**
     * Sets villainsFilter as well. With b2 true in the rebuild this leaves out Megapack, Heroes,
     * Special and Kamehameha, while the Villains entry is still allowed.
     */
    public void showAnimorphsOnly(Context mContext) {
            effects.clear();
            for (Effect e : fullEffectsList) {
                if (e.isAnimorphs()) {
                    effects.add(e);
                }
            }
            specialFilter = false;
            heroesFilter = false;
            villainsFilter = true;
            animorphsFilter = true;
            godsFilter = false;
        rebuildCategories(getUnlockedEffectsList(mContext), mContext, false);
    }

    /**
     * Same filter settings as the animorphs view, so the Villains entry is again the only pack not
     * left out by the filter checks.
     */
    public void showGodsOnly(Context mContext) {
            effects.clear();
            for (Effect e : fullEffectsList) {
                if (e.isGods()) {
                    effects.add(e);
                }
            }
            specialFilter = false;
            heroesFilter = false;
            villainsFilter = true;
            animorphsFilter = false;
            godsFilter = true;
        rebuildCategories(getUnlockedEffectsList(mContext), mContext, false);
    }

    /**
     * Matches on the category string. With heroesFilter set, Megapack, Villains, Special and
     * Kamehameha are left out.
     */
    public void showHeroesOnly(Context mContext) {
            effects.clear();
            for (Effect e : fullEffectsList) {
                if ("heroes".equals(e.category)) {
                    effects.add(e);
                }
            }
            specialFilter = false;
            villainsFilter = false;
            animorphsFilter = false;
            godsFilter = false;
            heroesFilter = true;
        rebuildCategories(getUnlockedEffectsList(mContext), mContext, false);
    }

    /**
     * Also takes effects whose category is "oreo". With specialFilter set, Megapack, Villains and
     * Heroes are left out, while Special and Kamehameha may still appear.
     */
    public void showSpecialOnly(Context mContext) {
            effects.clear();
            for (Effect e : fullEffectsList) {
                if ("special".equals(e.category) || "oreo".equals(e.category)) {
                    effects.add(e);
                }
            }
            heroesFilter = false;
            villainsFilter = false;
            animorphsFilter = false;
            godsFilter = false;
            specialFilter = true;
        rebuildCategories(getUnlockedEffectsList(mContext), mContext, false);
    }

    /**
     * With villainsFilter set, Megapack, Heroes, Special and Kamehameha are left out.
     */
    public void showVillainsOnly(Context mContext) {
            effects.clear();
            for (Effect e : fullEffectsList) {
                if ("villains".equals(e.category)) {
                    effects.add(e);
                }
            }
            specialFilter = false;
            heroesFilter = false;
            animorphsFilter = false;
            godsFilter = false;
            villainsFilter = true;
        rebuildCategories(getUnlockedEffectsList(mContext), mContext, false);
    }

    /**
     * In this enum and the next four, toString returns the label. That label is the key in
     * effectsOrder and is compared with Effect.effectName.
     */
    public enum SaiyanPower {
        Kamehameha("Kamehameha"),
        PowerUp2("Powerup2"),
        KiBall("Kiball"),
        SuperSaiyan("Supersaiyan"),
        AndroidBlast("Android blast");
        public String label;

        SaiyanPower(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public enum GeneralPower {
        OpticBlast("Opticblast"),
        Vanish("Vanish"),
        QuantumBurst("Quantum Burst"),
        Powerlanding("Powerlanding"),
        Shriek("Shriek"),
        Teleport("Teleport"),
        Tornado("Tornado"),
        Summon("Summoning"),
        ArticRush("Arcticrush"),
        PsionicBlades("Psionicblades");
        public String label;
        GeneralPower(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public enum ElementalPower {
        Avalanche("Avalanche"),
        LightningStrike("Lightning Strike"),
        Versus("Versus"),
        Shockwave("Shockwave"),
        PowerUp("Powerup"),
        LaserCannon("Laser Cannon"),
        Fireball("Fireball"),
        CosmicDrill("Cosmic Drill"),
        SuperSpeed("Super Speed"),
        SpiritMissiles("Spirit Misseles"),
        Telekinesis("Telekinesis");
        public String label;

        ElementalPower(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public enum AnimalPower {
        TRexCharge("TRexCharge"),
        RhinoAttack("RhinoAttack"),
        PhoenixDash("PhoenixDash"),
        LeopardDrop("LeopardDrop"),
        Incinerate("Incinerate");
        public String label;

        AnimalPower(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public enum HeroPower {
        CrimsonBeam("CrimsonBeam"),
        SpaceTimeTravel("SpaceTimeTravel"),
        Heal("Heal"),
        ForceField("ForceField"),
        BlazeRunner("BlazeRunner");

        public String label;

        HeroPower(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Substring keys matched against effect names and product ids.
     */
    public abstract static class EffectKeys {
        public static String laserCannonKey = "lasercannon";
        public static String fireballKey = "fireball";
        public static String oreodunkKey = "oreodunk";
        /**
         * Pool for getRandomEffectKey.
         */
        static String[] defaultKeys = {laserCannonKey, fireballKey};
        // Free effects, unlocked for everyone: the oreo one.
        static String[] requiredKey = {oreodunkKey};
        // The given-away premium key: once an unlocked name holds one, no random key is added.
        static String hiddenKeyFirst = laserCannonKey;
        static String hiddenKeySecond = fireballKey;
    }

    /**
     * Names that sortEffects never puts in the locked list.
     */
    public static class SpecialNames {
        public static final Set<String> names = new HashSet<>();

        static {
            names.add("kamehameha");
        }
    }

    /**
     * Called with the result of applyCombos, or with false when nothing is owned.
     */
    public interface ResultCallback {
        void onResult(boolean accepted);
    }
}
