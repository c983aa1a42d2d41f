/*
 * Forwards typed text to the connected device: each non-empty edit is sent as a string message and
 * the field is then emptied, so the local field acts only as an input buffer. A backspace key
 * press sends a fixed delete key code instead, because the emptied field has nothing left to
 * erase. While the screen exists it registers an exit callback with the session server so the
 * remote side can close it. All sends run on the shared thread pool.
 */
package cn.synenia.jkf.controller;

import session.RemoteInputCallback;

import app.utils.AppUtils;
import app.utils.ByteUtils;
import app.utils.ThreadPoolManager;
import session.SessionManager;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import cn.synenia.jkf.widget.RemoteEditText;

import app.attrs.ColorIds;
import app.attrs.LayoutIds;
import app.attrs.ViewIds;

public class RemoteInputActivity extends AppCompatActivity {

    private View backButton;
    private RemoteEditText inputField;
    private RemoteInputCallback remoteCallback = new RemoteInputCallback() {
        @Override
        public void onExit() {
            RemoteInputActivity.this.finish();
        }
    };

    private void bindViews(View view) {
        this.inputField = view.findViewById(ViewIds.remoteEditText);
        this.backButton = view.findViewById(ViewIds.backButton);
        this.backButton.setOnClickListener(v -> onBackClicked(v));
    }

    private void setupInput() {

        TextWatcher textWatcher = new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                // Clearing the field with setText("") fires afterTextChanged again with an empty
                // editable, and this length check stops that second pass from sending anything or
                // clearing again.
                if (editable.length() > 0) {
                    RemoteInputActivity.this.postText(editable.toString());
                    RemoteInputActivity.this.inputField.setText("");
                }
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
        };
        this.inputField.addTextChangedListener(textWatcher);
        this.inputField.setOnKeyListener((view, keyCode, keyEvent) -> onInputKey(view, keyCode, keyEvent));
    }

    private boolean onInputKey(View view, int keyCode, KeyEvent keyEvent) {

        // Reacting only to ACTION_DOWN sends one delete per press instead of a second one on
        // key-up. Returning false lets the default key handling continue.
        if (keyCode == KeyEvent.KEYCODE_DEL && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            onBackspace();
        }
        return false;
    }

    private static void sendDelete() {
        byte[] data = new byte[4];
        // Uses the same key message type, 16385, that ControllerActivity uses for its key buttons,
        // with the fixed code 61277.
        ByteUtils.writeBigEndianInt(61277, data, 0);
        SessionManager.getInstance().sendMessage(16385, data, 0, data.length);
    }

    private static void sendText(String text) {
        SessionManager.getInstance().sendString(16390, text);
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void onBackspace() {
        ThreadPoolManager.getInstance().execute(() -> sendDelete());
    }

    private void postText(String text) {

        ThreadPoolManager.getInstance().execute(() -> sendText(text));
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LayoutIds.activityRemoteInput);
        bindViews(getWindow().getDecorView());
        // Registered here and cleared in onDestroy, so exit requests from the server close this
        // screen only while it exists.
        SessionManager.getInstance().getServer().setRemoteInputProcessor(this.remoteCallback);
        AppUtils.setTransparentStatusBar(this, ColorIds.statusBarBackground);
        setupInput();
    }

    protected void onDestroy() {
        SessionManager.getInstance().getServer().setRemoteInputProcessor(null);
        super.onDestroy();
    }
}
