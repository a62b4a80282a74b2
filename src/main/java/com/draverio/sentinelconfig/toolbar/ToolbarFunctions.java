/*
 * Wraps a toolbar's connection icon and title views so a screen can show which link, Bluetooth or
 * Wi-Fi, is in use and can set its title. The constructor looks up both views once. Every setter
 * returns quietly if its view is null, so calls made after close() do nothing.
 */
package com.draverio.sentinelconfig.toolbar;

import android.graphics.Color;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draverio.sentinelconfig.R;

public class ToolbarFunctions {
    private ImageView connectionIcon;
    private Toolbar toolbar;
    private TextView title;

    /**
     * findViewById returns null when the toolbar's layout lacks either id, and the null checks in
     * each setter cover that case.
     */
    public ToolbarFunctions(Toolbar toolbar) {
        this.toolbar = toolbar;
        connectionIcon = toolbar.findViewById(R.id.toolbar_connectionImage);
        title = toolbar.findViewById(R.id.toolbar_title);
    }

    public void setConnectionIcon(int imageLocation) {
        if (connectionIcon == null) {
            return;
        }

        connectionIcon.setImageResource(imageLocation);
    }

    public void setBluetoothConnectionIcon() {
        if (connectionIcon == null) {
            return;
        }

        connectionIcon.setImageResource(R.drawable.ic_bluetooth);
        // Only this setter forces the icon visible; the Wi-Fi setter relies on it already being
        // visible.
        connectionIcon.setVisibility(View.VISIBLE);
    }

    public void setWiFiConnectionIcon() {
        if (connectionIcon == null) {
            return;
        }

        connectionIcon.setImageResource(R.drawable.ic_wifi);
        // The color filter stays on the ImageView until it is replaced, so the white tint remains
        // after a later setBluetoothConnectionIcon call.
        connectionIcon.setColorFilter(Color.WHITE);
    }

    public void setConnectionIcon(int imageLocation, int color) {
        if (connectionIcon == null) {
            return;
        }

        connectionIcon.setImageResource(imageLocation);
        connectionIcon.setColorFilter(color);
    }

    public void setTitle(String titleString) {
        if (title == null) {
            return;
        }

        title.setText(titleString);
    }

    //set the icon to nothing
    public void clearConnectionIcon() {
        if (connectionIcon == null) {
            return;
        }

        // Visibility and any color filter are left as they were.
        connectionIcon.setImageResource(0);
    }

    //remove the reference to the toolbar to prevent memory leaks
    public void close() {
        // With all three fields null, every setter's null check makes it a no-op, and this object
        // cannot be reattached to a toolbar.
        connectionIcon = null;
        toolbar = null;
        title = null;
    }
}
