/*
 * Stand-in for the phone's MascotCapsule 3D API, which no registry serves: keeps the model data,
 * textures and posture it is given and draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class Figure {
    public byte[] data;
    public Texture[] textures;
    public int actionIndex, frame;

    public Figure(byte[] data) {
        this.data = data;
    }

    public final void setTexture(Texture[] textures) {
        this.textures = textures;
    }

    /**
     * The action table is ignored here, while the real Figure takes the pose from it.
     */
    public final void setPosture(ActionTable table, int actionIndex, int frame) {
        this.actionIndex = actionIndex;
        this.frame = frame;
    }

    public final void dispose() {
        data = null;
        textures = null;
    }
}
