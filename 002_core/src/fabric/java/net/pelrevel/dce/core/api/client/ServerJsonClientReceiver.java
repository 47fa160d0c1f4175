package net.pelrevel.dce.core.api.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * 서버가 보낸 JSON 응답을 수신하는 클라이언트 측 구현체.
 */
@Environment(EnvType.CLIENT)
public interface ServerJsonClientReceiver
{
  /** 서버의 JSON 목록을 수신한다. */
  default void receiveServerJsonList( String kind, List<String> entries )
  {
  }

  /** 서버의 JSON 데이터를 수신한다. */
  default void receiveServerJsonData( String kind, String path, String json )
  {
  }

  /** 불러오기 요청 결과를 수신한다. */
  default void receiveServerJsonLoadResult(
    long requestId, String kind, String path, boolean success, String json, String message )
  {
  }

  /** 저장 요청 결과를 수신한다. */
  default void receiveServerJsonSaveResult(
    long requestId, String kind, String path, boolean success, String message )
  {
  }
}
