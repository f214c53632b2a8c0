/*
 * Static entry point taking a view and a flag holder; a null view returns at once.
 */
package com.brireto.ui;

import android.view.View;

import com.brireto.realm.HasFlags;

public class BackgroundForStatus {
    public static void apply(View view, HasFlags hasFlags) {
        if (view == null)
            return;
    }
}
