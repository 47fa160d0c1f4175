/*
 * Checks and adjusts the positions of tooltip layout elements, stored as JSON objects, against a
 * stage of a given width and height. bounds reads an element's rectangle and contains tests that
 * it lies fully on the stage. normalize passes each fitting element, in array order, through
 * TooltipLayoutPolicy.place and writes the returned x and y back into the element. savedLayout
 * filters a copy of a draft down to the elements that fit.
 */
package net.pelrevel.dce.core.item;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public final class TooltipWorkspacePolicy {
    public static final int MARGIN = 512;
    private TooltipWorkspacePolicy() {}

    public static boolean contains(TooltipLayoutPolicy.Rect rect, int stageWidth, int stageHeight) {
        // Sums are widened to long so that a huge x plus width, such as 2147483647 plus 1, cannot
        // wrap negative and pass the test.
        return rect.width() > 0
                && rect.height() > 0
                && rect.x() >= 0
                && rect.y() >= 0
                && (long) rect.x() + rect.width() <= stageWidth
                && (long) rect.y() + rect.height() <= stageHeight;
    }

    public static TooltipLayoutPolicy.Rect bounds(JsonObject object) {
        return new TooltipLayoutPolicy.Rect(
                TooltipJson.integer(object, "x", 0),
                TooltipJson.integer(object, "y", 0),
                TooltipJson.integer(object, "w", TooltipJson.integer(object, "width", 16)),
                TooltipJson.integer(object, "h", TooltipJson.integer(object, "height", 16))
        );
    }

    public static void normalize(JsonArray elements, int stageWidth, int stageHeight) {
        List<TooltipLayoutPolicy.Rect> placed = new ArrayList<>();
        for (JsonElement element : elements) {
            if (!element.isJsonObject()) continue;
            var object = element.getAsJsonObject();
            var rect = bounds(object);
            if (!contains(rect, stageWidth, stageHeight)) continue;
            var next = TooltipLayoutPolicy.place(rect, placed, stageWidth, stageHeight);
            // An element that place cannot fit is parked 16 units right of the stage and is not
            // added to placed, so with the same stage size savedLayout later drops it.
            if (next == null) next = new TooltipLayoutPolicy.Rect(stageWidth + 16, rect.y(), rect.width(), rect.height());
            else placed.add(next);
            object.addProperty("x", next.x());
            object.addProperty("y", next.y());
        }
    }

    /** Copies the draft, keeping only the elements that fit inside its stage. */
    public static JsonObject savedLayout(JsonObject draft) {
        var result = draft.deepCopy();
        var stage = TooltipJson.object(result, "stage");
        // 240 and 170 are passed as the defaults for the stage size. A missing or non-array
        // elements value leaves an empty elements array in the copy.
        int width = TooltipJson.integer(stage, "width", 240);
        int height = TooltipJson.integer(stage, "height", 170);
        JsonArray saved = new JsonArray();
        if (result.has("elements") && result.get("elements").isJsonArray()) {
            for (JsonElement element : result.getAsJsonArray("elements")) {
                if (element.isJsonObject() && contains(bounds(element.getAsJsonObject()), width, height)) {
                    saved.add(element);
                }
            }
        }
        result.add("elements", saved);
        return result;
    }
}
