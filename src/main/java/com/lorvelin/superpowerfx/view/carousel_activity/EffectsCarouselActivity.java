/*
 * Shows a horizontal carousel of effect categories and sends each tap down one of three paths:
 * opening an installed effect, fetching its files (a local copy for most premium effects, a
 * network download otherwise), or buying it through the billing library. The long jobs share one
 * progress overlay. disableControls and enableControls bracket those jobs. The downloader and copy
 * callbacks end in onDownloaded, onError or onNoSpace, which hide the overlay on the UI thread.
 * Purchase and restore state lives in billingReady, pendingEffect and restoreInProgress, which the
 * flows set and the billing callbacks read.
 */
package com.lorvelin.superpowerfx.view.carousel_activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;

import com.lorvelin.superpowerfx.media.assets.EffectFiles;
import com.lorvelin.superpowerfx.request.Effect;
import com.lorvelin.superpowerfx.request.EffectCategory;
import com.lorvelin.superpowerfx.util.EffectManager;
import com.lorvelin.superpowerfx.util.GlobalFlags;
import com.lorvelin.superpowerfx.util.IntentHelper;
import com.lorvelin.superpowerfx.util.SoundManager;
import com.lorvelin.superpowerfx.util2.EffectNames;
import com.lorvelin.superpowerfx.util2.StorageChecker;
import com.lorvelin.superpowerfx.util2.TouchDarkenListener;
import com.lorvelin.superpowerfx.util2.WindowUtil;
import com.lorvelin.superpowerfx.download.DownloadProgress;
import com.lorvelin.superpowerfx.download.EffectDownloader;
import com.lorvelin.superpowerfx.view.BaseActivity;
import com.lorvelin.superpowerfx.view.export.ShareLauncher;
import com.lorvelin.superpowerfx.view.carousel_activity.carousel.CarouselChildListener;
import com.lorvelin.superpowerfx.view.carousel_activity.carousel.CarouselClickHandler;
import com.lorvelin.superpowerfx.view.carousel_activity.carousel.CarouselLayoutManager;
import com.lorvelin.superpowerfx.view.carousel_activity.carousel.CarouselScrollListener;
import com.lorvelin.superpowerfx.view.record_video_activity.RecordVideoActivity;
import com.lorvelin.superpowerfx.view.select_effect_part.SelectEffectPartActivity;
import com.kujo.superpower.R;
import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

public class EffectsCarouselActivity extends BaseActivity implements BillingProcessor.IBillingHandler, EffectDownloader.DownloadCallback {

    /**
     * Filter button ids in the order that gives each filter its index; index 0, the "all" button,
     * matches the starting filterIndex and what selectAllFilter marks.
     */
    private static List<Integer> filterIds = new ArrayList<Integer>();

    static {
        filterIds.add(R.id.filter_all_background);
        filterIds.add(R.id.filter_heroes_background);
        filterIds.add(R.id.filter_villains_background);
        filterIds.add(R.id.filter_versus_background);
        filterIds.add(R.id.filter_animorphs_background);
        filterIds.add(R.id.filter_gods_background);
    }

    @BindView(R.id.side_menu_layout)
    View mSideMenu;

    @BindView(R.id.progressLayout)
    RelativeLayout mProgressLayout;

    @BindView(R.id.progress_bar)
    ProgressBar mProgressBar;

    @BindView(R.id.carousel_recyclerView)
    RecyclerView mCarouselRecyclerView;

    @BindView(R.id.filter_menu_hamburger)
    ImageButton mSideMenuHamburgerButton;

    @BindView(R.id.home_button)
    ImageButton mHomeButton;

    @BindView(R.id.restore_button)
    Button mRestoreButton;

    private BillingProcessor billing;
    private EffectDownloader downloader;
    private EffectManager effectsManager;
    /**
     * Set just before a purchase flow starts; the success callback onProductPurchased and the
     * 102 error path in onBillingError both read it, and onProductPurchased clears it afterwards.
     */
    private EffectCategory pendingEffect;
    private CarouselAdapter adapter;

    private boolean sideMenuOpen = false;
    /**
     * Index into filterIds of the selected filter button; onFilterClick uses it to clear that
     * button's selected state before marking the new one.
     */
    private int filterIndex = 0;
    /**
     * Becomes true only in onBillingInitialized; until then purchaseEffect does nothing but log.
     */
    private boolean billingReady = false;
    private boolean downloadStarted = false;
    /**
     * Set by onBackPressed when it cancels a running download, so error and no-space callbacks
     * that still arrive skip their dialogs.
     */
    private boolean cancelRequested = false;
    private boolean restorePending = false;
    /**
     * Created last in onCreate; the carousel's advertising entry checks it for null before use.
     */
    private ShareLauncher storeLauncher = null;
    /**
     * True from a successful owned-purchase load until resolveCombos reports back; while set,
     * carousel taps and new restores are ignored.
     */
    private boolean restoreInProgress = false;

    /**
     * Reverses disableControls and also makes the carousel visible.
     */
    private void enableControls() {
        mCarouselRecyclerView.setEnabled(true);
        mCarouselRecyclerView.setVisibility(View.VISIBLE);
        mRestoreButton.setEnabled(true);
        mHomeButton.setEnabled(true);
    }

    private void initBilling() {
        // This activity is passed as the handler, so billing results come back through
        // onBillingInitialized, onProductPurchased and onBillingError.
        billing = new BillingProcessor(this, getString(R.string.billing_id), this);
    }

    private void disableControls() {
        // Cleared at the start of each job, so a cancel from an earlier download doesn't silence
        // this job's error dialog.
        cancelRequested = false;
        mCarouselRecyclerView.setEnabled(false);
        mRestoreButton.setEnabled(false);
        mHomeButton.setEnabled(false);
    }

    private void setProgressClickBlocker() {
        // Consume taps so they don't reach the views under the progress overlay.
        findViewById(R.id.progressLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    /**
     * Prepares an effect's files without the network: a synchronous step, then an asynchronous
     * copy whose callbacks move the progress bar and end in onDownloaded or onError, the same
     * endings a network download reaches.
     */
    private void prepareLocalEffect(Effect effect) {
        disableControls();
        mProgressBar.setProgress(0);
        mProgressLayout.setVisibility(View.VISIBLE);
        EffectFiles.prepareEffectSync(getApplicationContext(), effect);
        int fileCount = EffectFiles.prepareEffectAsync(getApplicationContext(), new EffectFiles.CopyCallback() {
            @Override
            public void onSuccess() {
                EffectsCarouselActivity.this.onDownloaded(effect);
            }

            @Override
            public void onFailure(String message) {
                EffectsCarouselActivity.this.onError();
            }

            @Override
            public void onProgress() {
                // Each callback is one copied file; with the file count from prepareEffectAsync as
                // the max, the bar is full after the last file.
                mProgressBar.setProgress(mProgressBar.getProgress() + 1);
            }
        }, effect);
        // The max is the file count returned by prepareEffectAsync, so it is only known once the
        // async copy has been started.
        mProgressBar.setMax(fileCount);
    }

    /**
     * With no free space only a dialog appears and the controls stay enabled. Otherwise the
     * overlay is shown and a new EffectDownloader starts with this activity as its callback. The
     * non-null downloader field is what lets onBackPressed cancel it.
     */
    private void startEffectDownload(Effect effect) {
        if (StorageChecker.hasFreeSpace(getApplicationContext())) {
            disableControls();
            setProgressClickBlocker();
            mProgressBar.setProgress(0);
            mProgressLayout.setVisibility(View.VISIBLE);

            downloader = new EffectDownloader(this);
            downloader.download(effect);
        } else {
            showMessageDialog(R.string.space_error_header, R.string.space_error_message);
        }
    }

    /**
     * Returns silently when the effect's files are not ready, so a finished job can call it
     * without checking first.
     */
    private void openEffect(Effect effect) {
        if (!EffectFiles.isEffectReady(effect)) {
            return;
        }
        GlobalFlags.flowFinished = false;
        Intent intent;
        // Effects in the "oreo" category skip part selection: music is paused and
        // RecordVideoActivity opens directly with the effect's primary part; every other effect
        // goes to SelectEffectPartActivity first.
        if (effect.category.equals("oreo")) {
            SoundManager.getInstance().pauseMusic();
            intent = IntentHelper.newIntent(this, RecordVideoActivity.class);
            intent.putExtra("part", effect.primaryPart);
        } else {
            intent = IntentHelper.newIntent(this, SelectEffectPartActivity.class);
        }
        intent.putExtra("effect", effect);
        startActivity(intent);
    }

    /**
     * The adapter is built over the shared EffectManager, and the click handler treats a carousel
     * position as an index into getOrderedEffectCategories.
     */
    private void setupCarousel() {
        adapter = new CarouselAdapter(getApplicationContext(), effectsManager);
        CarouselLayoutManager layoutManager = new CarouselLayoutManager(getApplicationContext(), RecyclerView.HORIZONTAL, false);
        layoutManager.setChildListener(new CarouselChildListener());

        mCarouselRecyclerView.setLayoutManager(layoutManager);
        mCarouselRecyclerView.setHasFixedSize(true);
        mCarouselRecyclerView.setAdapter(adapter);
        mCarouselRecyclerView.addOnScrollListener(new CarouselScrollListener(this));

        CarouselClickHandler.attachClickListener(new CarouselClickHandler.CarouselClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, CarouselLayoutManager layoutManager, View view) {
                // Taps are dropped while a restore resolves, since its callback refreshes the
                // adapter afterwards.
                if (restoreInProgress) {
                    return;
                }

                int position = recyclerView.getChildAdapterPosition(view);

                SoundManager.getInstance().playMenuSelect(EffectsCarouselActivity.this);
                EffectCategory entry = effectsManager.getOrderedEffectCategories().get(position);
                // An entry with no second element holds a single effect in first. An open side
                // menu is closed through the hamburger button's own click, which toggles it shut,
                // and then the effect is opened or fetched. Entries with a second element are
                // either the advertising slot, which opens a store page, or a purchasable pack.
                if (entry.second == null) {
                    if (mSideMenu.getVisibility() == View.VISIBLE) {
                        mSideMenuHamburgerButton.performClick();
                    }
                    if (isEffectInstalled(entry.first)) {
                        openEffect(entry.first);
                    } else {
                        chooseEffectAction(entry.first);
                    }
                } else if (entry.isAdvertising()) {
                    if (storeLauncher != null) {
                        storeLauncher.openStore("com.example.SuperPowerFXUnity");
                    }
                } else {
                    purchaseEffect(entry);
                }
            }
        }, mCarouselRecyclerView, layoutManager);
        // Starts positioned on the effect EffectManager reports as selected.
        mCarouselRecyclerView.smoothScrollToPosition(effectsManager.getSelectedEffect());
    }

    /**
     * Marks the "all" button to match filterIndex 0; showAll is the same call the "all" filter
     * makes.
     */
    private void selectAllFilter() {
        ImageButton imageButton = mSideMenu.findViewById(R.id.filter_all_background);
        adapter.showAll();
        imageButton.setSelected(true);
    }

    private boolean isEffectInstalled(Effect effect) {
        return EffectFiles.isEffectReady(effect);
    }

    /**
     * Premium effects other than the one named "Laser Cannon" are prepared locally with a per-file
     * progress bar; that one and every non-premium effect are downloaded.
     */
    private void chooseEffectAction(final Effect effect) {
        if (effect.premium && !effect.effectName.equals("Laser Cannon")) {
            prepareLocalEffect(effect);
        } else {
            startEffectDownload(effect);
        }
    }

    /**
     * Mirrors the button's press state onto a separate image.
     */
    private void bindPressFeedback(Button button, int pressImageId) {
        final ImageView pressImage = findViewById(pressImageId);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    pressImage.setPressed(true);
                } else if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    pressImage.setPressed(false);
                }
                // Returning false leaves the event to the button, so its click handling still
                // runs.
                return false;
            }
        });
    }

    /**
     * Loads owned purchases; on success resolveCombos runs against billing, and its result decides
     * whether the selection count and list are refreshed. A failed load changes nothing.
     */
    private void restorePurchases() {
        if (restoreInProgress) {
            return;
        }

        billing.loadOwnedPurchasesFromGoogleAsync(new BillingProcessor.IPurchasesResponseListener() {
            private void refreshList() {
                adapter.refreshPurchases();
                mCarouselRecyclerView.smoothScrollToPosition(effectsManager.getSelectedEffect());
            }

            // On a true result the selection count is updated and the adapter refresh and
            // re-scroll are posted to the UI thread; restoreInProgress is cleared either way,
            // which re-enables carousel taps.
            private void onRestoreResult(boolean result) {
                if (result) {
                    effectsManager.countSelected(EffectsCarouselActivity.this);
                    runOnUiThread(() -> refreshList());
                }
                restoreInProgress = false;
            }

            @Override
            public void onPurchasesSuccess() {
                // Set before resolveCombos so taps stay blocked for the whole resolution.
                restoreInProgress = true;
                effectsManager.resolveCombos(billing, (result) -> onRestoreResult(result), getApplicationContext());
            }

            @Override
            public void onPurchasesError() {
            }
        });
    }

    /**
     * An empty packId or billing that has not yet reported ready (onBillingInitialized) stops here with only a log
     * entry. If hasComboName matches, the entry is unlocked locally with no purchase flow.
     */
    private void purchaseEffect(EffectCategory entry) {
        String packId = EffectNames.buildName(entry);
        if (packId.isEmpty()) {
            Timber.d("Wrong packId");
        } else if (!billingReady) {
            Timber.d("Billing not initialized or Play Market unavailable");
        } else {
            // billingReady only says initialization happened once; the live connection is checked
            // here so a dropped connection gets the market dialog instead of a purchase attempt.
            if (!billing.isConnected()) {
                showMessageDialog(R.string.market_unavailable_header, R.string.market_unavailable_message);
            } else {
                if (effectsManager.hasComboName(EffectNames.buildName(entry), billing)) {
                    effectsManager.unlockEffect(entry, getApplicationContext());
                    adapter.refreshPurchases();
                } else {
                    // Stored before billing.purchase because the result arrives asynchronously in
                    // onProductPurchased or onBillingError, which need to know which entry was
                    // being bought.
                    pendingEffect = entry;
                    billing.purchase(this, packId);
                }
            }
        }
    }

    private void hideProgress() {
        enableControls();
        mProgressLayout.setVisibility(View.GONE);
    }

    @Override
    public void onProgress(DownloadProgress progress) {
        // The max is reset from every report, so the bar follows the downloader's current total
        // rather than a fixed value.
        mProgressBar.setMax(progress.getTotal());
        mProgressBar.setProgress(progress.getDownloaded());
    }

    @Override
    public void onDownloadStarted() {
        downloadStarted = true;
    }

    @Override
    public void onNoSpace() {
        // Cleared first so a later back press leaves the screen instead of trying to cancel a
        // finished job.
        downloader = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                if (cancelRequested) {
                    return;
                }
                showMessageDialog(R.string.space_error_header, R.string.space_error_message);
            }
        });
    }

    @Override
    public void onProductPurchased(String string, PurchaseInfo purchase2) {
        SoundManager.getInstance().playAwesomeSound(this);
        Timber.d("Purchase success!");

        // The checks run in this order, so an entry for which several predicates hold takes the
        // first matching branch; only entries matching none are unlocked singly.
        if (pendingEffect.isMegapack()) {
            effectsManager.showHeroesAndVillains(getApplicationContext());
        } else if (pendingEffect.isHeroes()) {
            effectsManager.showHeroes(getApplicationContext());
        } else if (pendingEffect.isVillains()) {
            effectsManager.showVillains(getApplicationContext());
        } else if (pendingEffect.isSpecial()) {
            effectsManager.showSpecial(getApplicationContext());
        } else if (pendingEffect.isKamehameha()) {
            effectsManager.unlockKamehameha(getApplicationContext());
        } else if (pendingEffect.isGods()) {
            effectsManager.showGods(getApplicationContext());
        } else if (pendingEffect.isAnimorphs()) {
            effectsManager.showAnimorphs(getApplicationContext());
        } else {
            effectsManager.unlockEffect(pendingEffect, getApplicationContext());
        }

        adapter.refreshPurchases();
        // Scrolls using pendingEffect before the next line clears it, so these two steps can't
        // swap.
        mCarouselRecyclerView.smoothScrollToPosition(effectsManager.findEffect(pendingEffect));
        pendingEffect = null;
    }

    @Override
    public void onBackPressed() {
        SoundManager.getInstance().playInterfaceBeep(this);
        // While a download runs, back cancels it and restores the controls instead of leaving; the
        // next back press, with downloader null, records the selection count and closes the
        // activity.
        if (downloader != null) {
            cancelRequested = true;
            downloader.cancel();
            downloader = null;
            hideProgress();
        } else {
            effectsManager.countSelected(this);
            super.onBackPressed();
        }
    }

    @OnClick
    public void onCancelClicked() {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_effects_carousel);
        // Binding must come before the calls below, which use the bound views.
        ButterKnife.bind(this);
        bindPressFeedback(mRestoreButton, R.id.restore_button_background);
        effectsManager = EffectManager.getInstance();
        initBilling();
        setupCarousel();
        // Needs the adapter that setupCarousel creates, so these two calls keep this order.
        selectAllFilter();
        storeLauncher = new ShareLauncher(this);
    }

    @Override
    protected void onDestroy() {
        if (billing != null) {
            billing.release();
        }
        if (downloader != null) {
            downloader.cancel();
        }
        super.onDestroy();
    }

    /**
     * Tapping the already-selected filter only beeps. Otherwise the button at filterIndex is
     * deselected, the tapped one selected, filterIndex moved to its position in filterIds, and the
     * adapter shows that subset. Example: with "all" selected (index 0), tapping villains
     * deselects "all", sets filterIndex to 2 and calls showVillainsOnly.
     */
    @OnClick
    public void onFilterClick(View view) {
        SoundManager.getInstance().playInterfaceBeep(this);
        if (view.isSelected()) {
            return;
        }
        mSideMenu.findViewById(filterIds.get(filterIndex)).setSelected(false);
        view.setSelected(true);

        if (filterIndex == filterIds.indexOf(view.getId())) {
            filterIndex = 0;
        } else {
            filterIndex = filterIds.indexOf(view.getId());
        }

        disableControls();
        switch (view.getId()) {
            case R.id.filter_all_background:
                adapter.showAll();
                break;
            case R.id.filter_animorphs_background:
                adapter.showAnimorphsOnly();
                break;
            case R.id.filter_gods_background:
                adapter.showGodsOnly();
                break;
            case R.id.filter_heroes_background:
                adapter.showHeroesOnly();
                break;
            // The versus button maps to showSpecialOnly.
            case R.id.filter_versus_background:
                adapter.showSpecialOnly();
                break;
            case R.id.filter_villains_background:
                adapter.showVillainsOnly();
                break;
        }
        // Any running scroll is stopped so the carousel recenters on the selected effect within
        // the new item set.
        mCarouselRecyclerView.stopScroll();
        mCarouselRecyclerView.smoothScrollToPosition(effectsManager.getSelectedEffect());
        enableControls();
    }

    @OnClick
    public void onHomeClicked() {
        onBackPressed();
    }

    @OnClick
    public void onMenuShowClicked(View view) {
        SoundManager.getInstance().playInterfaceBeep(this);
        // The compound XOR flips sideMenuOpen and yields the new value, so the button's selected
        // state and the menu's visibility always agree; from closed, one tap gives true, selected
        // and VISIBLE.
        view.setSelected(sideMenuOpen ^= true);
        mSideMenu.setVisibility(sideMenuOpen ? View.VISIBLE : View.GONE);
        // Moves the button to the top of its parent's child order; the relayout and redraw apply
        // the new order.
        view.bringToFront();
        ((View)view.getParent()).requestLayout();
        ((View)view.getParent()).invalidate();
    }

    @OnClick
    public void onRestoreClicked() {
        SoundManager.getInstance().playInterfaceBeep(this);
        // Unlike purchaseEffect, this checks the library's own initialized flag rather than
        // billingReady.
        if (billing.isInitialized() && billing.isConnected()) {
            restorePurchases();
        } else {
            showMessageDialog(R.string.market_unavailable_header, R.string.market_unavailable_message);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SoundManager.getInstance().playChooseYourPower(this);
        SoundManager.getInstance().resumeMusicIfAllowed();
        // Immersive mode, the sounds and the touch listener are applied on every resume, not only
        // at creation.
        WindowUtil.setImmersive(this);
        mSideMenuHamburgerButton.setOnTouchListener(new TouchDarkenListener(this));
    }

    /**
     * Code 101 shows the market dialog and 102 starts the purchase again for pendingEffect; every
     * code is also reported through Timber.
     */
    @Override
    public void onBillingError(int errorCode, Throwable error) {
        if (errorCode == 101) {
            showMessageDialog(R.string.market_unavailable_header, R.string.market_unavailable_message);
        }
        Timber.e(error);
        Timber.d("Error", "Billing error");
        if (errorCode == 102) {
            String packId = EffectNames.buildName(pendingEffect);
            billing.purchase(this, packId);
        }
    }

    @Override
    public void onBillingInitialized() {
        billingReady = true;
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    /**
     * Also reached from the local copy's success callback in prepareLocalEffect.
     */
    @Override
    public void onDownloaded(Effect effect) {
        downloader = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                // The effect opens only if the activity isn't paused; otherwise the job ends with
                // just the overlay hidden.
                if (!isPaused()) {
                    openEffect(effect);
                }
            }
        });
    }

    @Override
    public void onError() {
        downloader = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                // A cancel from back press ends silently; any other failure shows the download
                // error dialog.
                if (cancelRequested) {
                    return;
                }
                showMessageDialog(R.string.download_error_header, R.string.download_error_message);
            }
        });
    }
}
