/*
 * Connects EffectsCarouselActivity's annotated fields and click methods to the inflated layout.
 * The constructor looks up each id in source and assigns the seven view fields. It gives the home,
 * restore, hamburger, cancel and six filter views click listeners that call back into the
 * activity, and keeps each of those views in a field here. unbind clears the activity's fields
 * once.
 */
package com.lorvelin.superpowerfx.view.carousel_activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.kujo.superpower.R;

/**
 * Binds views and click handlers for EffectsCarouselActivity; these fields are filled by
 * ButterKnife.bind in onCreate, before any other code there uses them.
 */
public class EffectsCarouselActivity_ViewBinding implements Unbinder {
    private EffectsCarouselActivity target;
    private View homeButtonView;
    private View restoreButtonView;
    private View hamburgerButtonView;
    private View cancelButtonView;
    private View filterAllView;
    private View filterHeroesView;
    private View filterVersusView;
    private View filterVillainsView;
    private View filterAnimorphsView;
    private View filterGodsView;

    /**
     * Uses ButterKnife's required lookups, which throw when the layout lacks an id, so a missing
     * view fails here instead of later as a null; each message names the field or method that
     * needed the view.
     */
    public EffectsCarouselActivity_ViewBinding(final EffectsCarouselActivity target, View source) {
        this.target = target;
        target.mCarouselRecyclerView = Utils.findRequiredViewAsType(source, R.id.carousel_recyclerView, "field 'mCarouselRecyclerView'", RecyclerView.class);
        target.mProgressLayout = Utils.findRequiredViewAsType(source, R.id.progressLayout, "field 'mProgressLayout'", RelativeLayout.class);
        target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
        View view = Utils.findRequiredView(source, R.id.home_button, "field 'mHomeButton' and method 'onHomeClicked'");
        // One lookup serves both the field and the click listener; castView checks that the view
        // is an ImageButton.
        target.mHomeButton = Utils.castView(view, R.id.home_button, "field 'mHomeButton'", ImageButton.class);
        this.homeButtonView = view;
        // DebouncingOnClickListener suppresses clicks fired in quick succession, so a double tap
        // reaches onHomeClicked once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onHomeClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.restore_button, "field 'mRestoreButton' and method 'onRestoreClicked'");
        target.mRestoreButton = Utils.castView(view, R.id.restore_button, "field 'mRestoreButton'", Button.class);
        this.restoreButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onRestoreClicked();
            }
        });
        // mSideMenu gets only a field, with no listener.
        target.mSideMenu = Utils.findRequiredView(source, R.id.side_menu_layout, "field 'mSideMenu'");
        view = Utils.findRequiredView(source, R.id.filter_menu_hamburger, "field 'mSideMenuHamburgerButton' and method 'onMenuShowClicked'");
        target.mSideMenuHamburgerButton = Utils.castView(view, R.id.filter_menu_hamburger, "field 'mSideMenuHamburgerButton'", ImageButton.class);
        this.hamburgerButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onMenuShowClicked(view);
            }
        });
        // The cancel button has no field; it is looked up only to route its clicks to
        // onCancelClicked.
        view = Utils.findRequiredView(source, R.id.cancel_button, "method 'onCancelClicked'");
        this.cancelButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onCancelClicked();
            }
        });
        // Each filter button passes the tapped view itself to onFilterClick, which switches on its
        // id.
        view = Utils.findRequiredView(source, R.id.filter_all_background, "method 'onFilterClick'");
        this.filterAllView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onFilterClick(view);
            }
        });
        view = Utils.findRequiredView(source, R.id.filter_heroes_background, "method 'onFilterClick'");
        this.filterHeroesView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onFilterClick(view);
            }
        });
        view = Utils.findRequiredView(source, R.id.filter_versus_background, "method 'onFilterClick'");
        this.filterVersusView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onFilterClick(view);
            }
        });
        view = Utils.findRequiredView(source, R.id.filter_villains_background, "method 'onFilterClick'");
        this.filterVillainsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onFilterClick(view);
            }
        });
        view = Utils.findRequiredView(source, R.id.filter_animorphs_background, "method 'onFilterClick'");
        this.filterAnimorphsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onFilterClick(view);
            }
        });
        view = Utils.findRequiredView(source, R.id.filter_gods_background, "method 'onFilterClick'");
        this.filterGodsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onFilterClick(view);
            }
        });
    }

    @Override
    public void unbind() {
        // The target is copied to a local and the field cleared first, so a second unbind throws
        // instead of clearing again.
        EffectsCarouselActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mCarouselRecyclerView = null;
        target.mProgressLayout = null;
        target.mProgressBar = null;
        target.mHomeButton = null;
        target.mRestoreButton = null;
        target.mSideMenu = null;
        target.mSideMenuHamburgerButton = null;
    }
}
