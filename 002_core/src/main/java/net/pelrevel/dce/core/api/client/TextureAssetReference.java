/*
 * Texture id with optional pixel size, normalised so the id is trimmed and never null and sizes
 * are never negative.
 */
package net.pelrevel.dce.core.api.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record TextureAssetReference( String textureId, int width, int height )
{
  public TextureAssetReference
  {
    textureId = textureId == null ? "" : textureId.trim();
    width = Math.max(0, width);
    height = Math.max(0, height);
  }

  public boolean available()
  {
    // A blank id marks a reference as unavailable.
    return !this.textureId.isBlank();
  }

  public boolean hasSize()
  {
    return this.width > 0 && this.height > 0;
  }
}
