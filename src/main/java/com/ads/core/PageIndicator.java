/*
 * Draws a horizontal row of dots, one per page, that marks the current page. createIndicators
 * appends the given number of 8dp dots with 1.5dp margins. setPosition selects the dot at the
 * given index, so it shows dark gray while the others show light gray.
 */
package com.ads.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;

public class PageIndicator extends LinearLayout {

    public PageIndicator(Context context) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
    }

    void createIndicators(int number) {
        Context context = getContext();
        int indicatorSize = AdUtils.dpToPx(8f, getContext());
        LayoutParams params = new LayoutParams(indicatorSize, indicatorSize);
        int margin = AdUtils.dpToPx(1.5f, getContext());
        params.rightMargin = margin;
        params.leftMargin = margin;
        params.topMargin = margin;
        params.bottomMargin = margin;

        for (int i = 0; i < number; i++) {
            View page = new View(context);
            // All dots share one LayoutParams object, but each gets its own drawable from
            // getIndicator.
            page.setLayoutParams(params);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                page.setBackgroundDrawable(getIndicator());
            } else {
                page.setBackground(getIndicator());
            }

            addView(page);
        }
    }

    void setPosition(int position) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            // An index outside the range of children leaves every dot unselected.
            getChildAt(i).setSelected(i == position);
        }
    }

    Drawable getIndicator() {
        ShapeDrawable selector = new ShapeDrawable(new OvalShape());
        selector.getPaint().setColor(Color.LTGRAY);

        ShapeDrawable indicator = new ShapeDrawable(new OvalShape());
        indicator.getPaint().setColor(Color.DKGRAY);

        StateListDrawable indicatorSelector = new StateListDrawable();
        // A StateListDrawable uses the first state that matches, so the selected entry must come
        // before the empty catch-all, or every dot would stay light gray.
        indicatorSelector.addState(new int[]{android.R.attr.state_selected}, indicator);
        indicatorSelector.addState(new int[]{}, selector);
        return indicatorSelector;
    }
}
