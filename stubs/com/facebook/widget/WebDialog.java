/*
 * Stand-in for the Facebook SDK's WebDialog (a sign-in service, not rebuilt): a real Android
 * dialog that keeps its action and params in place of the web page. Cancelling it reports
 * FacebookOperationCanceledException; only a test's own call to complete() finishes it as the
 * page would.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final String action;
    private final Bundle params;
    private final OnCompleteListener listener;

    public WebDialog(Context context, String action, Bundle params, int theme, OnCompleteListener listener) {
        super(context, theme);
        this.action = action;
        this.params = params;
        this.listener = listener;
        setTitle(action);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                complete(null, new FacebookOperationCanceledException("User canceled the dialog."));
            }
        });
    }

    public String getAction() {
        return action;
    }

    public Bundle getParams() {
        return params;
    }

    /** A test's own call: the page finishes with these values or this error. */
    public void complete(Bundle values, FacebookException error) {
        dismiss();
        if (listener != null) {
            listener.onComplete(values, error);
        }
    }

    public static class FeedDialogBuilder {
        private final Context context;
        private final Bundle params;
        private OnCompleteListener listener;

        public FeedDialogBuilder(Context context, Session session, Bundle params) {
            this.context = context;
            this.params = params;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, "feed", params, android.R.style.Theme_Translucent_NoTitleBar, listener);
        }
    }
}
