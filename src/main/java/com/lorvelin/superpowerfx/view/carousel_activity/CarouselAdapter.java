/*
 * Shows the manager's current list of effect categories as carousel rows. Each row reuses one
 * inflated layout that holds views for every variant. onBindViewHolder picks a variant per entry,
 * and each bind method shows its own views, hides the rest and clears their images, because
 * recycled holders still carry the last row's state. The list lives in the shared EffectManager.
 * Each public mutator (refreshPurchases and the filters) changes it first and then calls
 * notifyDataSetChanged, so the row count and binding read the new contents.
 */
package com.lorvelin.superpowerfx.view.carousel_activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorvelin.superpowerfx.request.Effect;
import com.lorvelin.superpowerfx.request.EffectCategory;
import com.lorvelin.superpowerfx.util.EffectManager;
import com.kujo.superpower.R;

/**
 * Binds manager.getOrderedEffectCategories() by position. Each entry takes one of three layouts: a single unlocked
 * poster, a pack poster, or a locked pair.
 */
public class CarouselAdapter extends RecyclerView.Adapter<CarouselAdapter.CarouselViewHolder> {

    /**
     * Held for Glide image loads and passed to every manager call that sorts or filters.
     */
    private Context context;
    private EffectManager manager;

    CarouselAdapter(Context context, EffectManager manager) {
        this.context = context;
        this.manager = manager;
    }

    /**
     * Sorting must come before the notify, or rows would redraw against the old order.
     */
    public void refreshPurchases() {
        manager.sortEntries(context);
        notifyDataSetChanged();
    }
    @Override
    public CarouselViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.carousel_item, parent, false);

        return new CarouselViewHolder(root);
    }

    @Override
    public void onBindViewHolder(CarouselViewHolder holder, int position) {
        // The position indexes the same list whose size getItemCount reports, so the two stay
        // consistent only while every list change is followed by a notify.
        EffectCategory entry = manager.getOrderedEffectCategories().get(position);
        // A null second effect is tested first, so even an entry whose isKnownCategory() is true
        // gets the single unlocked poster when it has no second effect.
        if (entry.second == null) {
            bindUnlockedPoster(holder, entry.first);
        } else if (entry.isKnownCategory()) {
            bindPackPoster(holder, entry);
        } else {
            bindLockedPair(holder, entry);
        }
    }

    /**
     * Shows two locked effect posters plus the two-pack badge. The branch below replaces that with
     * a single pack poster when the first effect belongs to Gods or Animorphs.
     */
    private void bindLockedPair(CarouselViewHolder holder, EffectCategory entry) {
        Effect effect1 = entry.first;
        Effect effect2 = entry.second;
        holder.firstLockedPoster.setVisibility(View.VISIBLE);
        holder.secondLockedPoster.setVisibility(View.VISIBLE);
        holder.getTwoPack.setVisibility(View.VISIBLE);
        holder.unlockedPoster.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the pack poster in the layout pass while hiding it.
        holder.packPoster.setVisibility(View.INVISIBLE);
        //clear images
        holder.unlockedPoster.setImageDrawable(null);
        holder.packPoster.setImageDrawable(null);
        // set images
        com.bumptech.glide.Glide.with(context).load(effect1.drawableId).into(holder.firstLockedPoster);
        com.bumptech.glide.Glide.with(context).load(effect2.drawableId).into(holder.secondLockedPoster);
        com.bumptech.glide.Glide.with(context).load(R.drawable.get2pack).into(holder.getTwoPack);

        // This override hides the pair again, reusing packPoster for effect1's artwork and the
        // getTwoPack view for the one-pack price badge.
        if (effect1.isGods() || effect1.isAnimorphs()) {
            holder.packPoster.setVisibility(View.VISIBLE);
            holder.unlockedPoster.setVisibility(View.GONE);
            holder.firstLockedPoster.setVisibility(View.GONE);
            holder.secondLockedPoster.setVisibility(View.GONE);
            holder.getTwoPack.setVisibility(View.GONE);
            // clear images
            holder.unlockedPoster.setImageDrawable(null);
            holder.firstLockedPoster.setImageDrawable(null);
            holder.secondLockedPoster.setImageDrawable(null);
            holder.getTwoPack.setImageDrawable(null);
            // set packagImages
            com.bumptech.glide.Glide.with(context).load(effect1.drawableId).into(holder.packPoster);
            com.bumptech.glide.Glide.with(context).load(R.drawable.one_pack_price).into(holder.getTwoPack);
            // getTwoPack is made visible again after being hidden and cleared above, because it
            // now carries the price badge.
            holder.getTwoPack.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The checks below run in sequence and each match overwrites poster, so the last true check
     * wins. For example, an entry where both isHeroes() and isSpecial() hold gets specialpack. An
     * entry matching none keeps megapack.
     */
    private void bindPackPoster(CarouselViewHolder holder, EffectCategory entry) {
        holder.packPoster.setVisibility(View.VISIBLE);
        int poster = R.drawable.megapack;
        if (entry.isVillains()) {
            poster = R.drawable.villains;
        }
        if (entry.isHeroes()) {
            poster = R.drawable.heroes;
        }
        if (entry.isKamehameha()) {
            poster = R.drawable.kamehameha;
        }
        if (entry.isSpecial()) {
            poster = R.drawable.specialpack;
        }
        if (entry.isGods()) {
            poster = R.drawable.gods_pack;
        }
        if (entry.isAnimorphs()) {
            poster = R.drawable.animorphs_pack;
        }
        if (entry.isAdvertising()) {
            poster = R.drawable.advertising;
        }

        com.bumptech.glide.Glide.with(context).load(poster).into(holder.packPoster);
        holder.unlockedPoster.setVisibility(View.GONE);
        holder.firstLockedPoster.setVisibility(View.GONE);
        holder.secondLockedPoster.setVisibility(View.GONE);
        holder.getTwoPack.setVisibility(View.GONE);
        // clear images
        holder.unlockedPoster.setImageDrawable(null);
        holder.firstLockedPoster.setImageDrawable(null);
        holder.secondLockedPoster.setImageDrawable(null);
        holder.getTwoPack.setImageDrawable(null);
        // set onePackImage
        if (entry.isKamehameha()) {
            com.bumptech.glide.Glide.with(context).load(R.drawable.one_pack_price).into(holder.getTwoPack);
            holder.getTwoPack.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the first effect is used here; any second effect is ignored.
     */
    private void bindUnlockedPoster(CarouselViewHolder holder, Effect effect1) {
        com.bumptech.glide.Glide.with(context).load(effect1.drawableId).into(holder.unlockedPoster);
        holder.unlockedPoster.setVisibility(View.VISIBLE);
        holder.firstLockedPoster.setVisibility(View.GONE);
        holder.firstLockedPoster.setVisibility(View.GONE);
        holder.firstLockedPoster.setVisibility(View.GONE);
        holder.secondLockedPoster.setVisibility(View.GONE);
        holder.getTwoPack.setVisibility(View.GONE);
        holder.packPoster.setVisibility(View.GONE);
        // clear images
        holder.firstLockedPoster.setImageDrawable(null);
        holder.secondLockedPoster.setImageDrawable(null);
        holder.getTwoPack.setImageDrawable(null);
        holder.packPoster.setImageDrawable(null);
    }

    @Override
    public int getItemCount() {
        // Read live from the manager, so the count follows the latest sort or filter.
        return manager.getOrderedEffectCategories().size();

    }

    /**
     * Each filter method narrows the manager to one category: Animorphs, Gods, Heroes, Special or
     * Villains, and showAll shows all. The whole list is then refreshed.
     */
    public void showAnimorphsOnly() {
        manager.showAnimorphsOnly(context);
        notifyDataSetChanged();
    }

    public void showGodsOnly() {
        manager.showGodsOnly(context);
        notifyDataSetChanged();
    }

    public void showHeroesOnly() {
        manager.showHeroesOnly(context);
        notifyDataSetChanged();
    }

    public void showSpecialOnly() {
        manager.showSpecialOnly(context);
        notifyDataSetChanged();
    }

    public void showVillainsOnly() {
        manager.showVillainsOnly(context);
        notifyDataSetChanged();
    }

    public void showAll() {
        // Like the filters, this changes the manager's list with the stored context and then
        // redraws every row, because any row may have changed.
        manager.showAll(context);
        notifyDataSetChanged();
    }

    /**
     * ButterKnife.bind fills the annotated fields through the generated binding class. It runs in
     * the constructor, so the fields are set before any bind method touches them.
     */
    static class CarouselViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.unlocked_effect_poster) ImageView unlockedPoster;
        @BindView(R.id.first_locked_effect_poster) ImageView firstLockedPoster;
        @BindView(R.id.second_locked_effect_poster) ImageView secondLockedPoster;
        @BindView(R.id.get_two_pack) ImageView getTwoPack;
        @BindView(R.id.megapack_poster) ImageView packPoster;
        @BindView(R.id.carousel_item_root_relativeLayout) RelativeLayout rootLayout;

        CarouselViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
