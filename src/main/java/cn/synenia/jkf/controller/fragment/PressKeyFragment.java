/*
 * Turns seven on-screen buttons into key commands. Each click vibrates the device for 100 ms and
 * then queues a 4-byte big-endian key code, sent under id 16385 through the shared session.
 */
package cn.synenia.jkf.controller.fragment;

import app.utils.ByteUtils;
import app.utils.ThreadPoolManager;

import session.SessionManager;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;

import app.attrs.LayoutIds;
import app.attrs.ViewIds;

public class PressKeyFragment extends BaseFragment {

    private Vibrator vibrator;

    private View keyButton1;

    private View keyButton2;

    private View keyButton3;

    private View keyButton4;

    private View keyButton5;

    private View keyButton6;

    private View keyButton7;

    private void bindKeyListeners(View decorView) {
        keyButton1 = decorView.findViewById(ViewIds.keyButton1);
        keyButton2 = decorView.findViewById(ViewIds.keyButton2);
        keyButton3 = decorView.findViewById(ViewIds.keyButton3);
        keyButton4 = decorView.findViewById(ViewIds.keyButton4);
        keyButton5 = decorView.findViewById(ViewIds.keyButton5);
        keyButton6 = decorView.findViewById(ViewIds.keyButton6);
        keyButton7 = decorView.findViewById(ViewIds.keyButton7);
        // All seven buttons share one handler, which tells them apart by view id.
        keyButton1.setOnClickListener(v -> handleKeyClick(v));
        keyButton2.setOnClickListener(v -> handleKeyClick(v));
        keyButton3.setOnClickListener(v -> handleKeyClick(v));
        keyButton4.setOnClickListener(v -> handleKeyClick(v));
        keyButton5.setOnClickListener(v -> handleKeyClick(v));
        keyButton6.setOnClickListener(v -> handleKeyClick(v));
        keyButton7.setOnClickListener(v -> handleKeyClick(v));
    }

    private static void sendKeyCommand(int keyCode) {
        byte[] content = new byte[4];
        ByteUtils.writeBigEndianInt(keyCode, content, 0);
        SessionManager.getInstance().sendMessage(16385, content, 0, content.length);
    }

    public static PressKeyFragment newInstance() {
        return new PressKeyFragment();

    }

    private void handleKeyClick(View view) {
        // Vibration comes first and happens for any view passed in, even one whose id matches no
        // button; in that case nothing is sent.
        vibrator.vibrate(100);

        int id = view.getId();

        // Each button maps to one fixed key code. The chain stops at the first matching id, so a
        // view id listed twice would only ever send the earlier code.
        if (id == ViewIds.keyButton1) {
            sendKeyAsync(61197);
        } else if (id == ViewIds.keyButton2) {
            sendKeyAsync(61266);
        } else if (id == ViewIds.keyButton3) {
            sendKeyAsync(61265);
        } else if (id == ViewIds.keyButton4) {
            sendKeyAsync(61268);
        } else if (id == ViewIds.keyButton5) {
            sendKeyAsync(61267);
        } else if (id == ViewIds.keyButton6) {
            sendKeyAsync(61275);
        } else if (id == ViewIds.keyButton7) {
            sendKeyAsync(61276);
        }
    }

    /**
     * The key code is captured per click, so rapid clicks queue separate sends.
     */
    private void sendKeyAsync(int keyCode) {
        ThreadPoolManager.getInstance().execute(() -> sendKeyCommand(keyCode));
    }

    @Override
    protected void setupViews(View view) {
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        bindKeyListeners(view);
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.fragmentPressKey;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
