/*
 * Shows a message while some work runs and closes itself after a timeout, then calls
 * TimeoutListener.onTimeout. The timeout is five seconds unless setTimeout changes it. setMessage
 * works before or after onCreate: it stores the text, and either onCreate or the existing view
 * shows it. The timer is armed in onStart and cleared in dismiss, so dismissing early means
 * onTimeout is never called.
 */
package cn.synenia.jkf.screenshare.phone.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import app.attrs.LayoutIds;
import app.attrs.StyleableIds;
import app.attrs.ViewIds;

public class ProgressDialog extends AppCompatDialog {

    private String message;
    private TextView messageView;
    private Handler handler = new Handler();
    private int timeoutMillis = 5000;
    private TimeoutListener listener;

    public ProgressDialog(Context context) {
        super(context, StyleableIds.dialogTheme);
    }

    public interface TimeoutListener{
        void onTimeout();
    }

    public void setMessage(String message){
        this.message = message;
        if (messageView != null){
            messageView.setText(message);
        }
    }

    /**
     * Read only in onStart, so a new value takes effect from the next time the dialog is started.
     */
    public void setTimeout(int timeoutMillis){
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        handler.removeCallbacksAndMessages(null);
    }

    public void setListener(TimeoutListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.dialogProgress);
        messageView = findViewById(ViewIds.tvMessage);
        // Shows a message set before the view existed; a null message leaves the TextView empty.
        messageView.setText(message);
    }

    @Override
    protected void onStart() {
        super.onStart();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // dismiss runs before onTimeout, so the listener is called with the dialog already
                // closed.
                if (isShowing()){
                    dismiss();
                    if (listener != null) listener.onTimeout();
                }
            }
        }, timeoutMillis);
    }
}
