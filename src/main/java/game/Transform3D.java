/*
 * Wraps a MascotCapsule affine matrix in fixed point, where 4096 stands for 1.0. The matrix is
 * built up by translations, rotations, scales and products, or replaced wholesale by lookAt,
 * copyFrom and invertRigid. Every mutator edits the wrapped matrix and clears a dirty flag.
 * getElement copies the matrix into a per-instance cache only on the first read after a change,
 * and toString reads through it. The static scratch objects are shared by all instances, so their
 * contents last only until the next call that uses them.
 */
package game;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * A 3D affine transform wrapping MascotCapsule's AffineTrans. Represents a matrix
 * in the form:
 *
 *   [ m00  m01  m02  m03 ]
 *   [ m10  m11  m12  m13 ]
 *   [ m20  m21  m22  m23 ]
 *   [ 0    0    0    1  ]
 *
 * Provides common 3D operations: translate, rotate, scale, multiply, invert,
 * and lookAt. Supports lazy element access with caching.
 */

public final class Transform3D {

    /**
     * Scratch matrix that rotate and scale reset and rebuild before multiplying it in, so anything
     * stored here from outside is lost at the next such call.
     */
    public static AffineTrans rotation;

    public static Vector3D axis;

    /**
     * Twelve-int staging buffer, one slot per stored matrix entry, used by invertRigid and
     * copyFrom to replace the whole matrix in one set call.
     */
    public static int[] matrixBuf;

    public Transform3D() {
        initMatrix();
    }

    public Transform3D(int m00, int m01, int m02, int m03, int m10, int m11, int m12, int m13, int m20, int m21, int m22, int m23) {
        initMatrix();
        setElement(0, m00);
        setElement(1, m01);
        setElement(2, m02);
        setElement(3, m03);
        setElement(4, m10);
        setElement(5, m11);
        setElement(6, m12);
        setElement(7, m13);
        setElement(8, m20);
        setElement(9, m21);
        setElement(10, m22);
        setElement(11, m23);
    }

    private void initMatrix() {
        matrix = new AffineTrans();
        matrix.setIdentity();

        // Every mutator clears cacheValid, and getElement refills the cache.
        cacheValid = false;
        cache = new int[16];
    }

    public final void reset() {
        matrix.setIdentity();
        cacheValid = false;
    }

    public final void translate(int x, int y, int z) {
        // Moves the origin along the transform's own axes: t += R·(x,y,z) >> 12. For an identity
        // matrix (m00 = 4096), translate(10,0,0) gives m03 += 10*4096 >> 12 = 10.
        matrix.m03 += x * matrix.m00 + y * matrix.m01 + z * matrix.m02 >> 12;
        matrix.m13 += x * matrix.m10 + y * matrix.m11 + z * matrix.m12 >> 12;
        matrix.m23 += x * matrix.m20 + y * matrix.m21 + z * matrix.m22 >> 12;

        cacheValid = false;
    }

    /**
     * Applies a rotation around the given axis vector by the given angle.
     * The rotation is accumulated into the matrix (right-multiply).
     */
    public final void rotate(int axisX, int axisY, int axisZ, int angle) {
        axis.set(axisX, axisY, axisZ);
        rotation.setIdentity();
        rotation.setRotation(axis, angle);
        matrix.mul(rotation);

        cacheValid = false;
    }

    public final void scale(int sx, int sy, int sz) {
        rotation.setIdentity();
        // Factors are in the same fixed point: 4096*sx >> 12 = sx, so sx = 2048 halves the X axis
        // and 4096 leaves it unchanged.
        rotation.m00 = rotation.m00 * sx >> 12;
        rotation.m11 = rotation.m11 * sy >> 12;
        rotation.m22 = rotation.m22 * sz >> 12;
        matrix.mul(rotation);

        cacheValid = false;
    }

    public final void invertRigid() {
        // Every buffer entry is overwritten below. The buffer lets the new values be computed from
        // the still-unchanged matrix before matrix.set swaps them in together.
        matrix.get(matrixBuf);

        // Transpose the 3x3 rotation part
        matrixBuf[0] = matrix.m00;
        // A transpose inverts the rotation part only when it is orthonormal, meaning pure rotation
        // with no scale.
        matrixBuf[1] = matrix.m10;
        matrixBuf[2] = matrix.m20;
        matrixBuf[4] = matrix.m01;
        matrixBuf[5] = matrix.m11;
        matrixBuf[6] = matrix.m21;
        matrixBuf[8] = matrix.m02;
        matrixBuf[9] = matrix.m12;
        matrixBuf[10] = matrix.m22;

        // New translation = -R^T * t
        matrixBuf[3] = -(matrix.m00 * matrix.m03 + matrix.m10 * matrix.m13 + matrix.m20 * matrix.m23) >> 12;
        matrixBuf[7] = -(matrix.m01 * matrix.m03 + matrix.m11 * matrix.m13 + matrix.m21 * matrix.m23) >> 12;
        matrixBuf[11] = -(matrix.m02 * matrix.m03 + matrix.m12 * matrix.m13 + matrix.m22 * matrix.m23) >> 12;
        matrix.set(matrixBuf);

        cacheValid = false;
    }

    public final void copyFrom(Transform3D src) {
        src.matrix.get(matrixBuf);
        matrix.set(matrixBuf);
        cacheValid = false;
    }

    /**
     * Builds a lookAt matrix from eye position, target center, and up direction.
     * The rotation part holds the orthonormal basis derived from these vectors
     * (third column is the normalized eye-to-center direction), and the translation
     * is the eye position.
     */
    public final void lookAt(int eyeX, int eyeY, int eyeZ,
            int centerX, int centerY, int centerZ,
            int upX, int upY, int upZ) {

        upVec.set(upX, upY, upZ);
        // backVec points from the target back toward the eye.
        backVec.set(-(centerX - eyeX), -(centerY - eyeY), -(centerZ - eyeZ));
        backVec.normalize();
        upVec.normalize();
        // side = back × up, then trueUp = side × back. This makes trueUp perpendicular to both
        // even when the given up is not.
        Vec3.cross(backVec, upVec, sideVec);
        sideVec.normalize();
        Vec3.cross(sideVec, backVec, trueUpVec);
        trueUpVec.normalize();

        // Build the view matrix from the orthonormal basis
        matrix.m00 = sideVec.getX();
        // All twelve fields are assigned, so nothing from the previous matrix survives.
        matrix.m10 = sideVec.getY();
        matrix.m20 = sideVec.getZ();
        matrix.m01 = trueUpVec.getX();
        matrix.m11 = trueUpVec.getY();
        matrix.m21 = trueUpVec.getZ();
        matrix.m02 = -backVec.getX();
        matrix.m12 = -backVec.getY();
        matrix.m22 = -backVec.getZ();
        matrix.m03 = eyeX;
        matrix.m13 = eyeY;
        matrix.m23 = eyeZ;

        cacheValid = false;
    }

    public final void multiply(Transform3D matrix2) {
        // Same order as rotate: the argument's matrix is combined into this one, and the argument
        // is left unchanged.
        matrix.mul(matrix2.matrix);
        cacheValid = false;
    }

    private void setElement(int index, int value) {
        // Indices map row by row, four per row: 0..3 is m00..m03, 4..7 is m10..m13, 8..11 is
        // m20..m23. Any other index changes nothing but still clears the flag.
        switch (index) {
            case 0:
                matrix.m00 = value;
                break;

            case 1:
                matrix.m01 = value;
                break;

            case 2:
                matrix.m02 = value;
                break;

            case 3:
                matrix.m03 = value;
                break;

            case 4:
                matrix.m10 = value;
                break;

            case 5:
                matrix.m11 = value;
                break;

            case 6:
                matrix.m12 = value;
                break;

            case 7:
                matrix.m13 = value;
                break;

            case 8:
                matrix.m20 = value;
                break;

            case 9:
                matrix.m21 = value;
                break;

            case 10:
                matrix.m22 = value;
                break;

            case 11:
                matrix.m23 = value;
                break;
        }
        cacheValid = false;
    }

    public final int getElement(int index) {
        // The cache is refilled only after a method clears the flag. Writing the public matrix
        // fields directly leaves stale values here.
        if (!cacheValid) {
            matrix.get(cache);
            cacheValid = true;
        }
        return cache[index];
    }

    public final String toString() {
        return "" + getElement(0) + "\t" + getElement(1) + "\t" + getElement(2) + "\t" + getElement(3) + "\n" + getElement(4) + "\t" + getElement(5) + "\t" + getElement(6) + "\t" + getElement(7) + "\n" + getElement(8) + "\t" + getElement(9) + "\t" + getElement(10) + "\t" + getElement(11) + "\n";
    }

    /**
     * Public and mutable. Edits made through this field bypass cacheValid.
     */
    public AffineTrans matrix;

    private boolean cacheValid;

    private int cache[];

    private static Vec3 sideVec;

    private static Vec3 trueUpVec;

    private static Vec3 upVec;

    private static Vec3 backVec;

    static  {
        // Scratch objects are allocated once at class load and reused by every call.
        axis = new Vector3D();
        rotation = new AffineTrans();
        matrixBuf = new int[12];
        sideVec = new Vec3();
        trueUpVec = new Vec3();
        upVec = new Vec3();
        backVec = new Vec3();
    }
}
