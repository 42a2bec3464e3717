package cn.lansalia.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows the preview, and passes its SurfaceTexture's events on to every listener added, once each.
 */
public class UVCCameraTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    private final CopyOnWriteArrayList<SurfaceTextureListener> mListeners = new CopyOnWriteArrayList<>();

    public UVCCameraTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void addSurfaceTextureListener(SurfaceTextureListener listener) {
        mListeners.addIfAbsent(listener);
    }

    /** What the view shows; null while it has no SurfaceTexture or no size. */
    public Bitmap captureStillImage() {
        return getBitmap();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        for (SurfaceTextureListener listener : mListeners) listener.onSurfaceTextureAvailable(surface, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        for (SurfaceTextureListener listener : mListeners) listener.onSurfaceTextureSizeChanged(surface, width, height);
    }

    /** The view releases the SurfaceTexture only if every listener leaves that to it. */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        boolean release = true;
        for (SurfaceTextureListener listener : mListeners) release &= listener.onSurfaceTextureDestroyed(surface);
        return release;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        for (SurfaceTextureListener listener : mListeners) listener.onSurfaceTextureUpdated(surface);
    }
}
