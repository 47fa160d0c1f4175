/*
 * Holds a sound reference with its volume and pitch, normalized when built. from accepts either a
 * plain id string or an object with id or soundId, volume or vol, and pitch. Anything unreadable
 * yields a blank id with default values. toJson writes the three fields back out.
 */
package net.pelrevel.dce.core.teleporter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

public record TeleporterSound(String id, float volume, float pitch) {
   /**
    * Ids that are not namespace:path resource ids become blank; volume is clamped to 0–4 and pitch
    * to 0.05–2, so a volume of 9 becomes 4.
    */
   public TeleporterSound {
      id = resourceIdOrBlank(id);
      volume = finite(volume, 1.0F, 0.0F, 4.0F);
      pitch = finite(pitch, 1.0F, 0.05F, 2.0F);
   }

   public static TeleporterSound of(String id) {
      return new TeleporterSound(id, 1.0F, 1.0F);
   }

   public static TeleporterSound from(JsonObject parent, String key) {
      JsonElement value = parent == null ? null : parent.get(key);
      if (value != null && !value.isJsonNull()) {
         // A wrong JSON type inside the object throws, which is caught and gives a blank sound.
         try {
            if (value.isJsonPrimitive()) {
               return of(value.getAsString());
            }

            if (value.isJsonObject()) {
               JsonObject sound = value.getAsJsonObject();
               return new TeleporterSound(
                  firstNonBlank(TeleporterDocument.string(sound, "id", ""), TeleporterDocument.string(sound, "soundId", "")),
                  (float)TeleporterDocument.number(sound, "volume", TeleporterDocument.number(sound, "vol", 1.0)),
                  (float)TeleporterDocument.number(sound, "pitch", 1.0)
               );
            }
         } catch (RuntimeException ignored) {
         }

         return of("");
      } else {
         return of("");
      }
   }

   public JsonObject toJson() {
      JsonObject result = new JsonObject();
      result.addProperty("id", this.id);
      result.addProperty("volume", this.volume);
      result.addProperty("pitch", this.pitch);
      return result;
   }

   private static String resourceIdOrBlank(String raw) {
      String clean = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
      // Lowercasing happens first, so "Minecraft:Block.Note" is kept as "minecraft:block.note",
      // while "note" without a namespace becomes blank.
      return clean.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") ? clean : "";
   }

   private static String firstNonBlank(String first, String second) {
      return first != null && !first.isBlank() ? first : second == null ? "" : second;
   }

   private static float finite(float value, float fallback, float min, float max) {
      // NaN and infinities take the fallback of 1.0 instead of being clamped.
      return Float.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback;
   }
}
