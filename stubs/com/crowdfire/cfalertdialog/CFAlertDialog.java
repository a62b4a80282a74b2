// Stand-in for the CFAlertDialog library (com.crowdfire.cfalertdialog), which no registry here
// serves: a plain android.app.Dialog with a title, a single-choice list and a row of buttons, and
// only the members that this app calls. BOTTOM_SHEET sits at the bottom edge, ALERT in the middle.
package com.crowdfire.cfalertdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class CFAlertDialog extends Dialog {

    public enum CFAlertStyle { ALERT, BOTTOM_SHEET }

    public enum CFAlertActionStyle { DEFAULT }

    public enum CFAlertActionAlignment { JUSTIFIED }

    private CFAlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private final LinearLayout buttons;
        private CFAlertStyle style = CFAlertStyle.ALERT;
        private String title;
        private String[] items;
        private int checkedItem = -1;
        private DialogInterface.OnClickListener itemListener;
        private DialogInterface.OnDismissListener dismissListener;
        private final CFAlertDialog dialog;

        public Builder(Context context) {
            this.context = context;
            buttons = new LinearLayout(context);
            dialog = new CFAlertDialog(context);
        }

        public Builder setDialogStyle(CFAlertStyle style) {
            this.style = style;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setSingleChoiceItems(String[] items, int checkedItem, DialogInterface.OnClickListener listener) {
            this.items = items;
            this.checkedItem = checkedItem;
            this.itemListener = listener;
            return this;
        }

        /**
         * The button only calls its listener; the listener decides whether the dialog closes.
         * Colours of -1 keep the theme's.
         */
        public Builder addButton(String text, int textColor, int backgroundColor, CFAlertActionStyle style,
                                 CFAlertActionAlignment alignment, final DialogInterface.OnClickListener listener) {
            // This stub ignores the style and alignment arguments, whereas the CFAlertDialog
            // library uses the action style to colour the button and the alignment to place it.
            Button button = new Button(context);
            button.setText(text);
            if (textColor != -1) button.setTextColor(textColor);
            if (backgroundColor != -1) button.setBackgroundColor(backgroundColor);
            final int which = buttons.getChildCount();
            button.setOnClickListener(v -> listener.onClick(dialog, which));
            buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            return this;
        }

        public Builder onDismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public CFAlertDialog show() {
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setBackgroundColor(Color.WHITE);
            content.setPadding(32, 32, 32, 32);
            if (title != null) {
                TextView titleView = new TextView(context);
                titleView.setText(title);
                titleView.setTextSize(18);
                content.addView(titleView);
            }
            if (items != null) {
                ListView list = new ListView(context);
                list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, items));
                if (checkedItem >= 0) list.setItemChecked(checkedItem, true);
                list.setOnItemClickListener((parent, view, position, id) -> itemListener.onClick(dialog, position));
                content.addView(list);
            }
            content.addView(buttons);
            dialog.setContentView(content);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setGravity(style == CFAlertStyle.BOTTOM_SHEET ? Gravity.BOTTOM : Gravity.CENTER);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            dialog.setOnDismissListener(dismissListener);
            dialog.show();
            return dialog;
        }
    }
}
