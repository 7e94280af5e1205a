package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the Android surface under Robolectric, whose SurfaceView never reports
 * surfaceCreated and whose holder's lockCanvas() returns null. Like the platform, this holder
 * reports surfaceCreated to its callbacks once the view has its size, surfaceChanged on each new
 * size and surfaceDestroyed when the view leaves its window. lockCanvas() returns a canvas on a
 * new bitmap of the view's size; unlockCanvasAndPost() shows it, and the start and the tests
 * read what shows through bitmap().
 * Registered in robolectric.properties.
 */
@Implements(SurfaceView.class)
public class SurfaceStandIn extends ShadowSurfaceView {
    @RealObject private SurfaceView view;
    private Holder holder;

    @Implementation
    protected SurfaceHolder getHolder() {
        if (holder == null) {
            holder = new Holder();
            view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> holder.resize(r - l, b - t));
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                public void onViewAttachedToWindow(View v) {}

                public void onViewDetachedFromWindow(View v) {
                    holder.destroy();
                }
            });
        }
        return holder;
    }

    /** What was last posted to the surface, or null before it has a size. */
    public Bitmap bitmap() {
        return holder == null ? null : holder.bitmap;
    }

    static class Holder implements SurfaceHolder {
        private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        private volatile Bitmap bitmap, back;
        private boolean created;

        void resize(int width, int height) {
            if (width <= 0 || height <= 0) return;
            if (bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height) return;
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            if (!created) {
                created = true;
                for (Callback c : callbacks) c.surfaceCreated(this);
            }
            for (Callback c : callbacks) c.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
        }

        void destroy() {
            if (!created) return;
            created = false;
            for (Callback c : callbacks) c.surfaceDestroyed(this);
        }

        public void addCallback(Callback callback) { callbacks.add(callback); }
        public void removeCallback(Callback callback) { callbacks.remove(callback); }
        public boolean isCreating() { return false; }
        public void setType(int type) {}
        public void setFixedSize(int width, int height) {}
        public void setSizeFromLayout() {}
        public void setFormat(int format) {}
        public void setKeepScreenOn(boolean screenOn) {}
        public Canvas lockCanvas() { return lockCanvas(null); }

        public Canvas lockCanvas(Rect dirty) {
            Bitmap b = bitmap;
            if (b == null) return null;
            back = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
            return new Canvas(back);
        }

        public void unlockCanvasAndPost(Canvas canvas) {
            bitmap = back;
        }

        public Rect getSurfaceFrame() {
            Bitmap b = bitmap;
            return b == null ? new Rect() : new Rect(0, 0, b.getWidth(), b.getHeight());
        }

        public Surface getSurface() { return null; }
    }
}
