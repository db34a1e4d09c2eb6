package com.dalvatro.view;

import android.app.Dialog;
import android.content.Context;

/**
 * A Dialog with a theme and a content layout given at construction.
 */
public class CustomDialog extends Dialog {

    /**
     * style is a theme resource, layout the content layout; views are found with findViewById.
     */
    public CustomDialog(Context context, int style, int layout) {
        super(context, style);
        setContentView(layout);
    }
}
