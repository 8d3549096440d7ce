/*
 * Wires HomeActivity's views and click handlers. The constructor looks up each view by ID under
 * the given root, casts it into the matching activity field, and gives the clickable ones a
 * DebouncingOnClickListener that calls onButtonClicked or onInfoOkClicked. The clickable views are
 * kept here as well, while unbind clears the activity's fields and refuses a second call.
 */
package com.lorvelin.superpowerfx.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.kujo.superpower.R;

public class HomeActivity_ViewBinding implements Unbinder {
  private HomeActivity target;

  private View infoCheckboxView;

  private View muteCheckBoxView;

  private View rootLayoutView;

  private View privacyButtonView;

  private View infoOkButtonView;

  public HomeActivity_ViewBinding(final HomeActivity target, View view) {
    this.target = target;
    // findRequiredView throws if the ID is missing from the layout. The description string names
    // the field and method in that error message.
    View view2 = Utils.findRequiredView(view, R.id.info_checkbox, "field 'mInfoCheckbox' and method 'onButtonClicked'");
    target.mInfoCheckbox = Utils.castView(view2, R.id.info_checkbox, "field 'mInfoCheckbox'", ToggleButton.class);
    this.infoCheckboxView = view2;
    // ButterKnife's debouncing listener drops repeat clicks that arrive in quick succession before
    // forwarding to the activity.
    view2.setOnClickListener(new DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.onButtonClicked(v);
          }
        });
    // Not clickable, so only the field is filled and no view is kept here.
    target.mStartButton = Utils.findRequiredViewAsType(view, R.id.start_button, "field 'mStartButton'", ImageView.class);
    view2 = Utils.findRequiredView(view, R.id.mute_checkBox, "field 'mMuteCheckBox' and method 'onButtonClicked'");
    target.mMuteCheckBox = Utils.castView(view2, R.id.mute_checkBox, "field 'mMuteCheckBox'", ToggleButton.class);
    this.muteCheckBoxView = view2;
    view2.setOnClickListener(new DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.onButtonClicked(v);
          }
        });
    target.mInfoPanel = Utils.findRequiredViewAsType(view, R.id.info_panel, "field 'mInfoPanel'", RelativeLayout.class);
    view2 = Utils.findRequiredView(view, R.id.root_layout, "field 'rootLayout' and method 'onButtonClicked'");
    target.rootLayout = Utils.castView(view2, R.id.root_layout, "field 'rootLayout'", ConstraintLayout.class);
    this.rootLayoutView = view2;
    view2.setOnClickListener(new DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.onButtonClicked(v);
          }
        });
    // This button has no activity field, so only the view reference and its listener are set.
    view2 = Utils.findRequiredView(view, R.id.privacy_button, "method 'onButtonClicked'");
    this.privacyButtonView = view2;
    view2.setOnClickListener(new DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.onButtonClicked(v);
          }
        });
    // Goes to onInfoOkClicked, which takes no view argument, unlike the other four clicks.
    view2 = Utils.findRequiredView(view, R.id.info_ok_button, "method 'onInfoOkClicked'");
    this.infoOkButtonView = view2;
    view2.setOnClickListener(new DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.onInfoOkClicked();
          }
        });
  }

  @Override
  public void unbind() {
    HomeActivity target = this.target;
    // A second call throws, because target is nulled on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only the activity's five view fields are cleared here.
    target.mInfoCheckbox = null;
    target.mStartButton = null;
    target.mMuteCheckBox = null;
    target.mInfoPanel = null;
    target.rootLayout = null;
  }
}
