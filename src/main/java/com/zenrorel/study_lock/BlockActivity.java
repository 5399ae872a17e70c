/*
 * Builds a full-screen block screen in code: a centered vertical layout holding a title, a detail
 * text and a button, with the window and the layout painted the same color. The title and the
 * button each get a TitleClickListener, told apart by the second argument, 0 for the title and 1
 * for the button. Back presses are ignored, and each time this screen comes to the front
 * LockOverlay.hideOverlay() is called.
 */
package com.zenrorel.study_lock;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.LockOverlay;
import unnamed.TitleClickListener;

public final class BlockActivity extends Activity {
    public static final int DEFAULT_VALUE = 0;
    public final ArrayList items = new ArrayList();

    // Back navigation is swallowed while the block screen is shown
    @Override
    public final void onBackPressed() {
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The window background and the root layout use the same color, so any area the layout
        // does not cover still shows that color.
        getWindow().setBackgroundDrawable(new ColorDrawable(-267380704));
        // Sizes below are in dp and are scaled by density. On a screen with density 2.0, the 32 dp
        // padding becomes 64 px.
        float density = getResources().getDisplayMetrics().density;
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setBackgroundColor(-267380704);
        int padding = (int) (32.0f * density);
        linearLayout.setPadding(padding, padding, padding, padding);
        TextView textView = new TextView(this);
        textView.setText("\u7b54\u9898\u9501 \u00b7 \u7ba1\u63a7\u4e2d");
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(22.0f);
        textView.setGravity(Gravity.CENTER);
        // The second argument selects the listener's action: 0 here for the title, 1 for the
        // button.
        textView.setOnClickListener(new TitleClickListener(this, 0));
        TextView detailView = new TextView(this);
        detailView.setText("\u7ba1\u63a7\u671f\u95f4\u4e0d\u5141\u8bb8\u8fdb\u5165\u624b\u673a\u8bbe\u7f6e\u9875\u9762\uff0c\n\u8bf7\u4ece\u7b54\u9898\u9501APP\u8f93\u5165\u5bb6\u957f\u5bc6\u7801\u8fdb\u5165");
        detailView.setTextColor(-1513240);
        detailView.setTextSize(16.0f);
        detailView.setGravity(Gravity.CENTER);
        // The 16 dp top and 28 dp bottom padding separate the detail text from the title above it
        // and the button below it.
        detailView.setPadding(0, (int) (16.0f * density), 0, (int) (density * 28.0f));
        Button button = new Button(this);
        button.setText("\u8fd4\u56de\u684c\u9762");
        button.setOnClickListener(new TitleClickListener(this, 1));
        // The array order is the on-screen order, from top to bottom.
        View[] views = {textView, detailView, button};
        for (View view : views) {
            linearLayout.addView(view);
        }
        setContentView(linearLayout);
    }

    @Override
    public final void onResume() {
        super.onResume();
        LockOverlay.hideOverlay();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }
}
