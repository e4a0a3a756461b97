package com.melvonix.android.framework.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

import com.melvonix.android.framework.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link DialogFragment} to show photo sources to select for image taking, including Camera,
 * Gallery, etc
 */
public class PhotoSourceDialog extends DialogFragment {

    /**
     * Callback to receive selected selection
     */
    public interface OnSelectPhotoSourceListener {
        /**
         * Callback for selected actual photo source or cancelled
         * @param source    The source selected, {@link PhotoSourceType} or null when cancelled
         *                   from user
         */
        void onSelect(@Nullable PhotoSourceType source);
    }

    private static final String ARG_TITLE_RES = "titleResource";
    private static final String ARG_CANCEL_RES = "cancelResource";
    private static final String ARG_CUSTOM_PHOTO_SOURCES = "photoSources";

    /**
     * Default supported photo sources
     */
    public enum DefaultPhotoSource implements PhotoSourceType {
        CAMERA {
            @Override
            public int getTitleResource() {
                return R.string.apt__photo_source_camera;
            }
        },
        GALLERY {
            @Override
            public int getTitleResource() {
                return R.string.apt__photo_source_gallery;
            }
        }
    }

    /**
     * Interface to be implemented for enum
     */
    public interface PhotoSourceType {
        /**
         * Get the title resource
         * @return                  String resource for displaying
         */
        @NonNull
        @StringRes
        int getTitleResource();
    }

    private String mDialogTitle;
    private String mCancelTitle;
    private OnSelectPhotoSourceListener mOnSelectPhotoSourceListener;
    private SourcesAdapter mSourcesAdapter;
    private List<PhotoSourceType> mCustomPhotoSources = new ArrayList<>();

    /**
     * Method to get instance of the underlying photo source dialog
     * @param titleResource     Title to show
     * @param sources           The photo sources that user can select from
     * @return                  {@link PhotoSourceDialog}
     */
    public static PhotoSourceDialog newInstance(@StringRes int titleResource,
                                                @NonNull List<PhotoSourceType> sources) {
        PhotoSourceDialog fragment = new PhotoSourceDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_TITLE_RES, titleResource);
        // The list must be Serializable at runtime, such as an ArrayList, or this cast throws
        // ClassCastException. Its items must also be serializable for the Bundle to be saved,
        // which enums are.
        bundle.putSerializable(ARG_CUSTOM_PHOTO_SOURCES, (Serializable) sources);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Method to get instance of the underlying photo source dialog
     * @param titleResource     Title to show
     * @param cancelResource    Title for Cancel button
     * @return                  {@link PhotoSourceDialog}
     */
    public static PhotoSourceDialog newInstance(@StringRes int titleResource,
                                                @StringRes int cancelResource) {
        // This variant passes no custom sources, so only Camera, Gallery and the cancel row are
        // listed.
        PhotoSourceDialog fragment = new PhotoSourceDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_TITLE_RES, titleResource);
        bundle.putInt(ARG_CANCEL_RES, cancelResource);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each argument is optional. A missing cancel title falls back to the default in
        // SourcesAdapter, and missing sources leave the empty list.
        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_TITLE_RES)) {
                mDialogTitle = getContext().getString(getArguments().getInt(ARG_TITLE_RES));
            }
            if (getArguments().containsKey(ARG_CANCEL_RES)) {
                mCancelTitle = getContext().getString(getArguments().getInt(ARG_CANCEL_RES));
            }
            if (getArguments().containsKey(ARG_CUSTOM_PHOTO_SOURCES)) {
                mCustomPhotoSources = (List<PhotoSourceType>) getArguments().getSerializable(ARG_CUSTOM_PHOTO_SOURCES);
            }
        }

        // The adapter exists only from this point on, so addCustomPhotoSource must not be called
        // before onCreate.
        mSourcesAdapter = new SourcesAdapter(getContext(), mCancelTitle);
        // Custom sources are appended after Camera and Gallery with no de-duplication. For
        // example, passing CAMERA shows it twice.
        for (PhotoSourceType type: mCustomPhotoSources) {
            mSourcesAdapter.add(type);
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        return builder.setTitle(mDialogTitle)
                .setAdapter(mSourcesAdapter, new DialogInterface.OnClickListener() {
                    // The last position is always the cancel row. With one custom source the count
                    // is 4, so which 0–2 yields a source and which 3 yields null.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        /**
                         * Cancel button only case return Null
                         */
                        PhotoSourceType photoSourceType = (which < (mSourcesAdapter.getCount() - 1)) ?
                                mSourcesAdapter.getItem(which) : null;
                        // The listener is optional. The dialog is dismissed whether or not one is
                        // set.
                        if (mOnSelectPhotoSourceListener != null) {
                            mOnSelectPhotoSourceListener.onSelect(photoSourceType);
                        }
                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * To add more photo source to dialog dynamically
     * @param photoSourceType
     */
    public void addCustomPhotoSource(PhotoSourceType photoSourceType) {
        // Appends after any sources already present. It requires onCreate to have run, because the
        // adapter is created there.
        mSourcesAdapter.add(photoSourceType);
    }

    /**
     * To set callback {@link OnSelectPhotoSourceListener} to be notified to selected type
     * @param onSelectPhotoSourceListener
     */
    public void setOnSelectPhotoSourceListener(OnSelectPhotoSourceListener onSelectPhotoSourceListener) {
        mOnSelectPhotoSourceListener = onSelectPhotoSourceListener;
    }

    /**
     * Items always start with CAMERA and GALLERY. The cancel row is not stored as an item; it is
     * added only through getCount.
     */
    private static class SourcesAdapter extends ArrayAdapter<PhotoSourceType> {
        private final LayoutInflater mLayoutInflater = LayoutInflater.from(getContext());
        private String mCancelTitle;

        /**
         * A null cancel title falls back to R.string.apt__action_cancel.
         */
        private SourcesAdapter(Context context,  @Nullable String cancelTitle) {
            super(context, 0);
            mCancelTitle = cancelTitle;
            if (this.mCancelTitle == null) {
                mCancelTitle = context.getString(R.string.apt__action_cancel);
            }
            add(DefaultPhotoSource.CAMERA);
            add(DefaultPhotoSource.GALLERY);
        }

        @Override
        public int getCount() {
            // getItem at the last position would be past the stored items, so getView checks for
            // the cancel row before calling it.
            return super.getCount() + 1; // Add footer, cancel button
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled views are reused. The title is set on every call, so no stale text
                // remains.
                convertView = mLayoutInflater.inflate(R.layout.cell_photo_source, parent, false);
            }
            TextView tvTitle = (TextView) convertView.findViewById(R.id.cell_photo_source_tv_title);
            if (position == getCount() - 1) {
                tvTitle.setText(mCancelTitle);
            } else {
                tvTitle.setText(getItem(position).getTitleResource());
            }
            return convertView;
        }
    }
}
