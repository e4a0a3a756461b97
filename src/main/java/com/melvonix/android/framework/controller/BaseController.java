/*
 * Base for controllers that tell registered listeners about changes. Each listener is called
 * synchronously, in registration order, with the controller and an UpdateType. Calling
 * notifyListeners with no argument sends CONTENT_CHANGED.
 */
package com.melvonix.android.framework.controller;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class BaseController {

    public enum GenericUpdateType implements UpdateType {
        CONTENT_CHANGED
    }

    public interface UpdateType {}

    public interface OnUpdateListener<T extends BaseController> {
        void onControllerUpdated(@NonNull T controller,
                                 @NonNull UpdateType updateType);
    }

    private List<OnUpdateListener> mListeners = new ArrayList<>();

    public void registerListener(OnUpdateListener listener) {
        // The contains check ignores a second registration, so a listener receives each event only
        // once.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(OnUpdateListener listener) {
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    public void clearListeners() {
        mListeners.clear();
    }

    protected void notifyListeners(@NonNull UpdateType updateType) {
        // Callbacks must not register or unregister listeners here, because changing the list
        // mid-loop makes the ArrayList iterator throw ConcurrentModificationException.
        for (OnUpdateListener listener: mListeners) {
            listener.onControllerUpdated(this, updateType);
        }
    }

    protected void notifyListeners() {
        for (OnUpdateListener listener: mListeners) {
            listener.onControllerUpdated(this, GenericUpdateType.CONTENT_CHANGED);
        }
    }
}
