/*
 * Static front end to the MascotCapsule Micro3D renderer. init, called once, builds a layout
 * centred on the screen, the Graphics3D target and an effect carrying one directional light, and
 * the other drawing calls need it to have run. A frame runs render(graphics), which places the
 * camera, binds the target and draws the background, then drawActor for each figure, optional
 * flushFrame calls and finally endFrame(graphics) to flush and release. cameraTransform, the light
 * helpers and the no-argument beginFrame/endFrame pair all act on the shared layout matrix and
 * effect.
 */
package game;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Graphics;

public final class Renderer {
    private static FigureLayout layout;
    private static Graphics3D graphics3D;
    private static Effect3D effect;
    private static Light light;
    /**
     * Its matrix is set to the layout's own affine transform, so camera changes through it affect
     * every later renderFigure.
     */
    public static Transform3D cameraTransform;
    private static ModelActor background;
    private static CameraBase currentCamera;
    private static int viewWidth;
    private static int viewHeight;
    public static boolean initialized = false;
    /**
     * Four saved layout matrices of 12 ints each, pushed by beginFrame and popped by endFrame().
     */
    private static int[][] matrixStack;
    private static int stackDepth;

    public static void setCamera(CameraBase camera) {
        currentCamera = camera;
        // The camera's position is applied at once, not at the next render.
        camera.applyPosition();
    }

    public static CameraBase activeCamera() {
        return currentCamera;
    }

    public static void setEye(int zNear, int zFar, int angle) {
        layout.setPerspective(zNear, zFar, angle);
    }

    public static void setBackground(ModelActor model) {
        background = model;
    }

    public static void init(int width, int height) {
        if(initialized) {
            return;
        }
        viewWidth = width;
        viewHeight = height;
        layout = new FigureLayout();
        layout.setCenter(width >> 1, height >> 1);
        cameraTransform = new Transform3D();
        cameraTransform.matrix = layout.getAffineTrans();
        graphics3D = new Graphics3D();
        effect = new Effect3D();
        effect.setShadingType(0);
        effect.setTransparency(true);
        Vector3D direction = new Vector3D(0, 24096, 24096);
        // Ambient and parallel intensities start at 0 until setAmbient/setParallel raise them.
        light = new Light(direction, 0, 0);
        effect.setLight(light);
        initialized = true;
    }

    public static void render(Graphics graphics) {
        if(currentCamera != null) {
            currentCamera.draw();
        } else {
            // With no camera the layout matrix is reset, because cameraTransform wraps it.
            cameraTransform.reset();
        }
        graphics3D.bind(graphics);
        drawBackground();
    }

    public static void flushFrame() {
        graphics3D.flush();
    }

    /**
     * Not the same as endFrame() below: this one finishes drawing to graphics, while the
     * no-argument overload pops the matrix stack.
     */
    public static void endFrame(Graphics graphics) {
        graphics3D.flush();
        graphics3D.release(graphics);
    }

    public static void present(Graphics graphics) {
        endFrame(graphics);
    }

    public static void drawActor(ModelActor model) {
        graphics3D.renderFigure(model.figure, 0, 0, layout, effect);
    }

    public static void setLightEnabled(boolean enabled) {
        // Passing null to the effect draws later figures unlit.
        effect.setLight(enabled?light:null);
    }

    public static void setAmbient(int intensity) {
        light.setAmbientIntensity(intensity);
    }

    public static void setParallel(int intensity) {
        light.setParallelLightIntensity(intensity);
    }

    public static int getAmbient() {
        return light.getAmbientIntensity();
    }

    public static int getParallel() {
        return light.getParallelLightIntensity();
    }

    // Draws the background model unlit with the translation temporarily reset
    private static void drawBackground() {
        if(background == null) {
            return;
        }
        layout.setParallelSize(viewWidth, viewHeight);
        effect.setLight(null);
        // The camera translation is saved and replaced by (0, 2, 0), so the background ignores
        // where the camera stands and then gets it back.
        int savedX = layout.getAffineTrans().m03;
        int savedY = layout.getAffineTrans().m13;
        int savedZ = layout.getAffineTrans().m23;
        layout.getAffineTrans().m03 = 0;
        layout.getAffineTrans().m13 = 2;
        layout.getAffineTrans().m23 = 0;
        background.render();
        layout.getAffineTrans().m03 = savedX;
        layout.getAffineTrans().m13 = savedY;
        layout.getAffineTrans().m23 = savedZ;
        if(currentCamera != null) {
            // Re-applies the camera after the background used parallel projection and a changed
            // translation.
            currentCamera.applyPosition();
        }
        // Flushing here draws the background before any car or track figure, and the light is
        // switched back on for them.
        graphics3D.flush();
        effect.setLight(light);
    }

    public static void beginFrame() {
        if(stackDepth < matrixStack.length) {
            // Copies the current layout matrix into the next slot. A fifth push saves nothing and
            // only prints a message.
            layout.getAffineTrans().get(matrixStack[stackDepth++]);
            return;
        }
        System.out.println("No caben mas matrices en la pila");
    }

    public static void endFrame() {
        if(stackDepth > 0) {
            // Restores the most recently pushed matrix; calls must pair with beginFrame.
            layout.getAffineTrans().set(matrixStack[--stackDepth]);
            return;
        }
        System.out.println("No hacer un pop sin hacer un push");
    }

    static {
        matrixStack = new int[][]{new int[12], new int[12], new int[12], new int[12]};
        stackDepth = 0;
    }
}
