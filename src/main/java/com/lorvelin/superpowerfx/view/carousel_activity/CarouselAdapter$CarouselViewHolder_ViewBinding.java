/*
 * Fills the six view fields of a carousel view holder by looking each one up by id in the inflated
 * item view, with the expected view type checked. unbind() later sets the same fields back to
 * null. Binding and unbinding therefore form a pair for each holder.
 */
package com.lorvelin.superpowerfx.view.carousel_activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.kujo.superpower.R;

public class CarouselAdapter$CarouselViewHolder_ViewBinding implements Unbinder {
  private CarouselAdapter.CarouselViewHolder target;

  /**
   * ButterKnife's findRequiredViewAsType throws when the id is missing from source or the view is
   * of another type, so a layout missing any of these ids fails here at construction.
   */
  public CarouselAdapter$CarouselViewHolder_ViewBinding(CarouselAdapter.CarouselViewHolder target, View source) {
    this.target = target;

    target.unlockedPoster = Utils.findRequiredViewAsType(source, R.id.unlocked_effect_poster, "field 'unlockedPoster'", ImageView.class);
    target.firstLockedPoster = Utils.findRequiredViewAsType(source, R.id.first_locked_effect_poster, "field 'firstLockedPoster'", ImageView.class);
    target.secondLockedPoster = Utils.findRequiredViewAsType(source, R.id.second_locked_effect_poster, "field 'secondLockedPoster'", ImageView.class);
    target.getTwoPack = Utils.findRequiredViewAsType(source, R.id.get_two_pack, "field 'getTwoPack'", ImageView.class);
    target.packPoster = Utils.findRequiredViewAsType(source, R.id.megapack_poster, "field 'packPoster'", ImageView.class);
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.carousel_item_root_relativeLayout, "field 'rootLayout'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    CarouselAdapter.CarouselViewHolder target = this.target;
    // Clearing target first makes a second unbind() call hit this check instead of silently
    // passing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.unlockedPoster = null;
    target.firstLockedPoster = null;
    target.secondLockedPoster = null;
    target.getTwoPack = null;
    target.packPoster = null;
    target.rootLayout = null;
  }
}
