/*
 * Stand-in for the Flutter embedding's TextureRegistry: it makes surface producers, each with an
 * id that the Dart side uses as its texture id.
 */
package io.flutter.view;

import android.view.Surface;

public interface TextureRegistry {
    SurfaceProducer createSurfaceProducer();

    interface SurfaceProducer {
        long id();

        void setSize(int width, int height);

        Surface getSurface();

        void setCallback(Callback callback);

        void release();

        interface Callback {
            void onSurfaceAvailable();

            void onSurfaceCleanup();
        }
    }
}
