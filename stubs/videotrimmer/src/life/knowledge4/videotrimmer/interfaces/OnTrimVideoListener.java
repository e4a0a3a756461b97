/* Stand-in for K4LVideoTrimmer's OnTrimVideoListener (see ../K4LVideoTrimmer): what the trimmer tells its screen. */
package life.knowledge4.videotrimmer.interfaces;

import android.net.Uri;

public interface OnTrimVideoListener {
    void onTrimStarted();

    void getResult(Uri uri);

    void cancelAction();

    void onError(String message);
}
