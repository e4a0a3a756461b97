/*
 * Resolves androidx data binding objects for the eleven layouts listed here. A layout resource id
 * is first turned into a local number through INTERNAL_LAYOUT_ID_LOOKUP. The root view's tag is
 * then checked against the expected "layout/<name>_0" string before the matching BindingImpl is
 * built. getLayoutId works the other way, from tag string to resource id through
 * InnerLayoutIdLookup, and convertBrIdToString maps binding variable ids through InnerBrLookup.
 * All tables are filled once in static initializers and only read afterwards.
 */
package com.melvonix.android.framework;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melvonix.android.framework.databinding.AafActivityCountryCodesBindingImpl;
import com.melvonix.android.framework.databinding.AafCellCountryCodeBindingImpl;
import com.melvonix.android.framework.databinding.AafCellSearchPlaceholderBindingImpl;
import com.melvonix.android.framework.databinding.AafFragmentCountryCodesBindingImpl;
import com.melvonix.android.framework.databinding.AafFragmentNetworkImageBindingImpl;
import com.melvonix.android.framework.databinding.AafFragmentNetworkPhotoBindingImpl;
import com.melvonix.android.framework.databinding.AafFragmentNetworkPhotoPagerBindingImpl;
import com.melvonix.android.framework.databinding.AafFragmentNetworkVideoBindingImpl;
import com.melvonix.android.framework.databinding.AafFragmentWebViewBindingImpl;
import com.melvonix.android.framework.databinding.ActivityToolbarTemplateBindingImpl;
import com.melvonix.android.framework.databinding.ActivityWebViewBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local numbers start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 has to
   * mean "not one of these layouts". Each number must stay unique and match one put below and one
   * switch case in getDataBinder.
   */
  private static final int LAYOUT_AAFACTIVITYCOUNTRYCODES = 1;

  private static final int LAYOUT_AAFCELLCOUNTRYCODE = 2;

  private static final int LAYOUT_AAFCELLSEARCHPLACEHOLDER = 3;

  private static final int LAYOUT_AAFFRAGMENTCOUNTRYCODES = 4;

  private static final int LAYOUT_AAFFRAGMENTNETWORKIMAGE = 5;

  private static final int LAYOUT_AAFFRAGMENTNETWORKPHOTO = 6;

  private static final int LAYOUT_AAFFRAGMENTNETWORKPHOTOPAGER = 7;

  private static final int LAYOUT_AAFFRAGMENTNETWORKVIDEO = 8;

  private static final int LAYOUT_AAFFRAGMENTWEBVIEW = 9;

  private static final int LAYOUT_ACTIVITYTOOLBARTEMPLATE = 10;

  private static final int LAYOUT_ACTIVITYWEBVIEW = 11;

  /**
   * Keyed by R.layout resource id and valued by the LAYOUT_ constants. The initial capacity of 11
   * matches the number of entries put in the static block.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(11);

  static {
    // Adding a layout needs three matching edits: a put here, a case in getDataBinder and a tag
    // entry in InnerLayoutIdLookup.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.aaf__activity_country_codes, LAYOUT_AAFACTIVITYCOUNTRYCODES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.aaf__cell_country_code, LAYOUT_AAFCELLCOUNTRYCODE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.aaf__cell_search_placeholder, LAYOUT_AAFCELLSEARCHPLACEHOLDER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.aaf__fragment_country_codes, LAYOUT_AAFFRAGMENTCOUNTRYCODES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.aaf__fragment_network_image, LAYOUT_AAFFRAGMENTNETWORKIMAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.aaf__fragment_network_photo, LAYOUT_AAFFRAGMENTNETWORKPHOTO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.aaf__fragment_network_photo_pager, LAYOUT_AAFFRAGMENTNETWORKPHOTOPAGER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.aaf__fragment_network_video, LAYOUT_AAFFRAGMENTNETWORKVIDEO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.aaf__fragment_web_view, LAYOUT_AAFFRAGMENTWEBVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_toolbar_template, LAYOUT_ACTIVITYTOOLBARTEMPLATE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_web_view, LAYOUT_ACTIVITYWEBVIEW);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // A resource id missing from the table yields 0, so the method skips the switch and returns
    // null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is read before the switch, so an untagged root view of any known layout fails with
      // a RuntimeException instead of producing a binding.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_AAFACTIVITYCOUNTRYCODES: {
          // equals is called on the literal, so a tag that is not this exact String fails the
          // comparison and reaches the IllegalArgumentException, whose message includes the
          // received tag.
          if ("layout/aaf__activity_country_codes_0".equals(tag)) {
            return new AafActivityCountryCodesBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for aaf__activity_country_codes is invalid. Received: " + tag);
        }
        case  LAYOUT_AAFCELLCOUNTRYCODE: {
          if ("layout/aaf__cell_country_code_0".equals(tag)) {
            return new AafCellCountryCodeBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for aaf__cell_country_code is invalid. Received: " + tag);
        }
        case  LAYOUT_AAFCELLSEARCHPLACEHOLDER: {
          if ("layout/aaf__cell_search_placeholder_0".equals(tag)) {
            return new AafCellSearchPlaceholderBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for aaf__cell_search_placeholder is invalid. Received: " + tag);
        }
        case  LAYOUT_AAFFRAGMENTCOUNTRYCODES: {
          if ("layout/aaf__fragment_country_codes_0".equals(tag)) {
            return new AafFragmentCountryCodesBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for aaf__fragment_country_codes is invalid. Received: " + tag);
        }
        case  LAYOUT_AAFFRAGMENTNETWORKIMAGE: {
          if ("layout/aaf__fragment_network_image_0".equals(tag)) {
            return new AafFragmentNetworkImageBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for aaf__fragment_network_image is invalid. Received: " + tag);
        }
        case  LAYOUT_AAFFRAGMENTNETWORKPHOTO: {
          if ("layout/aaf__fragment_network_photo_0".equals(tag)) {
            return new AafFragmentNetworkPhotoBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for aaf__fragment_network_photo is invalid. Received: " + tag);
        }
        case  LAYOUT_AAFFRAGMENTNETWORKPHOTOPAGER: {
          if ("layout/aaf__fragment_network_photo_pager_0".equals(tag)) {
            return new AafFragmentNetworkPhotoPagerBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for aaf__fragment_network_photo_pager is invalid. Received: " + tag);
        }
        case  LAYOUT_AAFFRAGMENTNETWORKVIDEO: {
          if ("layout/aaf__fragment_network_video_0".equals(tag)) {
            return new AafFragmentNetworkVideoBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for aaf__fragment_network_video is invalid. Received: " + tag);
        }
        case  LAYOUT_AAFFRAGMENTWEBVIEW: {
          if ("layout/aaf__fragment_web_view_0".equals(tag)) {
            return new AafFragmentWebViewBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for aaf__fragment_web_view is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYTOOLBARTEMPLATE: {
          if ("layout/activity_toolbar_template_0".equals(tag)) {
            return new ActivityToolbarTemplateBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_toolbar_template is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYWEBVIEW: {
          if ("layout/activity_web_view_0".equals(tag)) {
            return new ActivityWebViewBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_web_view is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for unknown layout ids, since every case either returns a binding or throws.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // Null or empty view arrays return null before any lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // The switch has no cases, so for a known layout with a tagged first view this method still
      // ends by returning null.
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag maps to 0, the same value returned for an unknown tag, so callers cannot tell the
    // two apart.
    if (tag == null) {
      return 0;
    }
    // A tag absent from InnerLayoutIdLookup gives null here and therefore 0; otherwise the stored
    // resource id is unboxed.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Returns null for any id other than 0, the only entry, which matches BR._all.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Returns the androidx base adapters mapper as the single dependency, and the capacity of 1
    // matches that one entry.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Held in a nested class, so under Java class initialization rules the table is built on the
   * first use of convertBrIdToString.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(0, "_all");
    }
  }

  /**
   * Also built on first use, by getLayoutId. Its keys must equal the tag strings checked in
   * getDataBinder, so changing one string without the other breaks the round trip from tag to
   * binding.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(11);

    static {
      sKeys.put("layout/aaf__activity_country_codes_0", R.layout.aaf__activity_country_codes);
      sKeys.put("layout/aaf__cell_country_code_0", R.layout.aaf__cell_country_code);
      sKeys.put("layout/aaf__cell_search_placeholder_0", R.layout.aaf__cell_search_placeholder);
      sKeys.put("layout/aaf__fragment_country_codes_0", R.layout.aaf__fragment_country_codes);
      sKeys.put("layout/aaf__fragment_network_image_0", R.layout.aaf__fragment_network_image);
      sKeys.put("layout/aaf__fragment_network_photo_0", R.layout.aaf__fragment_network_photo);
      sKeys.put("layout/aaf__fragment_network_photo_pager_0", R.layout.aaf__fragment_network_photo_pager);
      sKeys.put("layout/aaf__fragment_network_video_0", R.layout.aaf__fragment_network_video);
      sKeys.put("layout/aaf__fragment_web_view_0", R.layout.aaf__fragment_web_view);
      sKeys.put("layout/activity_toolbar_template_0", R.layout.activity_toolbar_template);
      sKeys.put("layout/activity_web_view_0", R.layout.activity_web_view);
    }
  }
}
