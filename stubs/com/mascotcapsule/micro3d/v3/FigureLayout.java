/*
 * Stand-in for the phone's MascotCapsule 3D API, which no registry serves: keeps its one
 * transform and the projection it is given, and projects nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    private final AffineTrans affineTrans = new AffineTrans();
    public int centerX, centerY;
    public int zNear, zFar, angle;
    public int parallelWidth, parallelHeight;

    public FigureLayout() {
        affineTrans.setIdentity();
    }

    public final AffineTrans getAffineTrans() {
        return affineTrans;
    }

    public final void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public final void setPerspective(int zNear, int zFar, int angle) {
        this.zNear = zNear;
        this.zFar = zFar;
        this.angle = angle;
        parallelWidth = parallelHeight = 0;
    }

    public final void setParallelSize(int width, int height) {
        parallelWidth = width;
        parallelHeight = height;
    }
}
