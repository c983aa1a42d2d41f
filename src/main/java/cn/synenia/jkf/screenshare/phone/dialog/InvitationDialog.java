/*
 * Shows an invitation prompt with the invite code and reports the user's answer to an
 * InvitationListener. Clicking cancel, cancelling with back, or giving no answer for fifteen
 * seconds all count as a cancel. onCreate inflates the layout, binds the two buttons and fills in
 * the message, and onStart arms the timeout on a Handler. dismiss clears every pending callback on
 * that Handler, so a closed dialog does not fire the timeout later. setInviteCode may be called
 * before or after onCreate.
 */
package cn.synenia.jkf.screenshare.phone.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import app.attrs.LayoutIds;
import app.attrs.StringIds;
import app.attrs.StyleableIds;
import app.attrs.ViewIds;

public class InvitationDialog extends AppCompatDialog {

    private Context context;
    private InvitationListener listener;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that builds the
     * dialog.
     */
    private Handler handler = new Handler();
    /**
     * Fixed delay before the dialog cancels itself; nothing in this class changes it.
     */
    private int timeoutMillis = 15000;
    private String inviteCode;

    private TextView messageView;
    private View cancelButton;
    private View confirmButton;

    public InvitationDialog(Context context, InvitationListener listener){
        super(context, StyleableIds.dialogTheme);
        this.context = context;
        this.listener = listener;
    }

    public interface InvitationListener{
        void onConfirm();

        void onCancel();
    }

    private void bindViews(View view) {
        messageView = view.findViewById(ViewIds.tvTitle);
        cancelButton = view.findViewById(ViewIds.btnCancel);
        confirmButton = view.findViewById(ViewIds.btnConfirm);

        // Both buttons share one click handler, which tells them apart by view id.
        cancelButton.setOnClickListener(v -> onButtonClick(v));
        confirmButton.setOnClickListener(v -> onButtonClick(v));
    }

    private void initViews() {
        // Applies a code set before the view existed; with no code the layout's own text stays.
        if (inviteCode != null){
            messageView.setText(context.getString(StringIds.invitationMessage, inviteCode));
        }
        // Back press or outside touch cancels the dialog, and this maps that to listener.onCancel.
        // Button clicks use dismiss, which does not fire this cancel listener, so a click reports
        // only once.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) listener.onCancel();
            }
        });
    }

    private void onButtonClick(View view){
        int id = view.getId();
        if (id == ViewIds.btnCancel){
            if (listener != null) listener.onCancel();
            dismiss();
        }else if (id == ViewIds.btnConfirm){
            if (listener != null) listener.onConfirm();
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Passing null removes every callback and message on this handler, including the pending
        // timeout.
        handler.removeCallbacksAndMessages(null);
    }

    public void setInviteCode(String inviteCode){
        this.inviteCode = inviteCode;

        // Before onCreate the view is still null, so the code is only stored and initViews shows
        // it later.
        if (messageView != null){
            messageView.setText(context.getString(StringIds.invitationMessage, inviteCode));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.dialogInvitation);

        bindViews(getWindow().getDecorView());
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The isShowing check keeps a timeout that fires after the dialog was hidden from
                // reporting a cancel.
                if (isShowing()){
                    dismiss();
                    if (listener != null) listener.onCancel();
                }
            }
        }, timeoutMillis);
    }
}
