/*
 * Keeps one client-side editor per quest objective type in a concurrent map. find returns null for
 * a type with no editor. A type may be registered only once; a second registration throws. Types
 * that LegacyDrmApi reports as owned are also forwarded to LegacyDrmApi.publish, together with the
 * register method's name and parameter types.
 */
package net.pelrevel.dce.core.api.client;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.LegacyDrmApi;
import net.minecraft.class_437;

/** Registry of GUI editors for quest objective types. */
@Environment(EnvType.CLIENT)
public final class QuestObjectiveEditorRegistry
{
  private static final Map<String, Editor> VALUES = new ConcurrentHashMap<>();

  private QuestObjectiveEditorRegistry()
  {
  }

  public static void register(String type, Editor editor)
  {
    // putIfAbsent makes the duplicate check and the insert one atomic step; a null editor is
    // rejected before insertion, and a null type throws from the concurrent map.
    if (VALUES.putIfAbsent(type, Objects.requireNonNull(editor)) != null)
    {
      throw new IllegalStateException("Duplicate objective editor: " + type);
    }
    if (LegacyDrmApi.owned(type))
    {
      LegacyDrmApi.publish(QuestObjectiveEditorRegistry.class, "register",
        new Class<?>[] { String.class, Editor.class }, type, editor);
    }
  }

  public static Editor find(String type)
  {
    return VALUES.get(type);
  }

  @Environment(EnvType.CLIENT)
  public interface Editor
  {
    String labelKey();

    String summary(JsonObject objective);

    /**
     * Editors without a current value return an empty string.
     */
    default String currentValue(JsonObject objective)
    {
      return "";
    }

    void open(class_437 parent, JsonObject objective, Runnable onDone);
  }
}
