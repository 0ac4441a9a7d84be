/*
 * A base observer for loader calls: subclasses supply onNext, and this class manages the dialog.
 * It also turns every error into an ApiException, so a subclass overrides one method to handle
 * failures.
 */
package com.ixberen.hud.http;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.blankj.utilcode.util.ToastUtils;
import com.orhanobut.logger.Logger;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Observer of the loaders' calls. With a context it shows a loading dialog with the text until the
 * call ends. Every failure reaches {@link #onError(ApiException)}, which toasts the message.
 */
public abstract class RxSubscriber<T> implements Observer<T> {
    private Context context;
    private String text;
    private ProgressDialog dialog;

    public RxSubscriber() {
    }

    public RxSubscriber(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    @Override
    public void onSubscribe(Disposable d) {
        // No dialog is shown for a missing context or a finishing activity. dialog then stays
        // null, and close has nothing to dismiss.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        dialog = new ProgressDialog(context);
        dialog.setMessage(text);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onError(Throwable e) {
        close();
        Logger.e(e, "request failed");
        // Any other Throwable becomes code -1 with its message, or with its toString when the
        // message is null, as for a bare NullPointerException.
        onError(e instanceof ApiException ? (ApiException) e
                : new ApiException(-1, e.getMessage() == null ? e.toString() : e.getMessage()));
    }

    /**
     * Subclasses override this to react to a failure. The default only shows the toast.
     */
    protected void onError(ApiException e) {
        ToastUtils.showShort(e.getMessage());
    }

    @Override
    public void onComplete() {
        close();
    }

    private void close() {
        // Checks isShowing first, so a dialog that is already gone is not dismissed again.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Dropping the reference lets the dialog and its context be collected once the call has
        // ended.
        dialog = null;
    }
}
