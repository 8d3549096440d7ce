/*
 * Declares the data-binding base for an effect scene layout. It holds final references to the
 * layout's root, three buttons, two frame containers and a check box, all handed in once by a
 * subclass constructor, plus an effect variable that subclasses store through setEffect.
 */
package com.lorvelin.superpowerfx.binding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.lorvelin.superpowerfx.request.Effect;

public abstract class EffectSceneBinding extends ViewDataBinding {

    /**
     * Written by subclass implementations of setEffect; this base class never reads it.
     */
    protected Effect effect;
    public final Button aButton;
    public final ConstraintLayout rootLayout;
    public final Button bButton;
    public final Button backButton;
    public final FrameLayout partAContainer;
    public final FrameLayout partBContainer;
    public final CheckBox musicSwitch;

    protected EffectSceneBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                 Button aButton, ConstraintLayout rootLayout, Button bButton,
                                 Button backButton, FrameLayout partAContainer,
                                 FrameLayout partBContainer, CheckBox musicSwitch) {
        // The binding component, root view and local field count go to ViewDataBinding unchanged;
        // the view fields are assigned after it.
        super(_bindingComponent, _root, _localFieldCount);
        this.aButton = aButton;
        this.rootLayout = rootLayout;
        this.bButton = bButton;
        this.backButton = backButton;
        this.partAContainer = partAContainer;
        this.partBContainer = partBContainer;
        this.musicSwitch = musicSwitch;
    }

    public abstract void setEffect(Effect effect);


}
