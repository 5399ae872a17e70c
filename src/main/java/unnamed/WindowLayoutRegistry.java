package unnamed;

import android.content.Context;

/**
 * removeListener expects the same listener instance that was passed to addListener.
 */
public interface WindowLayoutRegistry {
    void addListener(Context activity, ActivityContainer androidThemeLoader, WindowConsumer listener);

    void removeListener(WindowConsumer listener);
}
