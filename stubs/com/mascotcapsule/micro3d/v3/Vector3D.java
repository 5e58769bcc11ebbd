/*
 * Stand-in for the phone's MascotCapsule 3D API, which no registry serves: only the members the
 * game calls. Fixed point: 4096 is 1.0.
 */
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
    public int x;
    public int y;
    public int z;

    public Vector3D() {
    }

    public Vector3D(int x, int y, int z) {
        set(x, y, z);
    }

    public final void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void set(Vector3D v) {
        set(v.x, v.y, v.z);
    }

    /** Scales the vector to length 4096; a zero vector stays zero. */
    public final void unit() {
        double length = Math.sqrt((double) x * x + (double) y * y + (double) z * z);
        if (length == 0) {
            return;
        }
        set((int) Math.round(x * 4096 / length), (int) Math.round(y * 4096 / length), (int) Math.round(z * 4096 / length));
    }

    /** The cross product a x b, kept in fixed point. */
    public static Vector3D outerProduct(Vector3D a, Vector3D b) {
        long cx = (long) a.y * b.z - (long) a.z * b.y;
        long cy = (long) a.z * b.x - (long) a.x * b.z;
        long cz = (long) a.x * b.y - (long) a.y * b.x;
        return new Vector3D((int) (cx >> 12), (int) (cy >> 12), (int) (cz >> 12));
    }
}
