/*
 * Stand-in for the phone's MascotCapsule 3D API, which no registry serves: only the members the
 * game calls. A 3x4 matrix in fixed point (4096 is 1.0); angles take 4096 units a turn.
 */
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public final void setIdentity() {
        set(new int[] {4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0});
    }

    /** The rotation by angle around the axis; the translation is left as it is. */
    public final void setRotation(Vector3D axis, int angle) {
        double length = Math.sqrt((double) axis.x * axis.x + (double) axis.y * axis.y + (double) axis.z * axis.z);
        double x = axis.x / length, y = axis.y / length, z = axis.z / length;
        double a = angle * 2 * Math.PI / 4096;
        double c = Math.cos(a), s = Math.sin(a), t = 1 - c;
        m00 = fixed(t * x * x + c);
        m01 = fixed(t * x * y - s * z);
        m02 = fixed(t * x * z + s * y);
        m10 = fixed(t * x * y + s * z);
        m11 = fixed(t * y * y + c);
        m12 = fixed(t * y * z - s * x);
        m20 = fixed(t * x * z - s * y);
        m21 = fixed(t * y * z + s * x);
        m22 = fixed(t * z * z + c);
    }

    private static int fixed(double value) {
        return (int) Math.round(value * 4096);
    }

    /** this = this * other, so other applies first to transformed points. */
    public final void mul(AffineTrans other) {
        int[] a = new int[12];
        int[] b = new int[12];
        get(a);
        other.get(b);
        int[] r = new int[12];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                long sum = 0;
                for (int k = 0; k < 3; k++) {
                    sum += (long) a[row * 4 + k] * b[k * 4 + col];
                }
                r[row * 4 + col] = (int) (sum >> 12) + (col == 3 ? a[row * 4 + 3] : 0);
            }
        }
        set(r);
    }

    public final void get(int[] out) {
        out[0] = m00; out[1] = m01; out[2] = m02; out[3] = m03;
        out[4] = m10; out[5] = m11; out[6] = m12; out[7] = m13;
        out[8] = m20; out[9] = m21; out[10] = m22; out[11] = m23;
    }

    public final void set(int[] in) {
        m00 = in[0]; m01 = in[1]; m02 = in[2]; m03 = in[3];
        m10 = in[4]; m11 = in[5]; m12 = in[6]; m13 = in[7];
        m20 = in[8]; m21 = in[9]; m22 = in[10]; m23 = in[11];
    }
}
