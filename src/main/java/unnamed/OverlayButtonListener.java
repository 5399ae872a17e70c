/*
 * Handles a click on a lock-overlay button: logs the button's text, marks the interaction through
 * LockOverlay, then dismisses the overlay, passing homeOnClose through to decide how it closes.
 */
package unnamed;

import android.content.Context;
import android.view.View;

/**
 * The overlay's button: records the interaction, then dismisses the overlay.
 */
public final class OverlayButtonListener implements View.OnClickListener {
    public final String text;
    public final Context context;
    public final boolean homeOnClose;

    public OverlayButtonListener(String text, Context context, boolean homeOnClose) {
        this.text = text;
        this.context = context;
        this.homeOnClose = homeOnClose;
    }

    @Override
    public final void onClick(View view) {
        DiagnosticLog.log("overlay", "点击按钮「" + text + "」");
        LockOverlay.markInteraction();
        LockOverlay.dismiss(context, homeOnClose);
    }
}
