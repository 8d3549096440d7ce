/*
 * Home screen. It binds its views with ButterKnife, loads effects once at creation, and plays
 * background music unless the user has muted it. Taps are routed by one handler: the info toggle
 * shows or hides a panel, a tap anywhere on the root layout opens the effects carousel, the mute
 * toggle stores its state and starts or releases music, and the privacy button opens a web page.
 * The mute state lives in this activity's private preferences under one key, is written on each
 * toggle and pause, and is read back on every resume.
 */
package com.lorvelin.superpowerfx.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lorvelin.superpowerfx.util.EffectManager;
import com.lorvelin.superpowerfx.util.IntentHelper;
import com.lorvelin.superpowerfx.util.SoundManager;
import com.lorvelin.superpowerfx.util2.TouchDarkenListener;
import com.lorvelin.superpowerfx.util2.WindowUtil;
import com.lorvelin.superpowerfx.view.carousel_activity.EffectsCarouselActivity;
import com.kujo.superpower.R;

public class HomeActivity extends BaseActivity {
    /**
     * Opened with ACTION_VIEW by openPrivacyPolicy.
     */
    private static final Uri privacyPolicyUri = Uri.parse("https://www.app-publisher.example/privacy_policy.html");
    @BindView(R.id.start_button) ImageView mStartButton;
    @BindView(R.id.info_panel) RelativeLayout mInfoPanel;
    @BindView(R.id.info_checkbox) ToggleButton mInfoCheckbox;
    @BindView(R.id.mute_checkBox) ToggleButton mMuteCheckBox;
    @BindView(R.id.root_layout) ConstraintLayout rootLayout;
    /**
     * True means muted. A missing key reads as false, so music plays on first launch.
     */
    private final String musicPrefKey = "isNeedToPlayBackgroundMusic";
    private SoundManager musicManager;
    private EffectManager effectManager;

    /* ****************************************************************************************** */
    // Activity state related methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Must follow setContentView, because binding looks up views in the inflated layout. It
        // fills the @BindView fields and attaches the @OnClick handlers through
        // HomeActivity_ViewBinding.
        ButterKnife.bind(this);
        effectManager = EffectManager.getInstance();
        musicManager = SoundManager.getInstance();
        loadEffects(getApplicationContext());
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseState();

        // Save mute toggle state.
        saveMusicPreference(mMuteCheckBox.isChecked());
    }

    @Override
    protected void onResume() {
        super.onResume();

        musicManager.playSuperPowerEffects(this);

        resetState();
        WindowUtil.setImmersive(this);

        // The toggle is set from the stored value on every resume, so it shows the saved
        // preference even after the activity is recreated.
        if(!isMusicMuted()) {
            musicManager.playBackgroundMusic();
            mMuteCheckBox.setChecked(false);
        } else {
            mMuteCheckBox.setChecked(true);
        }

        // New listener instances are attached on each resume. The root layout's listener also
        // darkens the start button while it is touched.
        rootLayout.setOnTouchListener(new TouchDarkenListener(mStartButton, this));
        mInfoCheckbox.setOnTouchListener(new TouchDarkenListener(this));
    }

    @Override
    public void onBackPressed() {
        // Finishes without calling super, so the music-pause block in BaseActivity is skipped on
        // this screen.
        finish();
    }

    /* ****************************************************************************************** */
    // View state related methods

    @OnClick({R.id.info_checkbox, R.id.root_layout, R.id.mute_checkBox, R.id.privacy_button})
    public void onButtonClicked(final View view) {
        // A single handler serves four views and tells them apart by their ID.
        if (view.getId() == R.id.info_checkbox) {
            musicManager.playInterfaceBeep(this);
            updateInfoPanel();
        } else if (view.getId() == R.id.root_layout) {
            musicManager.playMenuSelect(this);
            openEffectsCarousel();
        } else if (view.getId() == R.id.mute_checkBox) {
            musicManager.playInterfaceBeep(this);
            setMusicMuted(mMuteCheckBox.isChecked());
        } else if (view.getId() == R.id.privacy_button) {
            openPrivacyPolicy();
        }
    }

    @OnClick(R.id.info_ok_button)
    public void onInfoOkClicked() {
        // When the toggle is already off, the tap is ignored and no beep plays.
        if (!mInfoCheckbox.isChecked()) {
            return;
        }

        musicManager.playInterfaceBeep(this);
        mInfoCheckbox.setChecked(false);
        mInfoPanel.setVisibility(View.GONE);
    }

    private void updateInfoPanel() {
        // Runs after the click has already flipped the toggle, so the panel follows its new
        // checked value.
        mInfoPanel.setVisibility(mInfoCheckbox.isChecked() ? View.VISIBLE : View.GONE);
    }

    /* ****************************************************************************************** */
    // Sound and Music related methods

    private void setMusicMuted(boolean muted) {
        // The preference is saved before the music changes. Muting releases the music rather than
        // pausing it, and unmuting starts it again.
        saveMusicPreference(muted);
        if(muted) {
            musicManager.releaseMusic();
        } else {
            musicManager.playBackgroundMusic();
        }
    }

    private void saveMusicPreference(boolean muted) {
        // apply writes in the background, so onPause does not wait on disk.
        getPreferences(Context.MODE_PRIVATE).edit().putBoolean(musicPrefKey, muted).apply();
    }

    private boolean isMusicMuted() {
        return getPreferences(Context.MODE_PRIVATE).getBoolean(musicPrefKey, false);
    }

    /* ****************************************************************************************** */
    // Service methods

    private void openEffectsCarousel() {
        startActivity(IntentHelper.newIntent(this, EffectsCarouselActivity.class));
    }

    private void pauseState() {
    }

    private void resetState() {
    }

    private void loadEffects(Context context) {
        effectManager.loadEffects(context);
    }

    private void openPrivacyPolicy() {
        final Intent privacyIntent = new Intent(Intent.ACTION_VIEW, privacyPolicyUri);
        // resolveActivity returns null when no app can handle the intent. In that case nothing
        // happens, instead of startActivity throwing ActivityNotFoundException.
        if (privacyIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(privacyIntent);
        }
    }
}
