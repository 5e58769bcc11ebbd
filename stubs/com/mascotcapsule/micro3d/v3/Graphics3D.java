/*
 * Stand-in for the phone's MascotCapsule 3D API, which no registry serves: the renderer is not
 * rebuilt, so this binds and releases the target and draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    public Graphics target;
    public int figuresRendered;

    public final void bind(Graphics graphics) {
        target = graphics;
    }

    public final void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
        figuresRendered++;
    }

    public final void flush() {
    }

    public final void release(Graphics graphics) {
        target = null;
    }
}
