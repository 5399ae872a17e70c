/*
 * Window layout registry that reports one layout with no display features to each new listener, on
 * the calling thread. The executor is ignored, and removal does nothing because no listener is
 * kept.
 */
package unnamed;

import android.content.Context;

public final class FallbackWindowInfoTracker implements WindowLayoutRegistry {
    @Override
    public final void addListener(Context context, java.util.concurrent.Executor executor, java.util.function.Consumer windowConsumer) {
        windowConsumer.accept(new DisplayFeaturesLayout(java.util.Collections.EMPTY_LIST));
    }

    @Override
    public final void removeListener(java.util.function.Consumer windowConsumer) {
    }
}
