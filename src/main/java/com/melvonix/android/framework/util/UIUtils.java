/*
 * Builds a modal ListPopupWindow that lists the given strings through an ArrayAdapter and anchors
 * it to a view; the caller still has to call show(). The shorter overload uses the library's
 * simple list item layout.
 */
package com.melvonix.android.framework.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.ListPopupWindow;

import com.melvonix.android.framework.R;

import java.util.ArrayList;

public class UIUtils {

    public static ListPopupWindow getListPopUpWindow(@NonNull ArrayList<String> data, @NonNull Context context, @NonNull View anchor, @LayoutRes int layout) {

        ListPopupWindow listPopupWindow = new ListPopupWindow(context);

        // With no text view id given, ArrayAdapter expects the item layout itself to be a
        // TextView.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                layout,
                data);

        listPopupWindow.setAdapter(adapter);
        listPopupWindow.setAnchorView(anchor);
        listPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        listPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Modal, so the popup takes focus and a touch outside it dismisses it.
        listPopupWindow.setModal(true);

        return listPopupWindow;
    }


    public static ListPopupWindow getListPopUpWindow(@NonNull ArrayList<String> data, @NonNull Context context, @NonNull View anchor) {
        return getListPopUpWindow(data, context, anchor, R.layout.aaf__cell_simple_list_item);
    }

}
