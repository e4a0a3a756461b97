package androidx.databinding;

/**
 * The mapper DataBindingUtil loads by this name; a data-binding build generates it. It merges the
 * framework module's mapper (which brings in the base adapters' mapper through
 * collectDependencies).
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.melvonix.android.framework.DataBinderMapperImpl());
  }
}
