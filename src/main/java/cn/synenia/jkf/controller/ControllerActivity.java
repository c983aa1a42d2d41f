/*
 * Runs the remote-controller screen: it binds the buttons, the page tabs and a sensitivity seek
 * bar, and it registers a callback with the session server that can close the screen, move the bar
 * or replace the app list. User actions become fixed message types whose int payloads are packed
 * as big-endian bytes and sent through SessionManager on the shared thread pool, so sending never
 * happens on the UI thread. The tabs and the ViewPager mirror each other in both directions. The
 * callback is registered in onCreate and cleared in onDestroy, so server events reach this screen
 * only while it exists.
 */
package cn.synenia.jkf.controller;

import session.ControllerCallback;
import session.SessionManager;

import app.utils.AppConfig;
import app.utils.AppUtils;
import app.utils.ByteUtils;
import app.utils.JsonUtils;
import app.utils.ThreadPoolManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import cn.synenia.jkf.controller.adapter.ControllerPagerAdapter;
import cn.synenia.jkf.controller.dialog.MouseSensitivityDialog;

import event.MessageBus;

import cn.synenia.jkf.controller.apk.AppInfo;

import java.util.Arrays;
import java.util.List;

import app.attrs.ColorIds;
import app.attrs.DimenIds;
import app.attrs.LayoutIds;
import app.attrs.ViewIds;

/**
 * The activity acts as its own listener for tab checks, pager page changes and seek-bar drags, and
 * setupViewPager wires up all three.
 */
public class ControllerActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener, SeekBar.OnSeekBarChangeListener {
    private ControllerPagerAdapter pagerAdapter;
    private RadioGroup pageTabs;
    private ViewPager viewPager;
    /**
     * Holds AppInfo elements in a raw list; it stays null until onAppsChanged runs, and it is set
     * back to null when the JSON does not parse to an array.
     */
    private List appList;
    private SessionManager connectionManager;
    public SharedPreferences appListPrefs;
    private ThreadPoolManager taskExecutor;
    private SeekBar sensitivityBar;
    private Vibrator vibrator;
    private View backButton;
    private View decreaseButton;
    private View increaseButton;
    private View primaryKeyButton;
    private View secondaryKeyButton;
    private View remoteInputButton;
    private View mouseSensitivityButton;
    /**
     * Position in this array equals the pager page index, and onPageSelected indexes it directly,
     * so the pager may show at most five pages.
     */
    private int[] tabIds = {ViewIds.firstPageTab, ViewIds.secondPageTab, ViewIds.thirdPageTab, ViewIds.fourthPageTab, ViewIds.fifthPageTab};
    private ControllerCallback controllerCallback = new ControllerCallback() {
        // Converts an incoming progress value to the bar's scale: brand "kgzn" passes it through
        // to a 0–100 bar, and other brands divide by 10 for a 0–10 bar, so 57 becomes 5 through
        // integer division.
        private void setSeekProgress(int progress){

            if ("kgzn".equals(AppConfig.getBrand())) {
                ControllerActivity.this.sensitivityBar.setProgress(progress);
            }else {
                ControllerActivity.this.sensitivityBar.setProgress(progress/10);
            }
        }
        @Override
        public void onExit() {
            ControllerActivity.this.finish();
        }

        public void onProgress(int progress) {
            // The seek bar is only touched on the UI thread, so the update is posted there with
            // runOnUiThread.
            runOnUiThread(() -> setSeekProgress(progress));
        }

        // Stores the raw JSON under "apps" in the AppList preferences, then keeps the parsed list
        // for the apps page and posts it on the bus. apply() writes to disk in the background.
        public void onAppsChanged(String json) {

            SharedPreferences.Editor edit = ControllerActivity.this.appListPrefs.edit();
            edit.putString("apps", json);
            edit.apply();
            AppInfo[] apps = JsonUtils.fromJson(json, AppInfo[].class);
            // Arrays.asList wraps the parsed array in a fixed-size list.
            ControllerActivity.this.appList = apps == null ? null : Arrays.asList(apps);
            // Subscribers receive the list even when it is null.
            MessageBus.post(ControllerActivity.this.appList);
        }
    };

    /**
     * Every button uses the same listener, and onButtonClick tells them apart by view id.
     */
    private void bindViews(View view) {
        this.viewPager = view.findViewById(ViewIds.controllerPager);
        this.pageTabs = view.findViewById(ViewIds.pageTabGroup);
        this.sensitivityBar = view.findViewById(ViewIds.sensitivitySeekBar);
        this.backButton = view.findViewById(ViewIds.backButton);
        this.decreaseButton = view.findViewById(ViewIds.sensitivityDownButton);
        this.increaseButton = view.findViewById(ViewIds.sensitivityUpButton);
        this.primaryKeyButton = view.findViewById(ViewIds.primaryKeyButton);
        this.secondaryKeyButton = view.findViewById(ViewIds.secondaryKeyButton);
        this.remoteInputButton = view.findViewById(ViewIds.remoteInputButton);
        this.mouseSensitivityButton = view.findViewById(ViewIds.mouseSensitivityButton);
        this.backButton.setOnClickListener(v -> onButtonClick(v));
        this.decreaseButton.setOnClickListener(v -> onButtonClick(v));
        this.increaseButton.setOnClickListener(v -> onButtonClick(v));
        this.primaryKeyButton.setOnClickListener(v -> onButtonClick(v));
        this.secondaryKeyButton.setOnClickListener(v -> onButtonClick(v));
        this.remoteInputButton.setOnClickListener(v -> onButtonClick(v));
        this.mouseSensitivityButton.setOnClickListener(v -> onButtonClick(v));
    }

    private void setupViewPager() {
        this.pagerAdapter = new ControllerPagerAdapter(getSupportFragmentManager(), 1);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.addOnPageChangeListener(this);
        this.pageTabs.setOnCheckedChangeListener(this);
        this.sensitivityBar.setOnSeekBarChangeListener(this);
        // The wire value spans 0–100 for either brand: "kgzn" sends the 0–100 bar value as is, and
        // other brands multiply the 0–10 bar value by 10 in sendSensitivity.
        if ("kgzn".equals(AppConfig.getBrand())) {
            this.sensitivityBar.setMax(100);
        }else {
            this.sensitivityBar.setMax(10);
        }
    }

    /**
     * Packs start into bytes 0–3 and end into bytes 4–7 as big-endian ints and sends them as
     * message 16391, then sends the empty messages 16395 and 16398 in that order.
     */
    private void sendDisplaySize(int start, int end) {
        byte[] data = new byte[8];
        ByteUtils.writeBigEndianInt(start, data, 0);
        ByteUtils.writeBigEndianInt(end, data, 4);
        this.connectionManager.sendMessage(16391, data, 0, data.length);
        this.connectionManager.sendMessage(16395, null, 0, 0);
        this.connectionManager.sendMessage(16398, null, 0, 0);
    }

    private void sendKeyCode(int keyCode) {
        byte[] data = new byte[4];
        ByteUtils.writeBigEndianInt(keyCode, data, 0);
        this.connectionManager.sendMessage(16385, data, 0, data.length);
    }

    private void sendSensitivity(int progress) {
        byte[] data = new byte[4];
        if ("kgzn".equals(AppConfig.getBrand())) {
            ByteUtils.writeBigEndianInt(progress, data, 0);
        }else {
            // For example, a bar value of 7 on a non-"kgzn" brand goes out as 70.
            ByteUtils.writeBigEndianInt(progress*10, data, 0);
        }
        this.connectionManager.sendMessage(16397, data, 0, data.length);
    }

    private void onButtonClick(View view) {
        // Every button, back included, vibrates for 100 ms before its action runs.
        this.vibrator.vibrate(100);
        int id = view.getId();
        if (id == ViewIds.backButton) {
            finish();
        } else if (id == ViewIds.sensitivityDownButton) {
            // setProgress clamps to the range 0..max, so reading getProgress afterwards posts the
            // clamped value; pressing down at 0 sends 0 again.
            this.sensitivityBar.setProgress(this.sensitivityBar.getProgress() - 1);
            postSensitivity(this.sensitivityBar.getProgress());
        } else if (id == ViewIds.sensitivityUpButton) {
            this.sensitivityBar.setProgress(this.sensitivityBar.getProgress() + 1);
            postSensitivity(this.sensitivityBar.getProgress());
        } else if (id == ViewIds.primaryKeyButton) {
            // Both key buttons send fixed key codes through message 16385, using the same path as
            // sendKeyCode.
            postKeyCode(63236);
        } else if (id == ViewIds.secondaryKeyButton) {
            postKeyCode(63238);
        } else if (id == ViewIds.remoteInputButton) {
            startActivity(new Intent(this, RemoteInputActivity.class));
        } else if (id == ViewIds.mouseSensitivityButton) {
            new MouseSensitivityDialog(this).show();
        }
    }

    private void postSensitivity(int progress) {
        // The progress value is captured when the task is queued, so the task sends that value
        // even if the bar moves before it runs.
        this.taskExecutor.execute(() -> sendSensitivity(progress));
    }

    private void postKeyCode(int keyCode) {
        this.taskExecutor.execute(() -> sendKeyCode(keyCode));
    }

    public List getAppList() {
        return this.appList;
    }

    /**
     * Maps a checked tab id to its page index; ids not in tabIds leave the pager where it is.
     */
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

        if (checkedId == tabIds[0]) {
            this.viewPager.setCurrentItem(0);
        } else if (checkedId == tabIds[1]) {
            this.viewPager.setCurrentItem(1);
        } else if (checkedId == tabIds[2]) {
            this.viewPager.setCurrentItem(2);
        } else if (checkedId == tabIds[3]) {
            this.viewPager.setCurrentItem(3);
        } else if (checkedId == tabIds[4]) {
            this.viewPager.setCurrentItem(4);
        }
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout is picked from the application context's configuration.
        if (getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(LayoutIds.activityControllerLandscape);
        } else {
            setContentView(LayoutIds.activityController);
        }
        // The views must be bound before anything below uses the fields, and setupViewPager at the
        // end relies on the pager, the tabs and the bar.
        bindViews(getWindow().getDecorView());
        this.appListPrefs = getSharedPreferences("AppList", Context.MODE_PRIVATE);
        this.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        AppUtils.setTransparentStatusBar(this, ColorIds.statusBarBackground);
        this.taskExecutor = ThreadPoolManager.getInstance();
        this.connectionManager = SessionManager.getInstance();
        // From here on, server events for the controller are delivered to controllerCallback.
        this.connectionManager.getServer().setControllerProcessor(this.controllerCallback);
        int areaStart = getResources().getDimensionPixelOffset(DimenIds.displayAreaStart);
        // The right edge of the display area is the screen width minus a margin: a width of 1080
        // px with a 40 px margin gives 1040.
        int areaEnd = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelOffset(DimenIds.displayAreaEndMargin);
        ThreadPoolManager.getInstance().execute(() -> sendDisplaySize(areaStart, areaEnd));
        setupViewPager();
    }

    protected void onDestroy() {
        // Clears the callback before teardown so server events stop reaching a finishing activity.
        this.connectionManager.getServer().setControllerProcessor(null);
        super.onDestroy();
    }

    public void onPageScrollStateChanged(int state) {
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void onPageSelected(int position) {
        // check() in turn fires onCheckedChanged, which asks the pager for the page it is already
        // showing.
        this.pageTabs.check(this.tabIds[position]);
    }

    /**
     * Nothing is sent while dragging; the value goes out once, in onStopTrackingTouch, when the
     * drag ends.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        postSensitivity(this.sensitivityBar.getProgress());
    }
}
