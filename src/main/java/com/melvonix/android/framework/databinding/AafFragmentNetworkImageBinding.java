package com.melvonix.android.framework.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.melvonix.android.framework.R;
import com.melvonix.android.framework.volley.BaseNetworkImageView;

/**
 * Binding for the aaf__fragment_network_image layout. It exposes the image, the click overlay and
 * the title block, and none is ever null.
 */
@SuppressWarnings("unchecked")
public abstract class AafFragmentNetworkImageBinding extends ViewDataBinding {
  @NonNull
  public final BaseNetworkImageView imageView;

  @NonNull
  public final TextView subtitleTextView;

  @NonNull
  public final LinearLayout titleContainer;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final View viewClick;

  /**
   * The views arrive already located. _localFieldCount is forwarded to ViewDataBinding.
   */
  protected AafFragmentNetworkImageBinding(Object _bindingComponent, View _root, int _localFieldCount,
      BaseNetworkImageView imageView, TextView subtitleTextView, LinearLayout titleContainer, TextView titleTextView, View viewClick) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imageView = imageView;
    this.subtitleTextView = subtitleTextView;
    this.titleContainer = titleContainer;
    this.titleTextView = titleTextView;
    this.viewClick = viewClick;
  }

  @NonNull
  public static AafFragmentNetworkImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static AafFragmentNetworkImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<AafFragmentNetworkImageBinding>inflateInternal(inflater, R.layout.aaf__fragment_network_image, root, attachToRoot, component);
  }

  @NonNull
  public static AafFragmentNetworkImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static AafFragmentNetworkImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<AafFragmentNetworkImageBinding>inflateInternal(inflater, R.layout.aaf__fragment_network_image, null, false, component);
  }

  /**
   * The view must be the root of an inflated aaf__fragment_network_image layout.
   */
  public static AafFragmentNetworkImageBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static AafFragmentNetworkImageBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (AafFragmentNetworkImageBinding)bind(component, view, R.layout.aaf__fragment_network_image);
  }
}
