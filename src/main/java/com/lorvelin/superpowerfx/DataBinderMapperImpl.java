/*
 * Maps layout resource ids to data binding classes. A static SparseIntArray turns the one known
 * layout id into a local constant, and getDataBinder checks the root view's tag before it builds
 * EffectSceneBindingImpl. collectDependencies returns the androidx base adapters mapper as its
 * only dependency.
 */
package com.lorvelin.superpowerfx;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lorvelin.superpowerfx.binding.EffectSceneBindingImpl;
import com.kujo.superpower.R;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_ACTIVITYSELECTEFFECTPART = 1;

  private static final SparseIntArray layoutIds = new SparseIntArray(1);

  static {
    layoutIds.put(R.layout.activity_select_effect_part, LAYOUT_ACTIVITYSELECTEFFECTPART);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // SparseIntArray.get returns 0 for an unknown key, which is why the local constant starts at 1
    // and the test is > 0. Any other layout id falls through to return null.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYSELECTEFFECTPART: {
          // The tag must name this exact layout with the _0 suffix; a known layout carrying a
          // wrong tag throws rather than returning null.
          if ("layout/activity_select_effect_part_0".equals(tag)) {
            return new EffectSceneBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_select_effect_part is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // The array form never builds a binding: it returns null, or throws when the known layout's
    // first view has no tag.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }
}
