/*
 * Sits between the carousel and recording: it reads the Effect from the launching intent, binds it
 * to the layout and plays each part's video muted and looping inside its container. Tapping a part
 * plays the effect's sound, pauses the music and starts RecordVideoActivity with both the part and
 * the effect in the intent. The music box suspends or unsuspends music through the shared
 * SoundManager instance. Each resume finishes the screen once GlobalFlags.flowFinished is set, so
 * coming back from a completed flow closes it as well.
 */
package com.lorvelin.superpowerfx.view.select_effect_part;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.databinding.DataBindingUtil;

import com.lorvelin.superpowerfx.binding.EffectSceneBinding;
import com.lorvelin.superpowerfx.export.paths.FilePaths;
import com.lorvelin.superpowerfx.request.Effect;
import com.lorvelin.superpowerfx.request.EffectBase;
import com.lorvelin.superpowerfx.util.GlobalFlags;
import com.lorvelin.superpowerfx.util.IntentHelper;
import com.lorvelin.superpowerfx.util.SoundManager;
import com.lorvelin.superpowerfx.util2.WindowUtil;
import com.lorvelin.superpowerfx.view.BaseActivity;
import com.lorvelin.superpowerfx.view.record_video_activity.RecordVideoActivity;
import com.kujo.superpower.R;

/**
 * Shows the effect's two scenes, A and B, as looping silent previews; each button records its
 * scene.
 */
public class SelectEffectPartActivity extends BaseActivity {
    private EffectSceneBinding binding;
    private Effect effect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_select_effect_part);
        // effect must be set before the previews are built, since showPreview reads its parts
        // right away.
        effect = IntentHelper.getEffect(getIntent());
        binding.setEffect(effect);

        showPreview(binding.partAContainer, effect.primaryPart);
        showPreview(binding.partBContainer, effect.secondaryPart);

        binding.aButton.setOnClickListener(view -> openRecording(effect.primaryPart));
        binding.bButton.setOnClickListener(view -> openRecording(effect.secondaryPart));
        binding.backButton.setOnClickListener(view -> onBackPressed());
        // Checked means the music is on: the layout starts the "Music" box checked while it plays.
        binding.musicSwitch.setOnClickListener(view -> {
            // The beep plays either way; a checkbox toggles itself before its click listener runs,
            // so isChecked already holds the new state.
            SoundManager.getInstance().playInterfaceBeep(this);
            if (!binding.musicSwitch.isChecked()) {
                SoundManager.getInstance().suspendMusic();
            } else {
                SoundManager.getInstance().unsuspendMusic();
                SoundManager.getInstance().resumeMusicIfAllowed();
            }
        });
    }

    private void showPreview(FrameLayout container, EffectBase part) {
        // Each call creates and adds a new VideoView, so calling it twice for one container would
        // stack two players.
        VideoView preview = new VideoView(this);
        container.addView(preview);
        // Looping and silence are set once the player is prepared, because the MediaPlayer exists
        // only then; VideoView remembers the earlier start() and begins playback when ready.
        preview.setOnPreparedListener(player -> {
            player.setLooping(true);
            player.setVolume(0f, 0f);
        });
        preview.setVideoPath(FilePaths.videoPath(part));
        preview.start();
    }

    /**
     * The music is paused before the intent blocks its resume, as the carousel does for recording.
     */
    private void openRecording(EffectBase part) {
        // The effect's name picks the sound that plays on entering recording.
        SoundManager.getInstance().playSoundByName(this, effect.name);
        SoundManager.getInstance().pauseMusic();
        // The intent carries both the chosen part and the whole effect.
        Intent intent = IntentHelper.newIntent(this, RecordVideoActivity.class);
        intent = IntentHelper.putPart(intent, part);
        intent = IntentHelper.putEffect(intent, effect);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        SoundManager.getInstance().playInterfaceBeep(this);
        super.onBackPressed();
    }

    /**
     * A finished flow (GlobalFlags.flowFinished) leaves this screen too, like the record and editor
     * screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The early return skips the music and immersive calls on a screen that is closing.
        if (GlobalFlags.flowFinished) {
            finish();
            return;
        }
        // These run on every resume, including the return from recording, so the scene sound
        // replays and immersive mode is set again.
        SoundManager.getInstance().playSelectScene(this);
        SoundManager.getInstance().resumeMusicIfAllowed();
        WindowUtil.setImmersive(this);
    }
}
