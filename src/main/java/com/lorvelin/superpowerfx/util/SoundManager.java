/*
 * Single shared sound player: looping background music through one MediaPlayer, plus short sounds
 * through two SoundPools, one for UI cues (up to 5 streams) and one for effect and pack sounds (1
 * stream). The constructor registers raw resource ids with sample id 0 and then loads them. load()
 * replaces each 0 with a sample id, and onLoadComplete puts 0 back on failure, so 0 means "not
 * playable". init must be called before getInstance. Music behaviour follows three flags:
 * musicActive, musicSuspended and musicPauseBlocked.
 */
package com.lorvelin.superpowerfx.util;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.lorvelin.superpowerfx.request.EffectCategory;
import com.lorvelin.superpowerfx.view.BaseActivity;
import com.kujo.superpower.R;

import java.util.HashMap;
import java.util.Map;

public class SoundManager implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, SoundPool.OnLoadCompleteListener {

    /**
     * Keeps the context from the first init; later init calls return this instance and ignore
     * their argument.
     */
    private static SoundManager instance;

    private Context context;

    private MediaPlayer musicPlayer;
    private SoundPool uiSoundPool, effectSoundPool;

    private final int maxUiStreams = 5;
    private final int maxEffectStreams = 1;
    private final int loadPriority = 1;
    private final int playPriority = 1;
    private final int noLoop = 0;

    /**
     * musicActive is cleared by releaseMusic, musicSuspended blocks resuming, and
     * musicPauseBlocked blocks pausing until resume or suspend clears it.
     */
    private boolean musicActive = true;
    private boolean musicSuspended = false;
    private boolean musicPauseBlocked = false;

    /**
     * Maps raw resource id to SoundPool sample id.
     */
    private HashMap<Integer, Integer> uiSoundIds = new HashMap<>();
    private HashMap<Integer, Integer> effectSoundIds = new HashMap<>();

    private SoundManager(Context context) {
        this.context = context;

        uiSoundPool = new SoundPool(maxUiStreams, AudioManager.STREAM_MUSIC, 0);
        // maxEffectStreams (1) lets the effect pool play only one stream at a time.
        effectSoundPool = new SoundPool(maxEffectStreams, AudioManager.STREAM_MUSIC, 0);

        registerSounds();
        loadSounds();
    }

    /**
     * Needs both a registered key and a non-zero sample id, so unregistered or failed resources
     * are never played.
     */
    private boolean isEffectLoaded(int resourceId) {
        return effectSoundIds.containsKey(resourceId) &&
                (effectSoundIds.get(resourceId) != 0);
    }

    private boolean isUiSoundLoaded(int resourceId) {
        return uiSoundIds.containsKey(resourceId) &&
                (uiSoundIds.get(resourceId) != 0);
    }

    /**
     * Only resources registered here can ever play. playSoundByName can resolve any raw name, but
     * it drops ids missing from effectSoundIds.
     */
    private void registerSounds() {
        effectSoundIds.put(R.raw.arcticrush, 0);
        effectSoundIds.put(R.raw.avalanche, 0);
        effectSoundIds.put(R.raw.fireball, 0);
        effectSoundIds.put(R.raw.lasercannon, 0);
        effectSoundIds.put(R.raw.lightningstrike, 0);
        effectSoundIds.put(R.raw.opticblast, 0);
        effectSoundIds.put(R.raw.powerlanding, 0);
        effectSoundIds.put(R.raw.powerup, 0);
        effectSoundIds.put(R.raw.psionicblades, 0);
        effectSoundIds.put(R.raw.spiritmisseles, 0);
        effectSoundIds.put(R.raw.summoning, 0);
        effectSoundIds.put(R.raw.shockwave, 0);
        effectSoundIds.put(R.raw.telekinesis, 0);
        effectSoundIds.put(R.raw.teleport, 0);
        effectSoundIds.put(R.raw.versus, 0);
        effectSoundIds.put(R.raw.shriek, 0);
        effectSoundIds.put(R.raw.cosmicdrill, 0);
        effectSoundIds.put(R.raw.quantumburst, 0);
        effectSoundIds.put(R.raw.tornado, 0);
        effectSoundIds.put(R.raw.vanish, 0);
        effectSoundIds.put(R.raw.superspeed, 0);
        effectSoundIds.put(R.raw.oreodunk, 0);
        effectSoundIds.put(R.raw.supersaiyan, 0);
        effectSoundIds.put(R.raw.powerup2, 0);
        effectSoundIds.put(R.raw.kamehameha, 0);
        effectSoundIds.put(R.raw.kiball, 0);
        effectSoundIds.put(R.raw.androidblast, 0);
        effectSoundIds.put(R.raw.crimsonbeam, 0);
        effectSoundIds.put(R.raw.incinerate, 0);
        effectSoundIds.put(R.raw.leoparddrop, 0);
        effectSoundIds.put(R.raw.blazerunner, 0);
        effectSoundIds.put(R.raw.forcefield, 0);
        effectSoundIds.put(R.raw.heal, 0);
        effectSoundIds.put(R.raw.phoenixdash, 0);
        effectSoundIds.put(R.raw.rhinoattack, 0);
        effectSoundIds.put(R.raw.spacetimetravel, 0);
        effectSoundIds.put(R.raw.trexcharge, 0);

        effectSoundIds.put(R.raw.gods, 0);
        effectSoundIds.put(R.raw.animorphs, 0);
        effectSoundIds.put(R.raw.heroespack, 0);
        effectSoundIds.put(R.raw.villainspack, 0);
        effectSoundIds.put(R.raw.allpack, 0);

        uiSoundIds.put(R.raw.choose_your_power, 0);
        uiSoundIds.put(R.raw.super_power_effects, 0);
        uiSoundIds.put(R.raw.select_scene, 0);
        uiSoundIds.put(R.raw.menu_select, 0);
        uiSoundIds.put(R.raw.interface_beep, 0);
        uiSoundIds.put(R.raw.nice, 0);
        uiSoundIds.put(R.raw.awesome, 0);
    }

    public static SoundManager init(Context context) {
        if (instance != null) {
            return instance;
        }

        instance = new SoundManager(context);
        return instance;
    }

    /**
     * Throws if init was never called.
     */
    public static SoundManager getInstance() {
        if (instance == null || instance.context == null) {
            throw new RuntimeException("You must call init() method before calling getInstance()");
        }

        return instance;
    }

    /**
     * Linear search by value; returns the first entry whose sample id matches, or null.
     */
    private Map.Entry<Integer, Integer> findEntryBySampleId(Integer sampleId,
                                                            Map<Integer, Integer> soundIds) {
        for (Map.Entry<Integer, Integer> entry : soundIds.entrySet()) {
            if (entry.getValue().equals(sampleId)) {
                return entry;
            }
        }

        return null;
    }

    private void playEffectSound(int resourceId) {
        if (isEffectLoaded(resourceId)) {
            effectSoundPool.play(effectSoundIds.get(resourceId), 1f, 1f, playPriority, noLoop, 1f);
        }
    }

    private void playUiSound(BaseActivity activity, int resourceId) {
        // Paused activities get no UI cues.
        if (activity.isPaused()) return;

        if (isUiSoundLoaded(resourceId)) {
            uiSoundPool.play(uiSoundIds.get(resourceId), 1f, 1f, playPriority, noLoop, 1f);
        }
    }

    private void loadSounds() {
        // Listeners are set before any load() call so that no completion callback is missed.
        uiSoundPool.setOnLoadCompleteListener(this);
        effectSoundPool.setOnLoadCompleteListener(this);

        for (Map.Entry<Integer, Integer> sound : uiSoundIds.entrySet()) {
            int soundId = uiSoundPool.load(context, sound.getKey(), loadPriority);
            // Replacing the value of an existing key does not structurally change the map, so
            // writing during this iteration is allowed.
            uiSoundIds.put(sound.getKey(), soundId);
        }

        for (Map.Entry<Integer, Integer> sound : effectSoundIds.entrySet()) {
            int soundId = effectSoundPool.load(context, sound.getKey(), loadPriority);
            effectSoundIds.put(sound.getKey(), soundId);
        }
    }

    /**
     * Music methods
     */
    public void blockMusicPause() {
        // One-shot block: it stays set until resumeMusicIfAllowed or suspendMusic clears it.
        musicPauseBlocked = true;
    }

    public void releaseMusic() {
        musicPlayer.release();
        musicPlayer = null;
        // With musicActive false, pauseMusic and resumeMusicIfAllowed do nothing until
        // playBackgroundMusic recreates the player.
        musicActive = false;
    }

    public void suspendMusic() {
        // The block is cleared first so the pause really happens. Setting musicSuspended
        // afterwards keeps resumeMusicIfAllowed from restarting the music.
        musicPauseBlocked = false;
        pauseMusic();
        musicSuspended = true;
    }

    public void playBackgroundMusic() {
        musicActive = true;
        // The player is created once and reused; later calls only set musicActive and try to
        // resume.
        if (musicPlayer == null) {
            musicPlayer = MediaPlayer.create(context, R.raw.background_music);

            musicPlayer.setVolume(0.5f, 0.5f);
            musicPlayer.setLooping(true);
        }

        resumeMusicIfAllowed();
    }

    public void unsuspendMusic() {
        // Does not start music by itself; a later resumeMusicIfAllowed or playBackgroundMusic call
        // is needed.
        musicSuspended = false;
    }

    public void pauseMusic() {
        if (musicPlayer != null && musicActive && !musicPauseBlocked) {
            musicPlayer.pause();
        }
    }

    /**
     * Menu Effect sounds
     */
    public void playAwesomeSound(BaseActivity activity) {
        playUiSound(activity, R.raw.awesome);
    }

    public void playInterfaceBeep(BaseActivity activity) {
        playUiSound(activity, R.raw.interface_beep);
    }

    public void playChooseYourPower(BaseActivity activity) {
        playUiSound(activity, R.raw.choose_your_power);
    }

    /**
     * MediaPlayer callbacks
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) { mediaPlayer.release(); }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        mediaPlayer.release();
        return false;
    }

    /**
     * SoundPool callbacks
     */
    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // Status 0 means success. On failure the entry goes back to 0 so isLoaded checks fail; the
        // log line below runs in both cases.
        if (status != 0) {
            if (soundPool == uiSoundPool) {
                Map.Entry<Integer, Integer> entry = findEntryBySampleId(
                        sampleId, uiSoundIds);

                if (entry == null) return;

                uiSoundIds.put(entry.getKey(), 0);
            } else if (soundPool == effectSoundPool) {
                Map.Entry<Integer, Integer> entry = findEntryBySampleId(
                        sampleId, effectSoundIds);

                if (entry == null) return;

                effectSoundIds.put(entry.getKey(), 0);
            }
        }

        timber.log.Timber.d("Resource %s loading somplete", sampleId);
    }

    public void playSoundByName(BaseActivity activity, String name) {
        if (activity.isPaused()) return;

        if (name == null) return;

        int resourceId = 0;
        try {
            // getIdentifier returns 0 for an unknown name, which the check below turns into a
            // silent return.
            resourceId = context.getResources().
                    getIdentifier(name, "raw", context.getPackageName());
        } catch (Resources.NotFoundException nfe) {
            timber.log.Timber.e(nfe);
        }

        if (resourceId == 0) return;

        if (!isEffectLoaded(resourceId)) return;
        playEffectSound(resourceId);
    }

    public void playMenuSelect(BaseActivity activity) {
        playUiSound(activity, R.raw.menu_select);
    }

    public void playPackSound(BaseActivity activity, EffectCategory category) {
        if (!category.isKnownCategory()) return;

        // The checks run in order and later matches overwrite earlier ones, so a category that is
        // both megapack and gods plays "gods". If none match, the name stays empty and nothing
        // plays.
        String soundName = "";
        if (category.isMegapack()) soundName = "allpack";
        if (category.isVillains()) soundName = "villainspack";
        if (category.isHeroes()) soundName = "heroespack";
        if (category.isGods()) soundName = "gods";
        if (category.isAnimorphs()) soundName = "animorphs";

        if (soundName.isEmpty()) return;

        playSoundByName(activity, soundName);
    }

    public void playSelectScene(BaseActivity activity) {
        playUiSound(activity, R.raw.select_scene);
    }

    public void playSuperPowerEffects(BaseActivity activity) {
        playUiSound(activity, R.raw.super_power_effects);
    }

    public void resumeMusicIfAllowed() {
        // Clears the pause block on every call, even when the music is not started.
        musicPauseBlocked = false;
        if (musicPlayer != null && musicActive && !musicSuspended) {
            musicPlayer.start();
        }
    }
}
