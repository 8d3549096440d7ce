/*
 * Robolectric tests of the screen for choosing an effect's scene and of the data binding behind
 * its layout. The main test drives the app as a user would: it writes first-run preferences, opens
 * Home, taps through the carousel to the Fireball entry, and waits for the screen to be started.
 * It then checks the scene B preview, the music switch and the recording intent for scene B. Two
 * state holders are shared: the EffectManager singleton, cleared after every test through
 * reflection, and the SoundManager singleton, whose private music player is read to tell whether
 * music plays.
 */
package com.lorvelin.superpowerfx.view.select_effect_part;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.kujo.superpower.R;
import com.lorvelin.superpowerfx.DataBinderMapperImpl;
import com.lorvelin.superpowerfx.HostMedia;
import com.lorvelin.superpowerfx.binding.EffectSceneBinding;
import com.lorvelin.superpowerfx.request.Effect;
import com.lorvelin.superpowerfx.request.EffectBase;
import com.lorvelin.superpowerfx.request.EffectCategory;
import com.lorvelin.superpowerfx.util.EffectManager;
import com.lorvelin.superpowerfx.util.SoundManager;
import com.lorvelin.superpowerfx.view.HomeActivity;
import com.lorvelin.superpowerfx.view.carousel_activity.EffectsCarouselActivity;
import com.lorvelin.superpowerfx.view.record_video_activity.RecordVideoActivity;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectEffectPartActivityTest {

    /**
     * getDeclaredField finds only fields declared on owner itself, not inherited ones, so the
     * caller must name the declaring class; target is the instance to read, or null for a static
     * field.
     */
    private static Object field(Class<?> owner, Object target, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** EffectManager keeps its catalogue in a process-wide singleton; the next user rebuilds it. */
    @After
    public void dropCatalogue() throws Exception {
        // Setting with a null target writes the static field; if the field is renamed,
        // getDeclaredField throws NoSuchFieldException and every test fails in teardown.
        Field instance = EffectManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static boolean musicPlaying() throws Exception {
        MediaPlayer player = (MediaPlayer) field(SoundManager.class, SoundManager.getInstance(), "musicPlayer");
        // A player that was never created counts as not playing, so a screen that never started
        // music fails the first assertTrue below.
        return player != null && player.isPlaying();
    }

    /** Home -> carousel -> tap Fireball (the first-run premium key): installs it, then opens its scenes. */
    private Intent openFireballFromCarousel() throws Exception {
        // A first run that drew Fireball.
        RuntimeEnvironment.getApplication().getSharedPreferences("appPreferences", 0).edit()
                .putString("com.superpowerfx.randomEffectName", "fireball")
                .putStringSet("com.superpowerfx.unlockedEffects", new HashSet<>(Arrays.asList("oreodunk", "fireball")))
                .commit();
        // Cleared after the commit, so the catalogue that Home and the carousel build later is
        // created only after these preferences are stored.
        dropCatalogue();

        // setup() takes the activity through create, start and resume; the root click makes Home
        // start the carousel, whose intent is taken from the shadow's queue of started activities.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.root_layout).performClick();
        EffectsCarouselActivity carousel = Robolectric.buildActivity(EffectsCarouselActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView list = carousel.findViewById(R.id.carousel_recyclerView);
        List<EffectCategory> entries = EffectManager.getInstance().getOrderedEffectCategories();
        // Stops at the first entry whose second item is null and whose first is named fireball; if
        // there is none, get throws IndexOutOfBoundsException and the test fails there.
        int position = 0;
        while (!(entries.get(position).second == null && "fireball".equals(entries.get(position).first.name))) position++;
        list.scrollToPosition(position);
        // Robolectric runs no real layout pass, so the list is measured and laid out by hand at
        // 1280x600; without this, findViewHolderForAdapterPosition returns null and the click
        // throws NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1280, 600);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();

        // The screen may be started only after later work on the main looper, so this polls for up
        // to 30 seconds, idling the looper every 20 ms so that posted callbacks run; on timeout
        // next stays null and the assertion below fails.
        long deadline = System.currentTimeMillis() + 30000;
        Intent next;
        while ((next = shadowOf(carousel).getNextStartedActivity()) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("the installed effect was not opened", next);
        return next;
    }

    @Test
    public void sceneBRecordsTheSecondaryPartAndTheSwitchStopsAndResumesMusic() throws Exception {
        HostMedia.allowPlayback();
        Intent open = openFireballFromCarousel();
        assertEquals(SelectEffectPartActivity.class.getName(), open.getComponent().getClassName());
        Effect effect = open.getParcelableExtra("effect");
        // Idling after setup lets work posted during creation, such as starting the previews and
        // the music, run before the checks.
        SelectEffectPartActivity screen = Robolectric.buildActivity(SelectEffectPartActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Each container previews its scene's video.
        VideoView previewB = (VideoView) ((ViewGroup) screen.findViewById(R.id.partBPreviewContainer)).getChildAt(0);
        // The scene B preview is taken as the first child of its container, and its path must end
        // in the Fireball folder's B.mp4.
        assertTrue(shadowOf(previewB).getVideoPath().endsWith("/fireball/B.mp4"));

        assertTrue(musicPlaying());
        // Each click toggles the music, so two clicks must stop it and then start it again.
        screen.findViewById(R.id.scene_music_switch).performClick();
        assertFalse(musicPlaying());
        screen.findViewById(R.id.scene_music_switch).performClick();
        assertTrue(musicPlaying());

        screen.findViewById(R.id.b_button).performClick();
        Intent record = shadowOf(screen).getNextStartedActivity();
        assertEquals(RecordVideoActivity.class.getName(), record.getComponent().getClassName());
        EffectBase part = record.getParcelableExtra("part");
        // The part is compared by code and source tag rather than by identity, so equal values
        // carried through the intent pass.
        assertEquals(effect.secondaryPart.code, part.code);
        assertEquals(effect.secondaryPart.sourceTag, part.sourceTag);
        assertEquals("fireball", ((Effect) record.getParcelableExtra("effect")).name);
    }

    @Test
    public void bindingMapsEachIdToItsView() {
        // A plain Activity is used, so only DataBindingUtil and the app's mapper take part;
        // assertSame proves each binding field is the very view from the layout.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EffectSceneBinding binding = DataBindingUtil.setContentView(activity, R.layout.activity_select_effect_part);
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertSame(root, binding.rootLayout);
        // The binding's field names differ from the layout ids, for example partAContainer for
        // partAPreviewContainer, so this pins which id backs each field.
        assertSame(activity.findViewById(R.id.partAPreviewContainer), binding.partAContainer);
        assertSame(activity.findViewById(R.id.partBPreviewContainer), binding.partBContainer);
        assertSame(activity.findViewById(R.id.a_button), binding.aButton);
        assertSame(activity.findViewById(R.id.b_button), binding.bButton);
        assertSame(activity.findViewById(R.id.back_button), binding.backButton);
        assertSame(activity.findViewById(R.id.scene_music_switch), binding.musicSwitch);
    }

    @Test
    public void rootTagIsCheckedAsTheMapperSays() {
        int layout = R.layout.activity_select_effect_part;
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(layout, null);
        // A tag naming another layout must be rejected with an IllegalArgumentException whose
        // message names both the layout and the tag received.
        root.setTag("layout/activity_home_0");
        try {
            new DataBinderMapperImpl().getDataBinder(null, root, layout);
            fail("a wrong tag was accepted");
        } catch (IllegalArgumentException e) {
            assertEquals("The tag for activity_select_effect_part is invalid. Received: layout/activity_home_0",
                    e.getMessage());
        }
        // With no tag at all, the mapper must throw a RuntimeException with a message of its own,
        // which tells this case apart from the wrong-tag case above.
        root.setTag(null);
        try {
            new DataBinderMapperImpl().getDataBinder(null, root, layout);
            fail("a missing tag was accepted");
        } catch (RuntimeException e) {
            assertEquals("view must have a tag", e.getMessage());
        }
        // A layout the mapper does not know binds nothing.
        assertNull(new DataBinderMapperImpl().getDataBinder(null, root, R.layout.activity_home));
    }
}
