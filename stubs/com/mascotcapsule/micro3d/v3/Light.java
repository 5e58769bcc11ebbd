/*
 * Stand-in for the phone's MascotCapsule 3D API, which no registry serves: keeps the direction and
 * intensities it is given.
 */
package com.mascotcapsule.micro3d.v3;

public class Light {
    public Vector3D direction;
    private int ambient;
    private int parallel;

    public Light(Vector3D direction, int ambient, int parallel) {
        this.direction = direction;
        this.ambient = ambient;
        this.parallel = parallel;
    }

    public final int getAmbientIntensity() {
        return ambient;
    }

    public final void setAmbientIntensity(int intensity) {
        ambient = intensity;
    }

    public final int getParallelLightIntensity() {
        return parallel;
    }

    public final void setParallelLightIntensity(int intensity) {
        parallel = intensity;
    }
}
