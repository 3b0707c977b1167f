package com.galritro.apac.common;

import android.util.SparseArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * The common module's data-binding mapper: it has no layouts, so it binds nothing and only names
 * the ids in this module's BR.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * This module has no layouts, so every layout id maps to no binding and both overloads return
   * null.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // An id missing from the table below gives null.
    return InnerBrLookup.sKeys.get(localId);
  }

  private static class InnerBrLookup {
    /**
     * The initial capacity of 4 matches the four BR ids put below.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(4);

    static {
      sKeys.put(BR._all, "_all");
      sKeys.put(BR.TNOnClickHandler, "TNOnClickHandler");
      sKeys.put(BR.TNRecyclerItem, "TNRecyclerItem");
      sKeys.put(BR.TNViewModel, "TNViewModel");
    }
  }
}
