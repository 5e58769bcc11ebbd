/*
 * Loads a 3D figure with optional textures and an optional action table, then draws it once per
 * render call at the position held in placement. The constructor builds the figure, applies the
 * textures and starts at action 0 with a zero frame counter. When an action table exists, each
 * render call poses the figure from frameTime and then advances frameTime by one. release disposes
 * the figure and the action table and drops all references, so render must not be called after it.
 */
package game;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Texture;

public final class ModelActor {
   public Figure figure;
   private TextureSet[] textures;
   private ActionTable actionTable;
   public Transform3D placement;
   public boolean looping = false;
   private long frameTime;
   private int actionIndex;

   /**
    * Element i of textures supplies figure texture i. A null textures array leaves the figure
    * untextured. A null actionData leaves actionTable null, and render then draws without posing.
    */
   public ModelActor(byte[] figureData, byte[] actionData, TextureSet[] textures) {
      this.textures = textures;
      this.figure = new Figure(figureData);
      this.placement = new Transform3D();
      this.placement.reset();
      if(textures != null) {
         Texture[] figureTextures = new Texture[textures.length];

         for(int i = 0; i < textures.length; ++i) {
            figureTextures[i] = textures[i].texture;
         }

         this.figure.setTexture(figureTextures);
      }

      if(actionData != null) {
         this.actionTable = new ActionTable(actionData);
      }

      this.setActionIndex(0);
   }

   /**
    * Nulling each slot and then the array only drops references; the TextureSet objects themselves
    * are not disposed here.
    */
   public final void release() {
      this.placement = null;
      this.figure.dispose();
      if(this.actionTable != null) {
         this.actionTable.dispose();
         this.actionTable = null;
      }

      if(this.textures != null) {
         for(int i = 0; i < this.textures.length; ++i) {
            if(this.textures[i] != null) {
               this.textures[i] = null;
            }
         }

         this.textures = null;
      }

   }

   /**
    * Zeroing frameTime makes the newly chosen action start from its first frame.
    */
   private void setActionIndex(int actionIndex) {
      this.frameTime = 0L;
      this.actionIndex = actionIndex;
   }

   public final void render() {
      int frame;
      Renderer.beginFrame();
      if(this.actionTable != null) {
         // wrap the frame around the action's length when looping
         frame = this.looping?((int)this.frameTime << 10) % this.actionTable.getNumFrames(this.actionIndex):(int)this.frameTime << 10;
         this.figure.setPosture(this.actionTable, this.actionIndex, frame);
         ++this.frameTime;
      }

      // The placement is multiplied onto the shared camera transform inside this
      // beginFrame/endFrame pair, before drawActor runs.
      Renderer.cameraTransform.multiply(this.placement);
      Renderer.drawActor(this);
      Renderer.endFrame();
   }
}
