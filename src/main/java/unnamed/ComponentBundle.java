/*
 * Groups the Android Context, a SettingsStore and a Messenger gateway into one object whose public
 * final fields only the constructor sets.
 */
package unnamed;

import android.content.Context;

public final class ComponentBundle {

    public final Context context;

    public final SettingsStore settings;

    public final Messenger gateway;

    public ComponentBundle(
            Context context,
            SettingsStore settings,
            Messenger gateway) {
        this.context = context;
        this.settings = settings;
        this.gateway = gateway;
    }
}
