package net.pelrevel.dce.core.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.pelrevel.dce.core.layout.LayoutImageFit;
import net.pelrevel.dce.core.layout.UiRenderProfile;

/**
 * The quest journal's GUI layout as the GUI maker stores it ("guiType": "quest_journal"): the
 * stage (size, backdrop, background colour and image) and the placed components, each found by
 * its type ("quest_list", "quest_accept_button", ...). Colours are "#RRGGBB" text with an
 * optional opacity percent beside them, as in every other GUI maker layout; anything missing
 * reads as the journal's built-in look.
 */
public final class QuestJournalUiProfile {
    /** The journal's state tabs, in display order. */
    public static final List<String> FILTERS = List.of("all", "active", "available", "ready", "completed", "failed");

    private final JsonObject stage;
    private final List<Element> elements;
    private final UiRenderProfile renderProfile;

    private QuestJournalUiProfile(JsonObject gui) {
        this.stage = QuestJson.object(gui, "stage").deepCopy();
        List<Element> parsed = new ArrayList<>();
        for (JsonElement element : QuestJson.array(gui, "elements")) {
            if (element != null && element.isJsonObject()) parsed.add(new Element(element.getAsJsonObject()));
        }
        this.elements = List.copyOf(parsed);
        this.renderProfile = UiRenderProfile.from(gui == null ? new JsonObject() : gui);
    }

    public static QuestJournalUiProfile from(JsonObject gui) {
        return new QuestJournalUiProfile(gui);
    }

    public UiRenderProfile renderProfile() {
        return renderProfile;
    }

    public List<Element> elements() {
        return elements;
    }

    /** The first component of this type, or the fallback when the layout places none. */
    public Element element(String type, Element fallback) {
        for (Element element : elements) if (element.type().equals(type)) return element;
        return fallback;
    }

    /** Source units of the stage; the journal's own layout is drawn on 800 x 450. */
    public int stageWidth() {
        return Math.max(1, QuestJson.integer(stage, "width", 800));
    }

    public int stageHeight() {
        return Math.max(1, QuestJson.integer(stage, "height", 450));
    }

    /** The dimming behind the stage, transparent when switched off. */
    public int backdropColor() {
        if (QuestJson.bool(stage, "screenBackdropColorNone", false)) return 0;
        return argb(QuestJson.string(stage, "screenBackdropColor", "#0B1016"),
                QuestJson.integer(stage, "screenBackdropOpacity", 85), 0x0B1016);
    }

    public int stageColor() {
        if (QuestJson.bool(stage, "backgroundColorNone", false)) return 0;
        return argb(QuestJson.string(stage, "backgroundColor", "#111821"),
                QuestJson.integer(stage, "backgroundColorOpacity", 94), 0x111821);
    }

    public int stageBorderColor() {
        if (QuestJson.bool(stage, "borderNone", false)) return 0;
        return argb(QuestJson.string(stage, "borderColor", "#4B5362"),
                QuestJson.integer(stage, "borderOpacity", 100), 0x4B5362);
    }

    /** backgroundImagePath wins over backgroundImage, as in the layout compiler. */
    public String backgroundImage() {
        String path = QuestJson.string(stage, "backgroundImagePath", "").trim();
        return path.isEmpty() ? QuestJson.string(stage, "backgroundImage", "").trim() : path;
    }

    public JsonObject backgroundImageCrop() {
        return QuestJson.object(stage, "backgroundImageCrop").deepCopy();
    }

    public String backgroundImageFit() {
        return LayoutImageFit.normalize(QuestJson.string(stage, "backgroundImageFit", "stretch"));
    }

    /** "#RRGGBB" with an opacity percent; text that is not such a colour gives fallbackRgb. */
    private static int argb(String hex, int opacity, int fallbackRgb) {
        return withOpacity(rgb(hex, fallbackRgb), opacity);
    }

    private static int withOpacity(int rgb, int opacity) {
        int alpha = Math.max(0, Math.min(255, Math.round(Math.max(0, Math.min(100, opacity)) * 2.55F)));
        return alpha << 24 | rgb;
    }

    private static int rgb(String hex, int fallbackRgb) {
        String clean = hex == null ? "" : hex.trim();
        if (clean.startsWith("#")) clean = clean.substring(1);
        if (clean.length() != 6) return fallbackRgb;
        try {
            return Integer.parseInt(clean, 16);
        } catch (NumberFormatException invalid) {
            return fallbackRgb;
        }
    }

    /**
     * One placed component: position and size in stage units ("x", "y", "w", "h"), visibility,
     * and its own settings, which the journal reads by key with its defaults as fallbacks.
     */
    public record Element(JsonObject source) {
        public Element {
            source = source == null ? new JsonObject() : source.deepCopy();
        }

        /** A visible component at the journal's built-in place, used when the layout has none. */
        public static Element fallback(String id, String type, int x, int y, int width, int height) {
            JsonObject source = new JsonObject();
            source.addProperty("id", id);
            source.addProperty("type", type);
            source.addProperty("x", x);
            source.addProperty("y", y);
            source.addProperty("w", width);
            source.addProperty("h", height);
            return new Element(source);
        }

        @Override
        public JsonObject source() {
            return source.deepCopy();
        }

        public String id() {
            return QuestJson.string(source, "id", type());
        }

        public String type() {
            return QuestJson.string(source, "type", "panel");
        }

        public int x() {
            return QuestJson.integer(source, "x", 0);
        }

        public int y() {
            return QuestJson.integer(source, "y", 0);
        }

        public int width() {
            return QuestJson.integer(source, "w", QuestJson.integer(source, "width", 0));
        }

        public int height() {
            return QuestJson.integer(source, "h", QuestJson.integer(source, "height", 0));
        }

        public boolean visible() {
            return QuestJson.bool(source, "visible", true);
        }

        public int integer(String key, int fallback) {
            return QuestJson.integer(source, key, fallback);
        }

        public String string(String key, String fallback) {
            return QuestJson.string(source, key, fallback);
        }

        /** An opaque "#RRGGBB" setting, or the fallback (which may carry its own alpha). */
        public int color(String key, int fallback) {
            String value = QuestJson.string(source, key, "");
            int rgb = rgb(value, -1);
            return rgb < 0 ? fallback : 0xFF000000 | rgb;
        }

        /** The panel fill: fillColor at fillOpacity, transparent with fillNone. */
        public int fillColor(int fallback) {
            return layered("fill", fallback);
        }

        /** The panel border: borderColor at borderOpacity, transparent with borderNone. */
        public int borderColor(int fallback) {
            return layered("border", fallback);
        }

        private int layered(String name, int fallback) {
            if (QuestJson.bool(source, name + "None", false)) return 0;
            int rgb = rgb(QuestJson.string(source, name + "Color", ""), -1);
            if (rgb < 0) return fallback;
            return withOpacity(rgb, QuestJson.integer(source, name + "Opacity", 100));
        }
    }
}
