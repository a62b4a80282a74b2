// Stand-in for the StepView library's VerticalStepView (com.baoyachi.stepview), which no registry
// here serves: a vertical list of step texts with only the members that this app calls. Steps
// before the completing position show the complete icon and the completed colours, the step at it
// shows the attention icon, the steps after it the uncompleted colours.
package com.baoyachi.stepview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every setter stores its value and rebuilds all children at once, so the setters can be called in
 * any order. Each text becomes a TextView with its icon drawn 24dp square on the left, and a thin
 * line view sits between neighbours, coloured by the step before it. The attention step also takes
 * the completed text colour, and reverseDraw flips the whole sequence.
 */
public class VerticalStepView extends LinearLayout {
    private List<String> texts = new ArrayList<>();
    private int completingPosition;
    private int completedTextColor, unCompletedTextColor, completedLineColor, unCompletedLineColor;
    private Drawable completeIcon, attentionIcon;
    private boolean reverse;

    public VerticalStepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public VerticalStepView setStepsViewIndicatorComplectingPosition(int position) {
        completingPosition = position;
        return redraw();
    }

    public VerticalStepView setStepViewComplectedTextColor(int color) {
        completedTextColor = color;
        return redraw();
    }

    public VerticalStepView setStepViewUnComplectedTextColor(int color) {
        unCompletedTextColor = color;
        return redraw();
    }

    public VerticalStepView setStepsViewIndicatorCompletedLineColor(int color) {
        completedLineColor = color;
        return redraw();
    }

    public VerticalStepView setStepsViewIndicatorUnCompletedLineColor(int color) {
        unCompletedLineColor = color;
        return redraw();
    }

    public VerticalStepView setStepsViewIndicatorCompleteIcon(Drawable icon) {
        completeIcon = icon;
        return redraw();
    }

    public VerticalStepView setStepsViewIndicatorAttentionIcon(Drawable icon) {
        attentionIcon = icon;
        return redraw();
    }

    public VerticalStepView setStepViewTexts(List<String> texts) {
        this.texts = new ArrayList<>(texts);
        return redraw();
    }

    public VerticalStepView reverseDraw(boolean reverse) {
        this.reverse = reverse;
        return redraw();
    }

    private VerticalStepView redraw() {
        removeAllViews();
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < texts.size(); i++) {
            boolean completed = i < completingPosition;
            TextView row = new TextView(getContext());
            row.setText(texts.get(i));
            row.setTextColor(i <= completingPosition ? completedTextColor : unCompletedTextColor);
            row.setCompoundDrawablePadding(size / 2);
            Drawable icon = completed ? completeIcon : i == completingPosition ? attentionIcon
                    : new ColorDrawable(unCompletedLineColor);
            if (icon != null) {
                icon = icon.mutate();
                icon.setBounds(0, 0, size, size);
            }
            row.setCompoundDrawables(icon, null, null, null);
            rows.add(row);
            if (i < texts.size() - 1) {
                View line = new View(getContext());
                line.setBackgroundColor(completed ? completedLineColor : unCompletedLineColor);
                LayoutParams params = new LayoutParams(size / 8, size / 2);
                params.leftMargin = size / 2 - size / 16;
                line.setLayoutParams(params);
                rows.add(line);
            }
        }
        if (reverse) Collections.reverse(rows);
        for (View row : rows) addView(row);
        return this;
    }
}
