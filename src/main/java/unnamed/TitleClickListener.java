/*
 * One listener class serves two block-page buttons, chosen by kind: kind 0 opens the main app, and
 * any other kind starts the home screen and then finishes the block activity.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import com.zenrorel.study_lock.BlockActivity;

/**
 * The block page's clicks: 0, the title, opens the app; 1, "返回桌面", goes to the home screen.
 */
public final class TitleClickListener implements View.OnClickListener {
    public final BlockActivity activity;
    public final int kind;

    public TitleClickListener(BlockActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        if (kind == 0) {
            StudyGuard.launchMainActivity(activity);
            return;
        }
        // A failure to start the home screen is ignored, so the activity is still finished.
        try {
            activity.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignored) {
        }
        activity.finish();
    }
}
