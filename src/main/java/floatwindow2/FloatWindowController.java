/*
 * Runs a system overlay that is either a small draggable badge or an expanded panel with the
 * connected-user list and three setting controls. ConnectedUserManager calls updateIfAllowed,
 * which checks overlay permission, restarts the 30-second collapse timer and posts updateOverlay
 * to the main thread. updateOverlay hides both windows when no users remain; otherwise it shows
 * the badge or refreshes the open panel's list. Tapping the badge opens the panel, and the panel
 * falls back to the badge when the timer fires unless it is pinned. Each control change is saved
 * to AppSettings and then sent through SessionManager on a thread-pool thread.
 */
package floatwindow2;

import session.SessionManager;

import app.utils.AppConfig;
import app.utils.ByteUtils;
import app.utils.ThreadPoolManager;

import app.settings.AppSettings;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.synenia.jkf.connectedmanager.ConnectedListAdapter;
import cn.synenia.jkf.connectedmanager.ConnectedUser;
import cn.synenia.jkf.connectedmanager.MyLinearLayoutManager;

import java.util.List;

import app.attrs.DimenIds;
import app.attrs.LayoutIds;
import app.attrs.ViewIds;

public class FloatWindowController implements View.OnClickListener {
    private Context appContext;
    private volatile static FloatWindowController instance = null;
    private ImageButton toggleButton;
    private BadgeView badgeView;
    private View panelView;

    private CheckBox checkBox;
    private TextView statusText;
    private ConnectedListAdapter adapter;
    private RecyclerView recyclerView;
    private ImageButton minimizeButton;
    private Switch speakerSwitch;
    private Switch lockSwitch;

    private WindowManager windowManager;
    /**
     * One params object serves both windows. Switching views changes only width and height and
     * keeps x and y, so the badge and the panel appear at the same spot.
     */
    private WindowManager.LayoutParams layoutParams;
    // set when the badge was dragged, so the following click does not open the panel
    private boolean dragged = false;
    private AppSettings settings;
    private SessionManager commandSender;
    private Handler handler;
    /**
     * While pinned, scheduleAutoHide posts no collapse and the panel's touch listener does not
     * move the panel.
     */
    private volatile boolean pinned = false;
    /**
     * Time of the last tap accepted by isDoubleTap on the split checkbox.
     */
    private long lastClickTime = 0L;
    /**
     * Kept in a field because removeCallbacks only cancels a runnable when given the same instance
     * that was posted.
     */
    private Runnable collapseRunnable = () -> {
        showBadge();
    };
    /**
     * Runs updateOverlay, which chooses between hiding everything, showing the badge and
     * refreshing the panel list.
     */
    private Runnable showBadgeRunnable = () -> {
        updateOverlay();
    };
    private Runnable refreshRunnable = this::syncControls;

    /**
     * Double-checked singleton. Only the first caller's context is used.
     */
    public static FloatWindowController getInstance(Context context) {
        if (instance == null) {
            synchronized (ConnectedUserManager.class) {
                if (instance == null) {
                    instance = new FloatWindowController(context);
                }
            }
        }
        return instance;
    }

    private FloatWindowController(Context context) {
        appContext = context.getApplicationContext();
        settings = AppSettings.getInstance(context);
        commandSender = SessionManager.getInstance();
        // Bound to the main looper, so every posted runnable touches the overlay views on the UI
        // thread.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Detaches both windows and clears every view reference, so the next showBadge or showPanel
     * builds the views again from scratch.
     */
    private void removeViews() {
        if (badgeView != null) {
            windowManager.removeView(badgeView);
            badgeView = null;
        }
        if (panelView != null) {
            windowManager.removeView(panelView);
            panelView = null;
            adapter = null;
            recyclerView = null;
            minimizeButton = null;
            speakerSwitch = null;
            lockSwitch = null;
            checkBox = null;
            toggleButton = null;
        }
    }

    /**
     * Hides the badge and resizes the shared params to the panel width with wrap-content height.
     * The panel is inflated and wired on first use, or shown again if it exists, and in both cases
     * it starts unpinned.
     */
    private void showPanel() {
        if (badgeView != null) {
            badgeView.setVisibility(View.GONE);
        }
        layoutParams.width = appContext.getResources().getDimensionPixelSize(DimenIds._190_0);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        if (panelView == null) {
            panelView = View.inflate(appContext, LayoutIds.layout_float_panel, null);
            panelView.setOnTouchListener(new View.OnTouchListener() {
                private int lastX, lastY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A pinned panel returns before any handling, so it can't be dragged and
                    // touches don't change its timer.
                    if (pinned) return false;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Pressing cancels the collapse, and releasing or cancelling the touch
                            // starts the full 30 seconds again.
                            handler.removeCallbacks(collapseRunnable);
                            lastX = (int) event.getRawX();
                            lastY = (int) event.getRawY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            int x = (int) event.getRawX();
                            int y = (int) event.getRawY();
                            int dx = x - lastX;
                            int dy = y - lastY;
                            lastX = x;
                            lastY = y;
                            // The step is taken from raw screen coordinates because the window
                            // moves under the finger, which would shift coordinates measured
                            // relative to the view.
                            layoutParams.x += dx;
                            layoutParams.y += dy;
                            windowManager.updateViewLayout(v, layoutParams);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            scheduleAutoHide();
                            break;
                    }
                    return false;
                }
            });
            // Adapter and list are created again after each removeViews, because that method
            // clears them.
            if (adapter == null) {
                adapter = new ConnectedListAdapter(appContext);
            }
            if (recyclerView == null) {
                recyclerView = panelView.findViewById(ViewIds.connected_list);
                recyclerView.setLayoutManager(new MyLinearLayoutManager(appContext, RecyclerView.VERTICAL, false));
                recyclerView.setAdapter(adapter);
            }
            if (minimizeButton == null) {
                minimizeButton = panelView.findViewById(ViewIds.img_minimize);
                minimizeButton.setOnClickListener(v -> minimizeToBadge(v));
            }
            // On this product both extra buttons go through restorePanel, which cancels the timer
            // and shows the badge.
            if (AppConfig.isProduct1013()) {
                Button btn_stop1013 = panelView.findViewById(ViewIds.btn_collapse_1);
                Button btn_stop_1013_2 = panelView.findViewById(ViewIds.btn_collapse_2);
                View.OnClickListener onClickListener = v -> restorePanel(v);
                btn_stop1013.setOnClickListener(onClickListener);
                btn_stop_1013_2.setOnClickListener(onClickListener);
            }
            if (toggleButton == null) {
                toggleButton = panelView.findViewById(ViewIds.img_pin);
                toggleButton.setSelected(false);
                pinned = false;
                toggleButton.setOnClickListener(v -> togglePinned(v));
            } else {
                toggleButton.setSelected(false);
                pinned = false;
            }
            if (speakerSwitch == null) {
                speakerSwitch = panelView.findViewById(ViewIds.switch_speaker);
                // The stored value is applied before the listener is attached, so this first
                // setChecked does not save or send anything.
                speakerSwitch.setChecked(settings.isWirelessPhotograph());
                speakerSwitch.setOnCheckedChangeListener((v, isChecked) -> onSpeakerChanged(v, isChecked));
            }
            if (lockSwitch == null) {
                lockSwitch = panelView.findViewById(ViewIds.switch_lock);
                lockSwitch.setChecked(settings.isWirelessTalk());
                lockSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onLockChanged(buttonView, isChecked));
            }
            if (checkBox == null) {
                checkBox = panelView.findViewById(ViewIds.checkbox_split);
                statusText = panelView.findViewById(ViewIds.text_split);
                // On this board the split checkbox and its label are hidden and get no listeners.
                if (AppConfig.isRk3399()) {
                    checkBox.setVisibility(View.GONE);
                    statusText.setVisibility(View.GONE);
                } else {
                    checkBox.setChecked(settings.isMirrorSplitType());
                    // This touch listener runs before the checkbox handles the tap. Returning true
                    // on a quick repeat tap swallows it, so the box can toggle at most about once
                    // a second.
                    checkBox.setOnTouchListener((v, event) -> isDoubleTap(v, event));
                    checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckBoxChanged(buttonView, isChecked));
                }
            }
            windowManager.addView(panelView, layoutParams);
        } else {
            // The panel is already attached, so only the new size is applied to it.
            windowManager.updateViewLayout(panelView, layoutParams);
            panelView.setVisibility(View.VISIBLE);
            toggleButton.setSelected(false);
            pinned = false;
            if (adapter != null) {
                // Users may have changed while the panel was hidden, so the list is reloaded when
                // it reopens.
                adapter.setUsers(ConnectedUserManager.getInstance(appContext).getUsers());
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Pinning cancels the collapse. Unpinning restarts the 30-second timer.
     */
    private void togglePinned(View v) {
        handler.removeCallbacks(collapseRunnable);
        if (toggleButton.isSelected()) {
            pinned = false;
            toggleButton.setSelected(false);
            scheduleAutoHide();
        } else {
            pinned = true;
            toggleButton.setSelected(true);
        }
    }

    /**
     * Cancels the pending collapse so it can't run again after the badge is already showing.
     */
    private void minimizeToBadge(View v) {
        handler.removeCallbacks(collapseRunnable);
        showBadge();
    }

    private void restorePanel(View v) {
        handler.removeCallbacks(collapseRunnable);
        showBadge();
    }

    /**
     * Hides the panel and resizes the shared params to a square badge. Nothing is shown until
     * updateOverlay has created layoutParams.
     */
    private void showBadge() {
        if (panelView != null) {
            panelView.setVisibility(View.GONE);
        }
        if (layoutParams != null) {
            layoutParams.width = appContext.getResources().getDimensionPixelSize(DimenIds._45_0);
            layoutParams.height = appContext.getResources().getDimensionPixelSize(DimenIds._45_0);
            if (badgeView == null) {
                badgeView = new BadgeView(appContext);
                badgeView.setOnClickListener(this);
                badgeView.setOnTouchListener(new View.OnTouchListener() {
                    private int lastX, lastY;
                    private int downRawX, downRawY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Cleared on each press, so a drag only blocks the click that ends
                                // that same gesture.
                                dragged = false;
                                lastX = (int) event.getRawX();
                                lastY = (int) event.getRawY();
                                downRawX = lastX;
                                downRawY = lastY;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                int x = (int) event.getRawX();
                                int y = (int) event.getRawY();
                                int dx = x - lastX;
                                int dy = y - lastY;
                                lastX = x;
                                lastY = y;
                                layoutParams.x += dx;
                                layoutParams.y += dy;
                                windowManager.updateViewLayout(v, layoutParams);
                                break;
                            case MotionEvent.ACTION_UP:
                                // Total movement from press to the last move event. For a press at
                                // (100,200) and a last move at (104,207), dy is 7, which is over
                                // 5, so the gesture counts as a drag and the click does not open
                                // the panel.
                                int dx2 = lastX - downRawX;
                                int dy2 = lastY - downRawY;
                                if (Math.abs(dx2) > 5 || Math.abs(dy2) > 5) {
                                    dragged = true;
                                }
                                break;
                        }
                        // Returning false lets the view's own click handling run after this
                        // listener, so dragged is already set when onClick runs.
                        return false;
                    }
                });
                windowManager.addView(badgeView, layoutParams);
            } else {
                windowManager.updateViewLayout(badgeView, layoutParams);
                badgeView.setVisibility(View.VISIBLE);
            }
            if (badgeView != null) {
                // Forces a redraw so BadgeView reads the current user count again.
                badgeView.invalidate();
            }
        }
    }

    /**
     * Encodes the stored setting as a 4-byte big-endian 1 or 0 and sends it under this control's
     * own message id. It runs on a thread-pool thread through postSpeakerState.
     */
    private void sendSpeakerState() {
        byte[] data = new byte[4];
        if (settings.isWirelessPhotograph()) {
            ByteUtils.writeBigEndianInt(1, data, 0);
        } else {
            ByteUtils.writeBigEndianInt(0, data, 0);
        }
        commandSender.sendMessage(4103, data, 0, data.length);
    }

    private void sendLockState() {
        byte[] data = new byte[4];
        if (settings.isWirelessTalk()) {
            ByteUtils.writeBigEndianInt(1, data, 0);
        } else {
            ByteUtils.writeBigEndianInt(0, data, 0);
        }
        commandSender.sendMessage(4104, data, 0, data.length);
    }

    private void sendCheckState() {
        byte[] data = new byte[4];
        if (settings.isMirrorSplitType()) {
            ByteUtils.writeBigEndianInt(1, data, 0);
        } else {
            ByteUtils.writeBigEndianInt(0, data, 0);
        }
        commandSender.sendMessage(4105, data, 0, data.length);
    }

    /**
     * Any change restarts the collapse timer. The value is saved before the send is queued because
     * sendSpeakerState reads the setting, not isChecked.
     */
    private void onSpeakerChanged(CompoundButton buttonView, boolean isChecked) {
        scheduleAutoHide();
        settings.setWirelessPhotograph(isChecked);
        postSpeakerState();
    }

    private void onLockChanged(CompoundButton buttonView, boolean isChecked) {
        scheduleAutoHide();
        settings.setWirelessTalk(isChecked);
        postLockState();
    }

    private void onCheckBoxChanged(CompoundButton v, boolean isChecked) {
        scheduleAutoHide();
        settings.setMirrorSplitType(isChecked);
        postCheckState();
    }

    // consumes a tap that follows the previous accepted one within a second
    private boolean isDoubleTap(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // If a tap was accepted at 0 ms, a tap at 800 ms is swallowed and one at 1500 ms is
            // accepted. Swallowed taps do not move lastClickTime.
            if (System.currentTimeMillis() - lastClickTime > 1000) {
                lastClickTime = System.currentTimeMillis();
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels any pending collapse first, so at most one is queued. When pinned, it only cancels.
     */
    public void scheduleAutoHide() {
        handler.removeCallbacks(collapseRunnable);
        if (!pinned) {
            handler.postDelayed(collapseRunnable, 30000L);
        }
    }

    /**
     * Removing before posting merges a burst of user updates into a single pending updateOverlay
     * run.
     */
    private void postShowBadge() {
        handler.removeCallbacks(showBadgeRunnable);
        handler.post(showBadgeRunnable);
    }

    private void updateOverlay() {
        List<ConnectedUser> users = ConnectedUserManager.getInstance(appContext).getUsers();
        // With no users, both windows are hidden but stay attached, so they can be shown again
        // without being added.
        if (users.isEmpty()) {
            if (badgeView != null) {
                badgeView.setVisibility(View.GONE);
            }
            if (panelView != null) {
                panelView.setVisibility(View.GONE);
            }
        } else {
            if (windowManager == null) {
                windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            }
            // The window manager and params are created only once the first user appears.
            // Top-start gravity makes x and y offsets from the top-left corner, and the drag
            // handlers add to those offsets.
            if (layoutParams == null) {
                layoutParams = new WindowManager.LayoutParams();
                // TYPE_APPLICATION_OVERLAY needs overlay permission, which updateIfAllowed checks.
                // FLAG_NOT_FOCUSABLE keeps key input with the app behind the overlay.
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                layoutParams.gravity = Gravity.TOP | Gravity.START;
                layoutParams.format = PixelFormat.RGBA_8888;
                layoutParams.x = appContext.getResources().getDimensionPixelSize(DimenIds._5_0);
                layoutParams.y = appContext.getResources().getDimensionPixelSize(DimenIds._5_0);
            }
            // A visible panel only gets its list refreshed. Otherwise the badge is shown, so the
            // panel opens only from a badge click.
            if (panelView != null && panelView.getVisibility() == View.VISIBLE) {
                if (adapter != null) {
                    adapter.setUsers(ConnectedUserManager.getInstance(appContext).getUsers());
                    adapter.notifyDataSetChanged();
                }
            } else {
                showBadge();
            }
        }
    }

    /**
     * Remove-then-post merges repeated requests into one syncControls run on the main thread.
     */
    public void postRefresh() {
        handler.removeCallbacks(refreshRunnable);
        handler.post(refreshRunnable);
    }

    /**
     * Drops every pending runnable, including the collapse and show runs, then queues the view
     * removal, so nothing already queued can show a view after it is removed.
     */
    public void removeAllCallbacks() {
        handler.removeCallbacksAndMessages(null);
        handler.post(() -> removeViews());
    }

    public void postCheckState() {
        // The send runs on a thread-pool thread, not on the main thread.
        ThreadPoolManager.getInstance().execute(() -> sendCheckState());
    }

    public void postSpeakerState() {
        ThreadPoolManager.getInstance().execute(() -> sendSpeakerState());
    }

    public void postLockState() {
        ThreadPoolManager.getInstance().execute(() -> sendLockState());
    }

    public void updateIfAllowed() {
        // Without overlay permission this returns first, so neither the timer nor the overlay
        // update is posted.
        if (!Settings.canDrawOverlays(appContext)) return;
        scheduleAutoHide();
        postShowBadge();
    }

    /**
     * setChecked calls the change listener when the state actually changes, so a control that
     * differs from settings is saved again, re-sent and restarts the collapse timer.
     */
    public void syncControls() {
        if (speakerSwitch != null) {
            speakerSwitch.setChecked(settings.isWirelessPhotograph());
        }
        if (lockSwitch != null) {
            lockSwitch.setChecked(settings.isWirelessTalk());
        }
        if (checkBox != null) {
            checkBox.setChecked(settings.isMirrorSplitType());
        }
    }

    @Override
    public void onClick(View v) {
        // The panel opens only when the badge is visible and the gesture that ended in this click
        // was not a drag. The collapse timer starts right after.
        if (badgeView.getVisibility() == View.VISIBLE && !dragged) {
            showPanel();
            scheduleAutoHide();
        }
    }
}
