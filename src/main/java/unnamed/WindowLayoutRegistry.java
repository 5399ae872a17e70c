/*
 * Adds a layout listener for a context with an executor, and removes it by listener.
 */
package unnamed;

import android.content.Context;

public interface WindowLayoutRegistry {
    void addListener(Context activity, java.util.concurrent.Executor executor, java.util.function.Consumer listener);

    void removeListener(java.util.function.Consumer listener);
}
