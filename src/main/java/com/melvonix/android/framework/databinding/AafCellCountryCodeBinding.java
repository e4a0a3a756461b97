/*
 * Typed data-binding handle for the aaf__cell_country_code layout, giving direct access to its
 * code and name TextViews. Each convenience inflate or bind overload supplies
 * DataBindingUtil.getDefaultComponent() and forwards to the overload that takes a component. Those
 * overloads pass the layout resource id to ViewDataBinding, which builds or looks up the concrete
 * binding. The two view references are fixed at construction and never reassigned.
 */
package com.melvonix.android.framework.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.melvonix.android.framework.R;

@SuppressWarnings("unchecked")
public abstract class AafCellCountryCodeBinding extends ViewDataBinding {
  @NonNull
  public final TextView codeTextView;

  @NonNull
  public final TextView nameTextView;

  /**
   * The concrete subclass resolves the two TextViews from the inflated hierarchy and passes them
   * here, along with the root and the local field count.
   */
  protected AafCellCountryCodeBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView codeTextView, TextView nameTextView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.codeTextView = codeTextView;
    this.nameTextView = nameTextView;
  }

  @NonNull
  public static AafCellCountryCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static AafCellCountryCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Root and attachToRoot go to the inflater unchanged; with attachToRoot false, the caller
    // still has to add the result to a parent.
    return ViewDataBinding.<AafCellCountryCodeBinding>inflateInternal(inflater, R.layout.aaf__cell_country_code, root, attachToRoot, component);
  }

  @NonNull
  public static AafCellCountryCodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static AafCellCountryCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<AafCellCountryCodeBinding>inflateInternal(inflater, R.layout.aaf__cell_country_code, null, false, component);
  }

  public static AafCellCountryCodeBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static AafCellCountryCodeBinding bind(@NonNull View view, @Nullable Object component) {
    // Reuses an existing view hierarchy instead of inflating; the cast assumes the view was
    // inflated from this layout.
    return (AafCellCountryCodeBinding)bind(component, view, R.layout.aaf__cell_country_code);
  }
}
