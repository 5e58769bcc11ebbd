/*
 * Wraps one Micro3D Texture built from raw bytes; release disposes it when finished.
 */
package game;

import com.mascotcapsule.micro3d.v3.Texture;

public final class TextureSet {
    public Texture texture;

    public TextureSet(byte data[], boolean forModel) {
        this.texture = new Texture(data, forModel);
    }

    public final void release() {
        this.texture.dispose();
    }
}
