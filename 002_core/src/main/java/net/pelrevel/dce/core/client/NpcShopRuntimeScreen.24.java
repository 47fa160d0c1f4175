package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
final class NpcShopRuntimeScreen extends Screen {

    @Environment(EnvType.CLIENT)
    private record RuntimeRect(int x, int y, int w, int h) {}

    @Environment(EnvType.CLIENT)
    private record RuntimePagerMetrics(int choiceWidth, int choiceHeight, int choiceGapX, int choiceFieldWidth) {
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeRowMetrics(int sourceWidth, int choiceStartX, int choiceStartY, int choiceGapX, int choiceGapY,
                                     int choiceInfoGapX, int choiceStockPriceGapX,
                                     int choiceStockWidth, int choicePriceWidth,
                                     int choiceWidth, int choiceHeight, int choiceFieldWidth,
                                     int sellChoiceWidth, int sellChoiceHeight, int sellChoiceFieldWidth,
                                     int sellChoiceGapX, int sellChoiceGroupGapX,
                                     int sellChoiceStepWidth, int sellChoiceAllWidth, int sellChoiceClearWidth,
                                     RuntimeStockTimerStyle stockTimerStyle) {
        RuntimeRowMetrics {
            // A null timer style is replaced with the defaults, so the metrics never carry a null
            // style.
            stockTimerStyle = stockTimerStyle == null ? RuntimeStockTimerStyle.defaults() : stockTimerStyle;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class RuntimeShopGui {
        private final Map<String, RuntimeShopSection> sections;

        @Environment(EnvType.CLIENT)
        private static final class RuntimeShopSection {
            final Map<String, RuntimeShopStyle> styles;
            final Map<String, Integer> layers;

            private static boolean containsAnySectionButtonPolicy(Set<String> keys, String id) {
                // Null or empty keys, or a null or blank id, always mean no policy. Otherwise the
                // id is matched with a "buy:" or "sell:" prefix exactly as given.
                if (keys == null || keys.isEmpty() || id == null || id.isBlank()) return false;
                return keys.contains("buy:" + id) || keys.contains("sell:" + id);
            }

            // Maps a component's role, type and id onto the button policy roles it covers.
            private static void addButtonPolicyRoles(Set<String> roles, String role, String type, String id) {
                if (roles == null) return;
                String cleanRole = role == null ? "" : role.trim().toLowerCase(Locale.ROOT);
                String cleanType = type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
                String cleanId = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
                // Every check is independent and the id checks are substring tests, so one
                // component can collect several role groups; an id such as "page_quantity" adds
                // both the page and the quantity roles.
                if ("item_slots".equals(cleanRole) || "item_slot".equals(cleanType)
                        || cleanId.contains("shop_rows") || cleanId.contains("item_slots")) {
                    roles.add("item_slots");
                    roles.add("item_slots_quantity_button");
                }
                if ("page_selector".equals(cleanRole) || "shop_page_selector".equals(cleanType) || cleanId.contains("page")) {
                    roles.add("page_selector");
                    roles.add("page_selector_button");
                }
                if ("quantity_selector".equals(cleanRole) || cleanId.contains("quantity")) {
                    roles.add("quantity_selector");
                    roles.add("quantity_selector_button");
                }
                if ("action_button".equals(cleanRole) || "shop_action_button".equals(cleanType)
                        || cleanId.contains("action_button") || cleanId.contains("buy_button") || cleanId.contains("sell_button")) {
                    roles.add("action_button");
                    roles.add("buy_button");
                    roles.add("sell_button");
                }
                if ("buy_tab_button".equals(cleanRole) || cleanId.contains("buy_tab") || cleanId.contains("buy_category")) {
                    roles.add("buy_tab_button");
                }
                if ("sell_tab_button".equals(cleanRole) || cleanId.contains("sell_tab") || cleanId.contains("sell_category")) {
                    roles.add("sell_tab_button");
                }
                if ("player_inventory_toggle".equals(cleanRole) || cleanId.contains("inventory_toggle") || cleanId.contains("inv_toggle")) {
                    roles.add("player_inventory_toggle");
                }
                if ("close_button".equals(cleanRole) || cleanId.contains("close_button")) {
                    roles.add("close_button");
                }
            }

            /**
             * Maps button and field aliases back to their base role; any other value comes back
             * trimmed and lower-cased, and null becomes an empty string.
             */
            private static String normalizeButtonRole(String role) {
                String clean = role == null ? "" : role.trim().toLowerCase(Locale.ROOT);
                return switch (clean) {
                    case "page_selector_button" -> "page_selector";
                    case "quantity_selector_button" -> "quantity_selector";
                    case "item_slots_quantity_button", "item_slots_quantity_field" -> "item_slots";
                    case "buy_button", "sell_button" -> "action_button";
                    case "inventory_toggle_button", "inv_toggle_button" -> "player_inventory_toggle";
                    default -> clean;
                };
            }

            private static void putStyle(Map<String, RuntimeShopStyle> styles, String role, RuntimeShopStyle style) {
                if (styles == null || role == null || role.isBlank() || style == null) return;
                // The first style stored for a role wins; later ones for the same role are
                // ignored.
                styles.putIfAbsent(role, style);
            }

            private static void putText(Map<String, RuntimeTextSpec> texts, String role, RuntimeTextSpec text) {
                if (texts == null || role == null || role.isBlank() || text == null) return;
                // As with styles, the first text registered for a role is kept.
                texts.putIfAbsent(role, text);
            }

            private static void putLayer(Map<String, Integer> layers, String role, JsonObject object) {
                if (layers == null || role == null || role.isBlank() || object == null) return;
                // "z" takes precedence over "layerOrder", and the layer is 0 when neither is
                // present; the first layer recorded for a role is kept.
                int layer = ShopDocument.intValue(object, "z", ShopDocument.intValue(object, "layerOrder", 0));
                layers.putIfAbsent(role, layer);
            }
        }

        private static RuntimeShopGui fromJson(JsonObject root) {
            // A null root gives no GUI at all, not an empty one.
            if (root == null) return null;
            Set<String> vanillaButtons = buttonPolicyKeys(root);
            JsonObject stage = ShopDocument.object(root, "stage");
            // Stage size is kept within 320..1600 by 240..1200; a missing width reads as 800, and
            // a width of 2000 becomes 1600.
            int stageWidth = net.pelrevel.dce.core.client.NpcShopRuntimeScreen.clamp(ShopDocument.intValue(stage, "width", 800), 320, 1600);
            int stageHeight = net.pelrevel.dce.core.client.NpcShopRuntimeScreen.clamp(ShopDocument.intValue(stage, "height", 450), 240, 1200);
            RuntimeShopStyle stageBackgroundStyle = RuntimeShopStyle.stageFill(stage, "backgroundColor", "backgroundColorNone", "backgroundColorOpacity");
            RuntimeShopStyle stageOverlayStyle = RuntimeShopStyle.stageFill(stage, "backgroundOverlayColor", "backgroundOverlayColorNone", "backgroundOverlayOpacity");
            HashMap<String, RuntimeShopSection> sections = new HashMap<>();
            // Both sections are always built, and they share the same vanilla button key set.
            sections.put("buy", RuntimeShopSection.fromJson(root, "buy", vanillaButtons));
            sections.put("sell", RuntimeShopSection.fromJson(root, "sell", vanillaButtons));
            return new RuntimeShopGui(UiRenderProfile.from(root), stageWidth, stageHeight, stageBackgroundStyle, stageOverlayStyle, sections);
        }

        // Reads the vanilla button keys, either from buttonConfig.vanillaButtons or from buttonConfig as an array.
        private static Set<String> buttonPolicyKeys(JsonObject root) {
            LinkedHashSet<String> keys = new LinkedHashSet<>();
            JsonElement configElement = root == null ? null : root.get("buttonConfig");
            JsonArray array = null;
            if (configElement != null && configElement.isJsonObject()) {
                JsonElement keysElement = configElement.getAsJsonObject().get("vanillaButtons");
                if (keysElement != null && keysElement.isJsonArray()) {
                    array = keysElement.getAsJsonArray();
                }
            } else if (configElement != null && configElement.isJsonArray()) {
                array = configElement.getAsJsonArray();
            }
            // A missing buttonConfig, or one that is neither an object with a vanillaButtons array
            // nor an array itself, yields an empty set, never null.
            if (array == null) return keys;
            for (JsonElement element : array) {
                if (element == null || !element.isJsonPrimitive()) continue;
                String key = element.getAsString();
                // A key containing "bank" anywhere, in any case, is dropped. Kept keys are stored
                // trimmed and lower-cased, and the set keeps first-seen order with duplicates
                // merged.
                if (key == null || key.isBlank() || key.toLowerCase(Locale.ROOT).contains("bank")) continue;
                keys.add(key.trim().toLowerCase(Locale.ROOT));
            }
            return keys;
        }

        private static RuntimeRect elementRect(JsonObject object, int minWidth, int minHeight) {
            // Width and height never drop below the given minimums even when the document asks for
            // less; x and y are taken as they are.
            return new RuntimeRect(ShopDocument.intValue(object, "x", 0), ShopDocument.intValue(object, "y", 0),
                    Math.max(minWidth, ShopDocument.intValue(object, "w", minWidth)),
                    Math.max(minHeight, ShopDocument.intValue(object, "h", minHeight)));
        }

        private static RuntimePagerMetrics pagerMetrics(JsonObject object) {
            // Pager choice sizes are at least 1 and gaps and field width at least 0, so a negative
            // value cannot shrink the layout below that.
            return new RuntimePagerMetrics(
                    Math.max(1, ShopDocument.intValue(object, "choiceWidth", 32)),
                    Math.max(1, ShopDocument.intValue(object, "choiceHeight", 28)),
                    Math.max(0, ShopDocument.intValue(object, "choiceGapX", 4)),
                    Math.max(0, ShopDocument.intValue(object, "choiceFieldWidth", 0))
            );
        }

        private static RuntimeRowMetrics rowMetrics(JsonObject object, RuntimeRect rect) {
            // A null rect or a non-positive width gives a source width of 1, which keeps the width
            // usable as a divisor.
            int sourceWidth = rect == null ? 1 : Math.max(1, rect.w());
            int choiceWidth = Math.max(1, ShopDocument.intValue(object, "choiceWidth", 44));
            // choiceControlHeight falls back to quantityControlHeight, then to 20.
            int choiceHeight = Math.max(1, ShopDocument.intValue(object, "choiceControlHeight", ShopDocument.intValue(object, "quantityControlHeight", 20)));
            int choiceFieldWidth = Math.max(0, ShopDocument.intValue(object, "choiceFieldWidth", 0));
            int choiceGapX = Math.max(0, ShopDocument.intValue(object, "choiceGapX", 8));
            return new RuntimeRowMetrics(
                    sourceWidth,
                    Math.max(0, ShopDocument.intValue(object, "choiceStartX", 8)),
                    Math.max(0, ShopDocument.intValue(object, "choiceStartY", 0)),
                    choiceGapX,
                    Math.max(0, ShopDocument.intValue(object, "choiceGapY", 0)),
                    Math.max(0, ShopDocument.intValue(object, "choiceInfoGapX", 56)),
                    Math.max(0, ShopDocument.intValue(object, "choiceStockPriceGapX", 12)),
                    Math.max(1, ShopDocument.intValue(object, "choiceStockWidth", 88)),
                    Math.max(1, ShopDocument.intValue(object, "choicePriceWidth", 92)),
                    choiceWidth,
                    choiceHeight,
                    choiceFieldWidth,
                    Math.max(1, ShopDocument.intValue(object, "sellChoiceWidth", choiceWidth)),
                    Math.max(1, ShopDocument.intValue(object, "sellChoiceHeight", choiceHeight)),
                    Math.max(0, ShopDocument.intValue(object, "sellChoiceFieldWidth", choiceFieldWidth > 0 ? choiceFieldWidth : 64)),
                    Math.max(0, ShopDocument.intValue(object, "sellChoiceGapX", choiceGapX)),
                    Math.max(0, ShopDocument.intValue(object, "sellChoiceGroupGapX", 12)),
                    Math.max(1, ShopDocument.intValue(object, "sellChoiceStepWidth", Math.max(choiceWidth, 42))),
                    Math.max(1, ShopDocument.intValue(object, "sellChoiceAllWidth", Math.max(choiceWidth, 48))),
                    Math.max(1, ShopDocument.intValue(object, "sellChoiceClearWidth", Math.max(choiceWidth, 26))),
                    RuntimeStockTimerStyle.from(object)
            );
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class CachedVanillaButton {
        final int x;
        final int y;
        final int width;
        final int height;
        final String label;
        final RuntimeVanillaButton button;

        CachedVanillaButton(RuntimeRect rect, String label, RuntimeVanillaButton button) {
            this.x = rect.x();
            this.y = rect.y();
            this.width = rect.w();
            this.height = rect.h();
            this.label = label;
            this.button = button;
        }

        boolean matches(RuntimeRect rect, String label) {
            // A cached button is reused only when position, size and label all match exactly; any
            // difference means a new button.
            return rect.x() == x && rect.y() == y && rect.w() == width && rect.h() == height && this.label.equals(label);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class LayeredRuntimeVanillaButton extends RuntimeVanillaButton {
        // Depth offset so widgets of higher component layers draw on top.
        private final double layerZ;

        private LayeredRuntimeVanillaButton(int x, int y, int width, int height, String label, Button.OnPress press, int componentLayer) {
            super(x, y, width, height, label, press);
            // The depth grows by 100 per component layer, so layer 0 stays at z 0 and layer 3
            // draws at z 300, above lower layers.
            this.layerZ = componentLayer * 100.0D;
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Push and pop sit in try/finally so the pose stack stays balanced even if the base
            // render throws; an unpopped translation would shift everything drawn after it.
            graphics.pose().pushPose();
            try {
                graphics.pose().translate(0.0D, 0.0D, layerZ);
                super.renderWidget(graphics, mouseX, mouseY, partialTick);
            } finally {
                graphics.pose().popPose();
            }
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class DeferredQuantityEditBox extends EditBox {
        DeferredQuantityEditBox(Font font, int x, int y, int width, int height, Component message) {
            super(font, x, y, width, height, message);
        }

        // Normal rendering is skipped; the box is drawn later through drawText.
        @Override
        public void renderWidget(GuiGraphics g, int mx, int my, float dt) {
        }

        /**
         * Draws with the mouse at -1, -1, outside any box placed at non-negative coordinates, and
         * a partial tick of 0.
         */
        void drawText(GuiGraphics g) {
            super.renderWidget(g, -1, -1, 0.0F);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class LayeredRuntimeEditBox extends EditBox {
        private final double layerZ;

        private LayeredRuntimeEditBox(Font font, int x, int y, int width, int height, Component message, int componentLayer) {
            super(font, x, y, width, height, message);
            this.layerZ = componentLayer * 100.0D;
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Same push, translate and pop pattern as the layered button, so edit boxes of higher
            // layers draw over lower ones.
            graphics.pose().pushPose();
            try {
                graphics.pose().translate(0.0D, 0.0D, layerZ);
                super.renderWidget(graphics, mouseX, mouseY, partialTick);
            } finally {
                graphics.pose().popPose();
            }
        }
    }

    @Environment(EnvType.CLIENT)
    private record StyledButton(int x, int y, int width, int height, String label, boolean flyout, boolean active,
                                boolean disabled, String styleRole) {
    }
}
