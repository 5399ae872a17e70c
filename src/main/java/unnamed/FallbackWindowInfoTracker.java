package unnamed;

import android.content.Context;

public final class FallbackWindowInfoTracker implements WindowLayoutRegistry {
    @Override
    public final void addListener(Context context, ActivityContainer activityContainer, WindowConsumer windowConsumer) {
        // Reports one empty layout immediately and nothing later, so removeListener has nothing to
        // undo.
        windowConsumer.accept(new DisplayFeaturesLayout(ImmutableEmptyList.INSTANCE));
    }

    @Override
    public final void removeListener(WindowConsumer windowConsumer) {
    }
}
