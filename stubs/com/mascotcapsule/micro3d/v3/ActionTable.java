/*
 * Stand-in for the phone's MascotCapsule 3D API, which no registry serves: keeps the animation
 * bytes it is given and holds one frame per action.
 */
package com.mascotcapsule.micro3d.v3;

public class ActionTable {
    public byte[] data;

    public ActionTable(byte[] data) {
        this.data = data;
    }

    /**
     * Always 1 here, unlike the real API, which reads the count from the action data.
     */
    public final int getNumFrames(int action) {
        return 1;
    }

    public final void dispose() {
        data = null;
    }
}
