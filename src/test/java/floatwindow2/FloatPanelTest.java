/*
 * Checks the overlay windows shown for connected users: the badge draws the number of users from
 * the latest setUsers call, and the panel opened by tapping the badge hides itself after 30 s
 * unless it is pinned. Before each test the singletons are cleared by reflection and the overlay
 * permission is granted. Windows are looked up through the shadow WindowManager, and time only
 * moves when the tests advance the paused main looper.
 */
package floatwindow2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import app.attrs.ViewIds;
import app.settings.AppSettings;
import cn.synenia.jkf.connectedmanager.ConnectedUser;
import cn.synenia.jkf.connectedmanager.enums.ClientMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The badge and the panel of connected users as overlay windows: the count the badge draws and
 * the panel's auto-hide.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatPanelTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshOverlay() throws Exception {
        resetSingletons();
        // Reports the overlay permission as granted, so every test starts from the same permission
        // state.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** The overlay and settings singletons keep the first application they saw; each test has its own. */
    public static void resetSingletons() throws Exception {
        // Clears each class's static "instance" field, so the next getInstance builds a fresh
        // object with this test's application; this throws NoSuchFieldException if a class names
        // the field differently.
        for (Class<?> type : new Class<?>[]{FloatWindowController.class, ConnectedUserManager.class, AppSettings.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Test
    public void badgeDrawsTheCountOfTheLastList() {
        ConnectedUserManager users = ConnectedUserManager.getInstance(context);
        users.setUsers(users(3));
        // overlay idles the looper first, so updates that setUsers posted have run before the
        // badge is drawn.
        assertEquals("3", drawnText(overlay(BadgeView.class)));
        users.setUsers(users(2));
        assertEquals("2", drawnText(overlay(BadgeView.class)));
        users.setUsers(Collections.emptyList());
        // With an empty list the badge draws no text at all, so the captured string is empty
        // rather than "0".
        assertEquals("", drawnText(overlay(BadgeView.class)));
    }

    @Test
    public void panelTurnsBackIntoTheBadgeAfter30sUnlessPinned() {
        ConnectedUserManager.getInstance(context).setUsers(users(1));
        BadgeView badge = overlay(BadgeView.class);
        badge.performClick();
        View panel = overlay(View.class);
        // At 29 s the panel is still shown; one more second, 30 s in all, hides it and brings the
        // badge back.
        idle(29_000);
        assertEquals(View.VISIBLE, panel.getVisibility());
        idle(1_000);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, badge.getVisibility());

        badge.performClick();
        // Pinning stops the auto-hide, so the panel is still visible after 60 s, and only minimize
        // hides it.
        panel.findViewById(ViewIds.img_pin).performClick();
        idle(60_000);
        assertEquals(View.VISIBLE, panel.getVisibility());
        panel.findViewById(ViewIds.img_minimize).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    static List<ConnectedUser> users(int count) {
        List<ConnectedUser> users = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            // User i gets the address 127.0.0.i and the number i, so each list holds distinct
            // users.
            users.add(new ConnectedUser("127.0.0." + i, i, ClientMode.Android_Phone, false));
        }
        return users;
    }

    /** The last window of the type (the panel: the window holding the users list). */
    public static <T extends View> T overlay(Class<T> type) {
        // Runs the tasks already due, so windows added by posted work are registered before the
        // lookup.
        idle(0);
        WindowManager windows = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        T found = null;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            // For View.class only a window holding connected_list counts, which picks the panel
            // rather than the badge; when several windows match, the last one wins.
            if (type.isInstance(view) && (type != View.class || view.findViewById(ViewIds.connected_list) != null)) {
                found = type.cast(view);
            }
        }
        return found;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static String drawnText(View view) {
        StringBuilder text = new StringBuilder();
        // Records the strings passed to this drawText overload on a 90×90 bitmap; text drawn
        // through other Canvas methods is not captured.
        view.draw(new Canvas(Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String drawn, float x, float y, Paint paint) {
                text.append(drawn);
            }
        });
        return text.toString();
    }
}
