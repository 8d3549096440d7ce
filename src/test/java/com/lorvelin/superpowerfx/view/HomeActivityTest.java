/*
 * Walks the home screen the way a user reaches it: Home is built from the intent the splash screen
 * starts, then the tests toggle mute, open and close the info panel, tap privacy, and tap the root
 * to open the carousel. Music state and played sounds are read from private fields of the
 * SoundManager singleton by reflection. The steps run in a fixed order within one test: the mute
 * stored by the first Home must still apply when a second Home is built from the same intent after
 * the first is destroyed.
 */
package com.lorvelin.superpowerfx.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ToggleButton;

import com.kujo.superpower.R;
import com.lorvelin.superpowerfx.HostMedia;
import com.lorvelin.superpowerfx.util.SoundManager;
import com.lorvelin.superpowerfx.view.carousel_activity.EffectsCarouselActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private static Object soundField(String name) throws Exception {
        Field f = SoundManager.class.getDeclaredField(name);
        f.setAccessible(true);
        // The field is read from SoundManager.getInstance(), so it reflects the singleton's
        // current state.
        return f.get(SoundManager.getInstance());
    }

    private static boolean musicPlaying() throws Exception {
        MediaPlayer player = (MediaPlayer) soundField("musicPlayer");
        // A missing player counts as silent.
        return player != null && player.isPlaying();
    }

    /** ButterKnife's debounce re-arms on the main looper. */
    private static void tap(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean storedMute(HomeActivity home) {
        // Reads the activity's private preferences, where an absent key gives false. The
        // assertions below show the stored value is true after muting and false after unmuting.
        return home.getPreferences(Context.MODE_PRIVATE).getBoolean("isNeedToPlayBackgroundMusic", false);
    }

    @Test
    public void homeTogglesMusicAndInfoAndOpensCarousel() throws Exception {
        HostMedia.allowPlayback();
        // This flag is static, so it is shared by every ButterKnife debounced listener in the test
        // run.
        Field debounce = Class.forName("butterknife.internal.DebouncingOnClickListener").getDeclaredField("enabled");
        debounce.setAccessible(true);
        debounce.set(null, true); // a tap left un-idled by an earlier test must not swallow ours

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent homeIntent = shadowOf(splash).getNextStartedActivity();
        // The controller is kept so the first Home can be paused, stopped and destroyed later in
        // the test.
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup();
        HomeActivity home = first.get();
        ToggleButton mute = home.findViewById(R.id.mute_checkBox);
        assertFalse(mute.isChecked());
        assertTrue(musicPlaying());

        // Mute: the music stops, the beep plays, and the choice is stored.
        SoundPool ui = (SoundPool) soundField("uiSoundPool");
        // Clears the recorded sounds, so wasResourcePlayed only sees the beep from this tap.
        shadowOf(ui).clearPlayed();
        tap(mute);
        assertFalse(musicPlaying());
        assertTrue(storedMute(home));
        assertTrue(shadowOf(ui).wasResourcePlayed(R.raw.interface_beep));

        // Restored on resume of a new home screen: still muted, no music.
        first.pause().stop().destroy();
        // The same splash intent is used, so only the stored preference can explain the muted
        // state.
        home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
        mute = home.findViewById(R.id.mute_checkBox);
        assertTrue(mute.isChecked());
        assertFalse(musicPlaying());
        tap(mute);
        // Unmuting starts the music again and clears the stored flag.
        assertTrue(musicPlaying());
        assertFalse(storedMute(home));

        // Info: OK is ignored while the panel is closed; the toggle opens it, OK closes it.
        ToggleButton info = home.findViewById(R.id.info_checkbox);
        View panel = home.findViewById(R.id.info_panel);
        View ok = home.findViewById(R.id.info_ok_button);
        shadowOf(ui).clearPlayed();
        tap(ok);
        // No beep shows the OK tap was ignored while the panel was closed.
        assertFalse(shadowOf(ui).wasResourcePlayed(R.raw.interface_beep));
        assertEquals(View.GONE, panel.getVisibility());
        tap(info);
        assertEquals(View.VISIBLE, panel.getVisibility());
        tap(ok);
        assertEquals(View.GONE, panel.getVisibility());
        // Closing with OK also unchecks the info toggle.
        assertFalse(info.isChecked());

        // Privacy: nothing without a browser, the policy address with one.
        tap(home.findViewById(R.id.privacy_button));
        // With no activity able to handle the view intent, the tap starts nothing.
        assertNull(shadowOf(home).getNextStartedActivity());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-publisher.example/privacy_policy.html"));
        // A minimal ResolveInfo is registered for that exact intent, which gives the second tap a
        // handler to start.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(view, browser);
        tap(home.findViewById(R.id.privacy_button));
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(view.getData(), opened.getData());

        // A tap anywhere on the root opens the carousel.
        tap(home.findViewById(R.id.root_layout));
        Intent next = shadowOf(home).getNextStartedActivity();
        // Only the target class is compared, not the extras.
        assertEquals(EffectsCarouselActivity.class.getName(), next.getComponent().getClassName());
    }
}
