/*
 * Stand-in for the phone's MascotCapsule 3D API, which no registry serves: keeps the bitmap bytes
 * it is given and decodes nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class Texture {
    public byte[] data;
    public boolean forModel;

    public Texture(byte[] data, boolean forModel) {
        this.data = data;
        this.forModel = forModel;
    }

    public final void dispose() {
        data = null;
    }
}
