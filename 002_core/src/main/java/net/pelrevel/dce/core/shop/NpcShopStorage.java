package net.pelrevel.dce.core.shop;

import net.pelrevel.dce.core.DochiPersistentData;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.nbt.CompoundTag;

/**
 * NPC 상점 데이터를 엔티티 PersistentData 안의 {@code dochi_rpg_maker.shop.*} 키에 저장/수정/삭제/탐색하는 저장소.
 * 상점은 인라인 JSON 으로 저장되거나, source kind/path 로 {@link ServerJsonStorage} 의 파일을 참조한다.
 */
public final class NpcShopStorage {
    public static final String KEY_PREFIX = "dochi_rpg_maker.shop.";
    public static final String KEY_SCHEMA = "dochi_rpg_maker.shop.schema";
    public static final String KEY_JSON = "dochi_rpg_maker.shop.json";
    public static final String KEY_ENABLED = "dochi_rpg_maker.shop.enabled";
    public static final String KEY_SOURCE_KIND = "dochi_rpg_maker.shop.source.kind";
    public static final String KEY_SOURCE_PATH = "dochi_rpg_maker.shop.source.path";

    private NpcShopStorage() {}

    /**
     * 엔티티의 상점을 로드한다. source kind/path 가 모두 있고 참조 파일을 읽을 수 있으면 그 JSON 을 사용한다.
     * 그렇지 않으면 인라인 {@code dochi_rpg_maker.shop.json} 값으로 폴백하고, 인라인 값도 비어 있으면
     * {@link ShopDocument#defaults()} 를 돌려준다.
     */
    public static ShopDocument load(LivingEntity entity) {
        ShopDocument source = loadSourceDocument(entity);
        if (source != null) {
            return source;
        }

        String raw = readString(entity, KEY_JSON, "");
        // 빈 인라인 값은 기본 상점으로 취급한다.
        return raw.isBlank() ? ShopDocument.defaults() : ShopDocument.fromJson(raw);
    }

    /**
     * Runtime 추출용 로드. 참조 상점은 현재 disk payload, 인라인 상점은 저장된 인라인 payload를 그대로 읽는다.
     * source kind/path 중 하나만 있거나 참조 파일을 읽지 못하면 null 을 돌려준다.
     */
    public static ShopDocument loadRuntime(LivingEntity entity) {
        if (entity == null) {
            return null;
        }
        String sourceKind = readString(entity, KEY_SOURCE_KIND, "").trim();
        String sourcePath = readString(entity, KEY_SOURCE_PATH, "").trim();
        // With neither key set, the inline payload is passed through even when blank. Unlike load,
        // no defaults are substituted here.
        if (sourceKind.isBlank() && sourcePath.isBlank()) {
            String raw = readString(entity, KEY_JSON, "");
            return ShopDocument.fromRuntimeJson(raw);
        }
        if (sourceKind.isBlank() || sourcePath.isBlank()) {
            return null;
        }
        // Any Throwable from reading or parsing gives null here. Unlike load, there is no inline
        // fallback.
        try {
            return ShopDocument.fromRuntimeJson(ServerJsonStorage.load(sourceKind, sourcePath));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** 비활성화되지 않았고 source 경로나 인라인 JSON 이 있으면 상점이 있는 것으로 본다. */
    public static boolean hasShop(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        String enabled = readString(entity, KEY_ENABLED, "true");
        // Only "false" (any case) or "0" disables the shop. A missing key reads as "true".
        if ("false".equalsIgnoreCase(enabled) || "0".equals(enabled)) {
            return false;
        }
        // A path alone counts as a shop here, even without a source kind.
        if (!readString(entity, KEY_SOURCE_PATH, "").isBlank()) {
            return true;
        }
        return !readString(entity, KEY_JSON, "").isBlank();
    }

    /** 현재 엔티티가 저장된 상점을 disk source 파일로 참조하는지 확인한다. */
    public static boolean hasSource(LivingEntity entity) {
        return entity != null
                && !readString(entity, KEY_SOURCE_KIND, "").trim().isBlank()
                && !readString(entity, KEY_SOURCE_PATH, "").trim().isBlank();
    }

    /**
     * 인라인 document 를 저장한다. source kind/path 키는 빈 문자열로 덮어쓰므로 기존 참조는 끊어진다.
     */
    public static void save(LivingEntity entity, ShopDocument document) {
        save(entity, document, "", "");
    }

    /**
     * Clamps the document, then marks schema "1" and enabled "true". Inline JSON is written even
     * when a source is given, so load can fall back to it if the file cannot be read. Null kind or
     * path is stored as "", and backslashes become '/', so "shops\a.json" is stored as
     * "shops/a.json".
     */
    public static void save(LivingEntity entity, ShopDocument document, String sourceKind, String sourcePath) {
        if (entity == null || document == null) {
            return;
        }
        document.clamp();
        writeString(entity, KEY_SCHEMA, "1");
        writeString(entity, KEY_ENABLED, "true");
        writeString(entity, KEY_JSON, document.toJson());
        writeString(entity, KEY_SOURCE_KIND, sourceKind == null ? "" : sourceKind.trim());
        writeString(entity, KEY_SOURCE_PATH, sourcePath == null ? "" : sourcePath.replace('\\', '/').trim());
    }

    /**
     * 엔티티가 source kind/path 를 모두 참조할 때만 그 파일에 document 를 저장한다.
     * 참조가 없거나 저장에 실패하면 false 를 돌려준다.
     */
    public static boolean saveSourceIfPresent(LivingEntity entity, ShopDocument document) {
        if (entity == null || document == null) {
            return false;
        }
        String sourceKind = readString(entity, KEY_SOURCE_KIND, "").trim();
        String sourcePath = readString(entity, KEY_SOURCE_PATH, "").trim();
        if (sourceKind.isBlank() || sourcePath.isBlank()) {
            return false;
        }
        try {
            document.clamp();
            ServerJsonStorage.save(sourceKind, sourcePath, document.toJson());
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Writes empty strings instead of removing the keys. hasShop is still false afterwards because
     * an empty enabled value falls through and the empty path and JSON decide.
     */
    public static void clear(LivingEntity entity) {
        if (entity == null) {
            return;
        }
        writeString(entity, KEY_SCHEMA, "");
        writeString(entity, KEY_ENABLED, "");
        writeString(entity, KEY_JSON, "");
        writeString(entity, KEY_SOURCE_KIND, "");
        writeString(entity, KEY_SOURCE_PATH, "");
    }

    /**
     * Returns null when kind or path is blank, the file content is null or blank, or anything
     * throws. That null makes load use the inline JSON.
     */
    private static ShopDocument loadSourceDocument(LivingEntity entity) {
        String kind = readString(entity, KEY_SOURCE_KIND, "").trim();
        String path = readString(entity, KEY_SOURCE_PATH, "").trim();
        if (kind.isBlank() || path.isBlank()) {
            return null;
        }
        try {
            String json = ServerJsonStorage.load(kind, path);
            if (json == null || json.isBlank()) {
                return null;
            }
            return ShopDocument.fromJson(json);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String readString(LivingEntity entity, String key, String fallback) {
        String value = readString(entity, key);
        return value == null ? fallback : value;
    }

    /**
     * Null when the entity is null or the key is absent or not a string tag, so the caller's
     * fallback applies.
     */
    private static String readString(LivingEntity entity, String key) {
        if (entity == null) {
            return null;
        }
        CompoundTag tag = DochiPersistentData.get(entity);
        // 8 = 문자열 태그 타입
        return tag.contains(key, 8) ? tag.getString(key) : null;
    }

    private static void writeString(LivingEntity entity, String key, String value) {
        if (entity == null) {
            return;
        }
        String safeValue = value == null ? "" : value;
        CompoundTag tag = DochiPersistentData.get(entity);
        // Skips the write when an equal string is already stored. A key holding a non-string tag
        // is overwritten.
        if (!tag.contains(key, 8) || !safeValue.equals(tag.getString(key))) {
            tag.putString(key, safeValue);
        }
    }
}
