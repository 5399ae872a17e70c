/*
 * Thin static wrappers that each forward their argument to one newer Android framework call with a
 * fixed value, so callers reach those calls through a single class. The ImageReader.Builder
 * helpers act on a builder from newImageReaderBuilder before it is built. They set a cap of 7
 * images, the PRIVATE image format and GPU-sampled usage.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class ApiCompat {
    public static final PackageManager.ResolveInfoFlags allResolveInfoFlags() {
        return PackageManager.ResolveInfoFlags.of(0L);
    }

    public static final ImageReader.Builder newImageReaderBuilder(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    public static final void noop() {
    }

    public static final void awaitFence(SyncFence syncFence) {
        syncFence.awaitForever();
    }

    public static final void limitMaxImages(ImageReader.Builder builder) {
        builder.setMaxImages(7);
    }

    public static final void hideSurface(SurfaceControl.Builder builder) {
        // Passes false, so the surface control is built visible.
        builder.setHidden(false);
    }

    public static final void disableAutoHandwriting(View view) {
        view.setAutoHandwritingEnabled(false);
    }

    public static final void registerBackCallback(OnBackInvokedDispatcher onBackInvokedDispatcher, OnBackInvokedCallback onBackInvokedCallback) {
        // Registers at priority 0, the dispatcher's default priority.
        onBackInvokedDispatcher.registerOnBackInvokedCallback(0, onBackInvokedCallback);
    }

    public static final void setPrivateImageFormat(ImageReader.Builder builder) {
        builder.setImageFormat(ImageFormat.PRIVATE);
    }

    public static final void setReaderUsage(ImageReader.Builder builder) {
        builder.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }
}
