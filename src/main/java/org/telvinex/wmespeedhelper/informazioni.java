package org.telvinex.wmespeedhelper;

import android.app.AlertDialog;
import android.content.Context;

/**
 * About dialog: names the app and what it is for.
 */
public class informazioni extends AlertDialog {

    public informazioni(Context context) {
        super(context);
        setTitle(context.getText(R.string.app_name));
        setMessage(context.getText(R.string.aboutText));
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), (OnClickListener) null);
    }
}
