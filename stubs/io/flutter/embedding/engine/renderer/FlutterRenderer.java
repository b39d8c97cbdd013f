/*
 * Stand-in for the Flutter engine's texture registry. Its surface producers hand out real
 * android.view.Surface objects, a new one when the size changes, and tell their callback when a
 * surface is withdrawn and when the new one is available. Nothing is rendered.
 */
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import io.flutter.view.TextureRegistry;
import java.util.concurrent.atomic.AtomicLong;

public class FlutterRenderer implements TextureRegistry {
    private final AtomicLong nextTextureId = new AtomicLong(1);

    @Override
    public SurfaceProducer createSurfaceProducer() {
        return new Producer(nextTextureId.getAndIncrement());
    }

    private static final class Producer implements SurfaceProducer {
        private final long id;
        private int width, height;
        private SurfaceTexture texture;
        private Surface surface;
        private Callback callback;

        Producer(long id) { this.id = id; }

        @Override public long id() { return id; }

        @Override public void setCallback(Callback callback) { this.callback = callback; }

        @Override
        public void setSize(int width, int height) {
            if (width == this.width && height == this.height) return;
            this.width = width;
            this.height = height;
            if (surface == null) return;
            if (callback != null) callback.onSurfaceCleanup();
            discard();
            getSurface();
            if (callback != null) callback.onSurfaceAvailable();
        }

        @Override
        public Surface getSurface() {
            if (surface == null) {
                texture = new SurfaceTexture((int) id);
                texture.setDefaultBufferSize(width, height);
                surface = new Surface(texture);
            }
            return surface;
        }

        @Override
        public void release() {
            if (surface != null && callback != null) callback.onSurfaceCleanup();
            discard();
        }

        private void discard() {
            if (surface != null) surface.release();
            if (texture != null) texture.release();
            surface = null;
            texture = null;
        }
    }
}
