/*
 * Feeds MouseManager touches built by event() and records each listener callback as a string, so a
 * test can compare the whole sequence. Drags past the touch slop report movement step by step and
 * never click. A short tap gives a left click, a hold past the long-press timeout gives a right
 * click, a tap that gains a second finger gives a middle click, and a cancelled touch gives
 * nothing.
 */
package mouse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which touchpad gesture becomes which mouse event. */
@RunWith(RobolectricTestRunner.class)
public class MouseManagerTest {
    private final List<String> events = new ArrayList<>();
    private final MouseManager mouse = new MouseManager(RuntimeEnvironment.getApplication());

    {
        // An instance initializer, so each test's fresh instance gets its own listener and empty
        // event list.
        mouse.setMouseListener(new MouseEventListener() {
            public void onMove(float dx, float dy) {
                events.add("move " + (int) dx + " " + (int) dy);
            }

            public void onLeftPress() {
                events.add("left");
            }

            public void onMiddleClick() {
                events.add("middle");
            }

            public void onRightRelease() {
                events.add("right");
            }
        });
    }

    @Test
    public void aDragPastTheSlopMovesByEachStepAndClicksNothing() {
        mouse.onTouchDown(event(100, 100, 1));
        mouse.onTouchMove(event(103, 102, 1));
        // The move to 103,102 stays within the slop and reports nothing; this one reports 30 20,
        // measured from the down point at 100,100.
        mouse.onTouchMove(event(130, 120, 1));
        // From 130,120 to 125,140 gives -5 20: after the first report, each move is measured from
        // the previous one.
        mouse.onTouchMove(event(125, 140, 1));
        mouse.onTouchUp();
        assertEquals(List.of("move 30 20", "move -5 20"), events);
    }

    @Test
    public void tapsClickByFingersAndHoldTime() {
        mouse.onTouchDown(event(10, 10, 1));
        // A move of 2 and 1 stays within the slop, so release counts as a tap and gives "left".
        mouse.onTouchMove(event(12, 11, 1));
        mouse.onTouchUp();

        mouse.onTouchDown(event(10, 10, 1));
        // Holding for the long-press timeout turns the release into "right".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
        mouse.onTouchUp();

        mouse.onTouchDown(event(10, 10, 1));
        // The second finger makes this touch a middle click even though the fingers then move 50
        // in each direction.
        mouse.onTouchMove(event(10, 10, 2));
        mouse.onTouchMove(event(60, 60, 2));
        mouse.onTouchUp();

        mouse.onTouchDown(event(10, 10, 1));
        // Cancel ends the gesture, so the following up reports nothing.
        mouse.onTouchCancel();
        mouse.onTouchUp();
        assertEquals(List.of("left", "right", "middle"), events);
    }

    private static MotionEvent event(float x, float y, int fingers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int k = 0; k < fingers; k++) {
            properties[k] = new MotionEvent.PointerProperties();
            properties[k].id = k;
            coords[k] = new MotionEvent.PointerCoords();
            // Each extra pointer sits 50 px to the right of the first at the same height.
            coords[k].x = x + 50 * k;
            coords[k].y = y;
        }
        long now = SystemClock.uptimeMillis();
        // Every event carries ACTION_MOVE; which phase it stands for comes from the MouseManager
        // method it is passed to.
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
