/*
 * Tests the effect catalogue held by EffectManager under Robolectric. It covers how carousel
 * entries are ordered and filtered, what the carousel's purchase-success handler unlocks, which
 * product ids EffectNames builds, and what the carousel does when billing is not available.
 * Entries are turned into space-separated tokens by describe, so each assertion compares one
 * string. The static helpers reset the manager's static fields by reflection, seed the preferences
 * and open the carousel from Home. Other test classes call them too, so changing one changes those
 * tests. setUp and tearDown reset the manager around every test, so no test sees another's
 * unlocks.
 */
package com.lorvelin.superpowerfx.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.kujo.superpower.R;
import com.lorvelin.superpowerfx.HostMedia;
import com.lorvelin.superpowerfx.request.Effect;
import com.lorvelin.superpowerfx.request.EffectCategory;
import com.lorvelin.superpowerfx.util2.EffectNames;
import com.lorvelin.superpowerfx.view.HomeActivity;
import com.lorvelin.superpowerfx.view.carousel_activity.EffectsCarouselActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import timber.log.Timber;

/**
 * Carousel entries of the real catalogue, the unlocks of the purchase-success handler, product ids
 * and the unpaid answer. Each run starts with oreodunk and Laser Cannon (the random key) unlocked.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectCategoriesTest {
    /**
     * The describe output of the full list that loadEffects builds from freshCatalogue's
     * preferences. It has 16 tokens: seven packs, the two unlocked singles, three entries paired
     * with a stub, three locked pairs and kamehameha on its own.
     */
    static final String CATALOGUE = "special heroes villains megapack gods animorphs advertising"
            + " lasercannon oreodunk blazerunner+stubName forcefield+stubName leoparddrop+stubName"
            + " fireball+opticblast vanish+shockwave powerup+teleport kamehameha";
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** EffectManager keeps its singleton and the watermark flag in static fields. */
    public static void resetEffectManager() throws Exception {
        // Both fields are static, so set takes a null receiver. The singleton is cleared and the
        // "enabled" flag goes back to TRUE, which is the watermark-on state that
        // purchaseSuccessUnlocksWhatWasBought checks with isEnabledFor.
        for (String name : new String[]{"instance", "enabled"}) {
            Field f = EffectManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("enabled") ? Boolean.TRUE : null);
        }
    }

    public static void freshCatalogue() throws Exception {
        // The manager is reset before the preferences are written, so a manager left by an earlier
        // test is dropped rather than reused.
        resetEffectManager();
        Context c = RuntimeEnvironment.getApplication();
        EffectPrefs.setRandomEffectName(c, EffectManager.EffectKeys.laserCannonKey);
        // This replaces the whole unlock list, so effects bought in an earlier test do not carry
        // over.
        EffectPrefs.replaceUnlockedEffects(c, Arrays.asList("oreodunk", "lasercannon"));
    }

    /** Packs by their category, singles by name, pairs as first+second. */
    public static String describe(List<EffectCategory> entries) {
        List<String> out = new ArrayList<>();
        for (EffectCategory e : entries) {
            // The category check comes first, so a pack prints its category whatever first and
            // second hold. Otherwise a null second gives a bare name and a pair gives both names,
            // for example fireball and opticblast give "fireball+opticblast".
            out.add(e.isKnownCategory() ? e.getCategory()
                    : e.second == null ? e.first.name : e.first.name + "+" + e.second.name);
        }
        return String.join(" ", out);
    }

    private static EffectCategory find(String token) {
        List<EffectCategory> all = EffectManager.getInstance().getOrderedEffectCategories();
        // Maps a token back to its entry by the token's index in the describe output, which
        // assumes tokens are unique in the list. An unknown token gives indexOf -1, and get then
        // throws.
        return all.get(Arrays.asList(describe(all).split(" ")).indexOf(token));
    }

    private static String shown() {
        return describe(EffectManager.getInstance().getOrderedEffectCategories());
    }

    /** Home's tap opens the carousel with the intent Home builds. */
    public static EffectsCarouselActivity openCarousel() {
        HostMedia.allowPlayback();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.root_layout).performClick();
        // The carousel is built from the exact intent Home started on the root click, so it
        // receives whatever extras Home puts in that intent.
        EffectsCarouselActivity carousel = Robolectric.buildActivity(EffectsCarouselActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Runs the tasks posted during both setups before the caller looks at the carousel.
        shadowOf(Looper.getMainLooper()).idle();
        return carousel;
    }

    public static void layOut(RecyclerView list) {
        // Both specs are EXACTLY with a fixed 1280x600, so measure and layout give the
        // RecyclerView a real size. Only then does it create and bind holders, so
        // findViewHolderForAdapterPosition has something to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1280, 600);
    }

    /** A completed purchase: the entry the tap sets, then the success handler. */
    private static void buy(EffectsCarouselActivity carousel, String token) throws Exception {
        // The private pendingEffect is set as the item tap would set it, which skips the billing
        // flow entirely.
        Field pending = EffectsCarouselActivity.class.getDeclaredField("pendingEffect");
        pending.setAccessible(true);
        pending.set(carousel, find(token));
        // The id and the null details passed here do not identify the entry. The unlocks asserted
        // afterwards depend only on pendingEffect.
        carousel.onProductPurchased("product", null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        freshCatalogue();
    }

    @After
    public void tearDown() throws Exception {
        // Removes the capturing tree planted in the no-store test, so later tests do not keep
        // logging into its list.
        Timber.uprootAll();
        resetEffectManager();
    }

    @Test
    public void filtersNarrowTheEntriesAndShowAllRestoresThem() {
        EffectManager m = EffectManager.getInstance();
        m.loadEffects(ctx);
        // Three locked heroes are an odd count, so the heroes view makes no pairs at all; the
        // other group packs are left out while a filter is on.
        m.showHeroesOnly(ctx);
        assertEquals("heroes advertising", shown());
        m.showAll(ctx);
        // showAll brings back all 16 entries in their original order.
        assertEquals(CATALOGUE, shown());
    }

    @Test
    public void purchaseSuccessUnlocksWhatWasBought() throws Exception {
        EffectsCarouselActivity carousel = openCarousel();
        buy(carousel, "fireball+opticblast");
        buy(carousel, "blazerunner+stubName"); // a god's one-pack: that god only
        buy(carousel, "kamehameha");
        // leoparddrop shows as an unlocked single in the next assertion although no buy names it,
        // so it came from the animorphs pack. Bought packs drop out of the list.
        buy(carousel, "animorphs");
        // Bought entries become singles, sorted by the effect order ahead of the locked pairs.
        assertEquals("special heroes villains megapack gods advertising lasercannon oreodunk blazerunner"
                + " leoparddrop fireball opticblast kamehameha forcefield+stubName vanish+shockwave"
                + " powerup+teleport", shown());
        // The watermark stays on for a bought effect as long as the megapack has not been bought.
        assertTrue(EffectManager.isEnabledFor("fireball"));

        // The megapack unlocks every hero and villain and lifts the watermark.
        buy(carousel, "megapack");
        // After the megapack the heroes and villains packs are gone and vanish and shockwave
        // become singles. The megapack entry itself, forcefield+stubName and powerup+teleport
        // remain.
        assertEquals("special megapack gods advertising lasercannon oreodunk blazerunner leoparddrop"
                + " fireball shockwave opticblast vanish kamehameha forcefield+stubName powerup+teleport",
                shown());
        assertFalse(EffectManager.isEnabledFor("fireball"));
        assertTrue(EffectPrefs.getUnlockedEffects(ctx).containsAll(Arrays.asList("fireball",
                "opticblast", "vanish", "shockwave", "blazerunner", "kamehameha", "leoparddrop")));
    }

    @Test
    public void unlockedEntriesOfTheSameOrderPositionKeepTheirBuiltOrder() {
        EffectManager m = EffectManager.getInstance();
        m.loadEffects(ctx);
        // 32 entries, enough for the sort to merge runs; key 0 is a name missing from the order
        // map, 1 and 2 are the first two heroes of it.
        String keys = "01102121111110012002221222120211", expected = "";
        String[] names = {"none", EffectManager.HeroPower.BlazeRunner.toString(),
                EffectManager.HeroPower.ForceField.toString()};
        // The test clears and refills the list that getOrderedEffectCategories returns, and reads
        // it again after sortEntries. The assertion therefore holds only if sortEntries sorts that
        // same list in place.
        List<EffectCategory> entries = m.getOrderedEffectCategories();
        entries.clear();
        List<String> unlocked = new ArrayList<>();
        for (int i = 0; i < keys.length(); i++) {
            Effect e = effect("e" + i, "heroes");
            // Each effect has a unique name e<i>, which records its build position. effectName is
            // the field whose value fixes the order position being tested.
            e.effectName = names[keys.charAt(i) - '0'];
            entries.add(new EffectCategory(e, null));
            // Every entry is marked unlocked, so all of them sort as unlocked singles and only the
            // order key tells them apart.
            unlocked.add(e.name);
        }
        // The expected order groups indices by key 0, then 1, then 2, keeping build order within
        // each group, which is exactly what a stable sort gives. For example the first four keys
        // "0110" contribute e0 e3 to group 0 and e1 e2 to group 1.
        for (char key = '0'; key <= '2'; key++) {
            for (int i = 0; i < keys.length(); i++) {
                if (keys.charAt(i) == key) expected += " e" + i;
            }
        }
        EffectPrefs.replaceUnlockedEffects(ctx, unlocked);
        m.sortEntries(ctx);
        // trim drops the space in front of the first name.
        assertEquals(expected.trim(), describe(entries));
    }

    @Test
    public void productIdsOfLockedEntries() {
        Effect fire = effect("fireball", "heroes"), optic = effect("opticblast", "heroes");
        assertEquals("megapack_dev", EffectNames.buildName(EffectCategory.createMegapack()));
        // A god paired with a stub takes only the god's name.
        assertEquals("blazerunner_dev",
                EffectNames.buildName(new EffectCategory(effect("blazerunner", "gods"), Effect.createStub())));
        assertEquals("fireball_opticblast_dev", EffectNames.buildName(new EffectCategory(fire, optic)));
        // The pair id does not depend on which effect is first or second.
        assertEquals("fireball_opticblast_dev", EffectNames.buildName(new EffectCategory(optic, fire)));
        // A single with no second gets an empty id.
        assertEquals("", EffectNames.buildName(new EffectCategory(fire, null)));
    }

    @Test
    public void withoutStoreAPurchaseStopsAndRestoreSaysMarketUnavailable() throws Exception {
        List<String> log = new ArrayList<>();
        Timber.plant(new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                log.add(message);
            }
        });
        EffectsCarouselActivity carousel = openCarousel();
        RecyclerView list = carousel.findViewById(R.id.carousel_recyclerView);
        // The adapter position is the token's index, because the adapter shows the same ordered
        // list that shown() describes.
        int pair = Arrays.asList(shown().split(" ")).indexOf("fireball+opticblast");
        // Scrolling first, then laying out, ensures a bound holder exists at that position before
        // it is clicked.
        list.scrollToPosition(pair);
        layOut(list);
        list.findViewHolderForAdapterPosition(pair).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log.contains("Billing not initialized or Play Market unavailable"));
        assertNull(shadowOf(carousel).getNextStartedActivity());
        // A purchase that stops at the billing check leaves the catalogue exactly as it was.
        assertEquals(CATALOGUE, shown());

        carousel.findViewById(R.id.restore_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(ctx.getString(R.string.market_unavailable_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Nothing is owned: restoring resolves to no change, and no owned premium unlocks a pair.
        Field field = EffectsCarouselActivity.class.getDeclaredField("billing");
        field.setAccessible(true);
        BillingProcessor billing = (BillingProcessor) field.get(carousel);
        // The flag starts true, so the assertFalse below fails unless the callback actually runs
        // with false.
        boolean[] restored = {true};
        EffectManager.getInstance().resolveCombos(billing, ok -> restored[0] = ok, ctx);
        assertFalse(restored[0]);
        assertFalse(EffectManager.getInstance().hasComboName("fireball_opticblast_dev", billing));
    }

    private static Effect effect(String name, String category) {
        // name and effectName hold the same value, so a built entry sorts and prints under that
        // name.
        Effect e = new Effect();
        e.name = name;
        e.effectName = name;
        e.category = category;
        return e;
    }
}
