/*
 * Checks the carousel list and its filter side menu. It checks the item count, the scroll to the
 * selected entry, which of five poster images each kind of entry shows, and that the gods filter
 * narrows the list and its adapter. Setup reuses EffectCategoriesTest's helpers, so both classes
 * start from the same catalogue with oreodunk and Laser Cannon unlocked.
 */
package com.lorvelin.superpowerfx.view.carousel_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.kujo.superpower.R;
import com.lorvelin.superpowerfx.util.EffectCategoriesTest;
import com.lorvelin.superpowerfx.util.EffectManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EffectsCarouselActivityTest {
    /**
     * The order of this array is the digit order of the strings posters returns.
     */
    private static final int[] POSTERS = {R.id.unlocked_effect_poster, R.id.first_locked_effect_poster,
            R.id.second_locked_effect_poster, R.id.get_two_pack, R.id.megapack_poster};

    @Before
    public void setUp() throws Exception {
        EffectCategoriesTest.freshCatalogue();
    }

    @After
    public void tearDown() throws Exception {
        EffectCategoriesTest.resetEffectManager();
    }

    /** Which of the item's five images are visible, in POSTERS order. */
    private static String posters(View item) {
        StringBuilder s = new StringBuilder();
        // 1 means VISIBLE; both GONE and INVISIBLE give 0.
        for (int id : POSTERS) s.append(item.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0);
        return s.toString();
    }

    @SuppressWarnings("unchecked")
    private static String bound(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // A fresh holder with view type 0 is bound for any position. This checks positions that
        // layout has not bound without scrolling to them.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return posters(holder.itemView);
    }

    private static void idle() {
        // Moves the main looper clock two seconds ahead, so tasks posted with delays up to that
        // run as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void listIsShownFilteredAndSideMenuToggles() {
        EffectsCarouselActivity carousel = EffectCategoriesTest.openCarousel();
        RecyclerView list = carousel.findViewById(R.id.carousel_recyclerView);
        EffectCategoriesTest.layOut(list);
        idle();

        // The whole catalogue, scrolled to the selected (first unlocked) entry: Laser Cannon.
        assertEquals(16, list.getAdapter().getItemCount());
        // getSelectedEffect returns an index into the ordered list, which is also the adapter
        // position.
        int selected = EffectManager.getInstance().getSelectedEffect();
        assertEquals("lasercannon", EffectManager.getInstance().getOrderedEffectCategories().get(selected).first.name);
        assertEquals("10000", posters(list.findViewHolderForAdapterPosition(selected).itemView));
        // In the full list index 0 is the special pack, 9 is blazerunner+stubName and 12 is
        // fireball+opticblast, counting tokens in CATALOGUE.
        assertEquals("00001", bound(list, 0));  // special pack
        assertEquals("00011", bound(list, 9));  // locked god: one-pack poster and price
        assertEquals("01110", bound(list, 12)); // locked pair with the two-pack image

        View menu = carousel.findViewById(R.id.side_menu_layout);
        View hamburger = carousel.findViewById(R.id.filter_menu_hamburger);
        View all = carousel.findViewById(R.id.filter_all_background);
        View gods = carousel.findViewById(R.id.filter_gods_background);
        // The side menu starts hidden.
        assertEquals(View.GONE, menu.getVisibility());
        hamburger.performClick();
        idle();
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertTrue(all.isSelected());

        gods.performClick();
        idle();
        assertTrue(gods.isSelected());
        assertFalse(all.isSelected());
        // The gods filter leaves four entries, and the adapter count below follows the manager's
        // list.
        assertEquals("gods advertising blazerunner+stubName forcefield+stubName", EffectCategoriesTest.describe(
                EffectManager.getInstance().getOrderedEffectCategories()));
        assertEquals(4, list.getAdapter().getItemCount());

        hamburger.performClick();
        idle();
        assertEquals(View.GONE, menu.getVisibility());
        // A second hamburger tap hides the menu and deselects the hamburger.
        assertFalse(hamburger.isSelected());
    }
}
