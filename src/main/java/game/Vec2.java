package game;

/**
 * A 2D float vector of a Car: its position, velocity and the forces of one physics step.
 */
public final class Vec2 {
    public float x;
    public float y;

    public Vec2(Car owner) {
    }

    public Vec2(Car owner, float x, float y) {
        this.x = x;
        this.y = y;
    }

    public final void reset() {
        x = 0.0f;
        y = 0.0f;
    }

    public final float getLength() {
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Keeps the direction; a zero vector stays zero.
     */
    public final void setLength(float length) {
        float current = getLength();
        // Skips a zero vector, which would otherwise divide by zero.
        if (current != 0.0f) {
            // Scales both parts by the same factor, e.g. (3, 4) set to length 10 becomes (6, 8).
            x = x * length / current;
            y = y * length / current;
        }
    }

    /**
     * The angle is in radians from the x axis toward the y axis.
     */
    public final void setPolar(float angle, float length) {
        x = (float) Math.cos(angle) * length;
        y = (float) Math.sin(angle) * length;
    }
}
