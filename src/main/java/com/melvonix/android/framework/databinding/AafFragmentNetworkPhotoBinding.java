package com.melvonix.android.framework.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.melvonix.android.framework.R;
import com.melvonix.android.framework.volley.BaseNetworkImageView;

/**
 * Binding for the aaf__fragment_network_photo layout. It exposes the image view, which is never
 * null.
 */
@SuppressWarnings("unchecked")
public abstract class AafFragmentNetworkPhotoBinding extends ViewDataBinding {
  @NonNull
  public final BaseNetworkImageView imageView;

  /**
   * The views arrive already located. _localFieldCount is forwarded to ViewDataBinding.
   */
  protected AafFragmentNetworkPhotoBinding(Object _bindingComponent, View _root, int _localFieldCount,
      BaseNetworkImageView imageView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imageView = imageView;
  }

  @NonNull
  public static AafFragmentNetworkPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static AafFragmentNetworkPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<AafFragmentNetworkPhotoBinding>inflateInternal(inflater, R.layout.aaf__fragment_network_photo, root, attachToRoot, component);
  }

  @NonNull
  public static AafFragmentNetworkPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static AafFragmentNetworkPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<AafFragmentNetworkPhotoBinding>inflateInternal(inflater, R.layout.aaf__fragment_network_photo, null, false, component);
  }

  /**
   * The view must be the root of an inflated aaf__fragment_network_photo layout.
   */
  public static AafFragmentNetworkPhotoBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static AafFragmentNetworkPhotoBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (AafFragmentNetworkPhotoBinding)bind(component, view, R.layout.aaf__fragment_network_photo);
  }
}
