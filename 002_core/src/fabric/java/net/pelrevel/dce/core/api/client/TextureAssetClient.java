/*
 * Client interface for paging through texture ids by query and resolving texture and thumbnail
 * references; PAGE_SIZE caps the page limit, and close simply calls clear.
 */
package net.pelrevel.dce.core.api.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public interface TextureAssetClient extends AutoCloseable
{
  int PAGE_SIZE = 20;

  TextureAssetPage page( String query, int offset, int limit );

  TextureAssetReference texture( String textureId );

  TextureAssetReference thumbnail( String textureId );

  /** 픽셀 데이터를 제공하지 않는 구현은 null을 반환한다. */
  default TexturePixelData pixels( String configuredId )
  {
    return null;
  }

  void clear();

  @Override
  default void close()
  {
    this.clear();
  }
}
