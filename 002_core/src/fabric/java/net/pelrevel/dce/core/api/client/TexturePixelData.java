/*
 * Immutable ARGB pixel snapshot of at most 128x128, stored row-major in a private copy of the
 * caller's array.
 */
package net.pelrevel.dce.core.api.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class TexturePixelData
{
  private final int width;
  private final int height;

  private final int[] argb;

  public TexturePixelData( int w, int h, int[] pixels )
  {
    // The array length must equal w*h exactly; a 4x3 image needs 12 ints.
    if( w < 1 || h < 1 || w > 128 || h > 128 || pixels.length != w * h )
    {
      throw new IllegalArgumentException( "pixel_snapshot" );
    }

    this.width = w;
    this.height = h;
    this.argb = pixels.clone();
  }

  public int width()
  {
    return this.width;
  }

  public int height()
  {
    return this.height;
  }

  public int pixel( int x, int y )
  {
    // Out-of-range coordinates read as 0 instead of throwing; (x,y) maps to index y*width+x.
    return x < 0 || y < 0 || x >= this.width || y >= this.height
        ? 0
        : this.argb[y * this.width + x];
  }
}
