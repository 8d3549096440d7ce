/*
 * Robolectric start-up check: it builds SplashActivity under the test application, takes the
 * intent Splash starts, and builds HomeActivity from that intent. It asserts that Splash hands
 * over to HomeActivity and finishes, and that the home screen shows its start button.
 */
package com.lorvelin.superpowerfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.kujo.superpower.R;
import com.lorvelin.superpowerfx.view.HomeActivity;
import com.lorvelin.superpowerfx.view.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as its host does: SplashActivity under the real BaseApplication. Also the
 * README's start command, which prints the screen the app reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashOpensHomeScreen() {
        // Registered before any activity is built, so players created during setup find media
        // info.
        HostMedia.allowPlayback();
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
        // setup() runs create, start and resume, so the activity Splash launches is already
        // recorded on its shadow.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Building Home from the captured intent gives it the same extras that Splash passed.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, next).setup();
        View start = home.get().findViewById(R.id.start_button);
        assertEquals(View.VISIBLE, start.getVisibility());
        System.out.println("App reached: " + home.get().getClass().getSimpleName());
    }
}
