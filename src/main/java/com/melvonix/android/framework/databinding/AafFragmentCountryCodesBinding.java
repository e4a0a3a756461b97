/*
 * Typed data-binding handle for the aaf__fragment_country_codes layout, exposing its RecyclerView
 * and its placeholderContainer FrameLayout as public final fields. The inflate and bind entry
 * points come in pairs. The short form supplies DataBindingUtil.getDefaultComponent() and calls
 * the long form. The long form asks ViewDataBinding to inflate or bind against the layout id and
 * returns the concrete subclass typed as this class.
 */
package com.melvonix.android.framework.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.melvonix.android.framework.R;

@SuppressWarnings("unchecked")
public abstract class AafFragmentCountryCodesBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout placeholderContainer;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Both views arrive already resolved by the concrete subclass and are stored unchanged.
   */
  protected AafFragmentCountryCodesBinding(Object _bindingComponent, View _root,
      int _localFieldCount, FrameLayout placeholderContainer, RecyclerView recyclerView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.placeholderContainer = placeholderContainer;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public static AafFragmentCountryCodesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot false, root supplies layout parameters without the view being added to it;
    // with true, the view is added immediately.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static AafFragmentCountryCodesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<AafFragmentCountryCodesBinding>inflateInternal(inflater, R.layout.aaf__fragment_country_codes, root, attachToRoot, component);
  }

  @NonNull
  public static AafFragmentCountryCodesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static AafFragmentCountryCodesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null root and false, so the returned view is unattached and has no layout
    // parameters from a parent.
    return ViewDataBinding.<AafFragmentCountryCodesBinding>inflateInternal(inflater, R.layout.aaf__fragment_country_codes, null, false, component);
  }

  public static AafFragmentCountryCodesBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static AafFragmentCountryCodesBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Returns the binding for a view already inflated from this layout; the cast fails if the view
    // came from a different layout.
    return (AafFragmentCountryCodesBinding)bind(component, view, R.layout.aaf__fragment_country_codes);
  }
}
