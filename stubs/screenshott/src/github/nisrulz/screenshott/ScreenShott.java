/*
 * Stand-in for ScreenShott (com.github.nisrulz:screenshott), which no registry reachable here
 * serves. It takes a picture of a view by drawing it into a bitmap, and of a TextureView (a camera
 * preview) by copying its current frame. Only the members that the app calls are here.
 */
package github.nisrulz.screenshott;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.TextureView;
import android.view.View;

public class ScreenShott {
    private static final ScreenShott instance = new ScreenShott();

    private ScreenShott() {
    }

    public static ScreenShott getInstance() {
        return instance;
    }

    /** The view as it is drawn now, on white; a view not laid out yet is measured first. */
    public Bitmap takeScreenShotOfView(View view) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    /** The frame that the TextureView shows now; without a frame (no camera preview on this host), the view as drawn. */
    public Bitmap takeScreenShotOfTextureView(TextureView view) {
        Bitmap frame = view.getBitmap();
        return frame != null ? frame : takeScreenShotOfView(view);
    }
}
