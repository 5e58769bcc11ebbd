/*
 * Stand-in for the phone's MascotCapsule 3D API, which no registry serves: keeps the settings it
 * is given.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    public int shadingType;
    public boolean transparency;
    public Light light;

    public final void setShadingType(int shadingType) {
        this.shadingType = shadingType;
    }

    public final void setTransparency(boolean transparency) {
        this.transparency = transparency;
    }

    public final void setLight(Light light) {
        this.light = light;
    }
}
