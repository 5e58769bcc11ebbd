package game;

import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * A 3D vector class wrapping the MascotCapsule Vector3D. Adds normalization
 * and cross product operations on top of the basic get/set capabilities.
 * Includes a static scratch vector used by the cross product.
 */

public final class Vec3 {

    public static Vector3D scratch = new Vector3D();

    public final void set(int x, int y, int z) {
        vector.set(x, y, z);
    }

    public final int getX() {
        return vector.x;
    }

    public final int getY() {
        return vector.y;
    }

    public final int getZ() {
        return vector.z;
    }

    /**
     * Normalizes the vector using MascotCapsule's unit().
     */
    public final void normalize() {
        vector.unit();
    }

    /**
     * Cross product: result = a x b, computed through the static scratch vector.
     */
    public static void cross(Vec3 a, Vec3 b, Vec3 result) {
        scratch.set(Vector3D.outerProduct(a.vector, b.vector));
        result.set(scratch.x, scratch.y, scratch.z);
    }

    private Vector3D vector = new Vector3D();
}
