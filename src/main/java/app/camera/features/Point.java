package app.camera.features;

/**
 * A point on the camera preview, each coordinate from 0 to 1; null when not given.
 */
public class Point {
    public final Double x;
    public final Double y;

    public Point(Double x, Double y) {
        this.x = x;
        this.y = y;
    }
}
