package game;

/**
 * A view onto the scene: a pose matrix, a position used as the renderer's eye
 * and a uniform scale.
 */
public class CameraBase {
  public int scale;
  public Transform3D matrix;

  public int posY;
  public int posX;
  public int posZ;

  public CameraBase(int x, int y, int z, int scale) {
    this.matrix = new Transform3D();
    this.posX = x;
    this.posY = y;
    this.posZ = z;
    this.scale = scale;
  }

  /**
   * Makes this camera's position the renderer's eye.
   */
  public final void applyPosition() {
    Renderer.setEye(this.posX, this.posY, this.posZ);
  }

  /**
   * Sets where the viewer is, and follows through immediately if this is the active camera.
   *
   * @param x X position
   * @param y Y position (altitude)
   * @param z Z position
   * @param scale uniform scale
   */
  public final void setPosition(int x, int y, int z, int scale) {
    this.posX = x;
    this.posY = y;
    this.posZ = z;
    this.scale = scale;
    // Other cameras only store the values; the renderer's eye moves only when applyPosition is
    // called.
    if(this == Renderer.activeCamera()) {
      Renderer.setEye(x, y, z);
    }

  }

  /**
   * Loads the renderer's model-view matrix with the inverse of this camera's
   * scaled and rotated pose.
   */
  public final void draw() {
    // Scale and the 2048 roll about Z are applied to the pose before the rigid inverse, so the
    // renderer gets a view matrix rather than the pose itself.
    Renderer.cameraTransform.copyFrom(this.matrix);
    Renderer.cameraTransform.scale(this.scale, this.scale, this.scale);
    Renderer.cameraTransform.rotate(0, 0, 4096, 2048);
    Renderer.cameraTransform.invertRigid();
  }

}
