package com.zalmevel.eoffice.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * The dialog the VPN login shows for a further sign-in step, such as the picture code: a title, a
 * view and two buttons.
 */
public class GarsadexAuthDialog {

    private final AlertDialog.Builder builder;

    public GarsadexAuthDialog(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public void createDialog(String title, View view) {
        builder.setTitle(title).setView(view);
    }

    public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(textId, listener);
    }

    public void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(textId, listener);
    }

    public AlertDialog create() {
        return builder.create();
    }
}
