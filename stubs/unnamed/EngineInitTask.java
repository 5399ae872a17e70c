/*
 * Stand-in for the Flutter engine's start-up task and the loader and native bridge it reaches,
 * which can't run here. The native font manager is only marked as prefetched.
 */
package unnamed;

public final class EngineInitTask {
    public final Loader loader = new Loader();

    public static final class Loader {
        public final EngineJni flutterJni = new EngineJni();
    }

    public static final class EngineJni {
        public volatile boolean fontManagerPrefetched;

        public final void prefetchDefaultFontManager() {
            fontManagerPrefetched = true;
        }
    }
}
