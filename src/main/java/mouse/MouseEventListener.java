package mouse;

/**
 * What a touchpad gesture means to the mouse: a relative move, or one of the three clicks.
 */
public interface MouseEventListener {
    /** Moved by dx, dy pixels since the last move. */
    void onMove(float dx, float dy);

    /** A one-finger tap. */
    void onLeftPress();

    /** A tap with two or more fingers. */
    void onMiddleClick();

    /** A one-finger press held past the long-press time, on release. */
    void onRightRelease();
}
