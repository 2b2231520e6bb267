/**
 * A fixed-point 2D vector: a car's position or its movement for one step.
 */
public final class Vec2 {
    public int x;
    public int y;

    public void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void add(Vec2 v) {
        x += v.x;
        y += v.y;
    }

    public void sub(Vec2 v) {
        x -= v.x;
        y -= v.y;
    }
}
