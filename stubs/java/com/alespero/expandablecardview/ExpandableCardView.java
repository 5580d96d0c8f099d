// Stands in for the ExpandableCardView library's com.alespero.expandablecardview.ExpandableCardView (title only).
package com.alespero.expandablecardview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ExpandableCardView extends LinearLayout {
    private final TextView title;

    /**
     * Builds only a title line, with no inner view that expands or collapses as the library's card
     * does.
     */
    public ExpandableCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        title = new TextView(context);
        addView(title);
    }

    public void setTitle(String text) {
        title.setText(text);
    }
}
