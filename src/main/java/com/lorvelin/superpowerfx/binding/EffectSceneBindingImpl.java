/*
 * Implements the effect scene binding by letting ViewDataBinding.mapBindings collect the layout's
 * views into a seven-slot array, casting each slot into the base-class fields, and tracking a
 * dirty flag under the instance lock. Marking it dirty requests a rebind, but executeBindings only
 * clears the flag, so no view is updated from the stored effect.
 */
package com.lorvelin.superpowerfx.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lorvelin.superpowerfx.request.Effect;
import com.kujo.superpower.R;

public class EffectSceneBindingImpl extends EffectSceneBinding {

    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Maps view ids to slots in the bindings array; slot 0, absent here, is read as the root
     * layout, so the 7 slots cover indices 0 to 6.
     */
    private static final SparseIntArray viewIdMap = new SparseIntArray();
    static {
        viewIdMap.put(R.id.partAPreviewContainer, 1);
        viewIdMap.put(R.id.partBPreviewContainer, 2);
        viewIdMap.put(R.id.a_button, 3);
        viewIdMap.put(R.id.b_button, 4);
        viewIdMap.put(R.id.back_button, 5);
        viewIdMap.put(R.id.scene_music_switch, 6);
    }

    /**
     * Starts at -1, every bit set, so hasPendingBindings reports true until the first
     * executeBindings clears it.
     */
    private long dirtyFlags = -1;

    public EffectSceneBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, includes, viewIdMap));
    }

    private EffectSceneBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (Button) bindings[3]
                , (ConstraintLayout) bindings[0]
                , (Button) bindings[4]
                , (Button) bindings[5]
                , (FrameLayout) bindings[1]
                , (FrameLayout) bindings[2]
                , (CheckBox) bindings[6]
        );
        // Clears the root layout's tag before setRootTag stores this binding on the root view.
        rootLayout.setTag(null);
        setRootTag(root);
        markDirty();
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            dirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return dirtyFlags != 0;
        }
    }

    @Override
    public void setEffect(Effect effect) {
        // Stores the effect without marking anything dirty, so no rebind is requested.
        this.effect = effect;
    }

    public void markDirty() {
        synchronized(this) {
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }
}
