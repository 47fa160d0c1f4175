package net.pelrevel.dce.core;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;

/**
 * 게임 루트 아래에 생성되는 Dochi 에디터 데이터 경로의 단일 기준입니다.
 *
 * <p>공개 표시용 루트는 {@code config/dochi_rpg_maker}이지만, 실제
 * 파일 시스템 경로는 절대 경로와 {@link Path#normalize()} 결과로 만듭니다.
 */
public final class DochiEditorPaths {
    /** 기본 config 폴더 이름입니다. */
    public static final String CONFIG_FOLDER = "config";
    /** 에디터 루트 폴더 이름입니다. */
    public static final String DATA_FOLDER = "dochi_rpg_maker";
    /** GUI/클라이언트가 표시할 전체 루트 경로입니다. */
    public static final String DISPLAY_ROOT = CONFIG_FOLDER + "/" + DATA_FOLDER;

    /**
     * Volatile so a root set during mod registration is seen by threads that read it later. Null
     * means the working directory.
     */
    private static volatile Path serverGameRoot;

    private DochiEditorPaths() {
    }

    /** 지정한 게임 루트의 {@code config/dochi_rpg_maker} 절대 경로를 반환합니다. */
    public static Path editorRoot(Path gameRoot) {
        // A null game root resolves against the JVM working directory.
        final Path root = gameRoot == null ? Path.of(".") : gameRoot;
        // Example: "/srv/game/./" becomes "/srv/game/config/dochi_rpg_maker".
        return root.toAbsolutePath().normalize().resolve(CONFIG_FOLDER).resolve(DATA_FOLDER).normalize();
    }

    /** 이전에 사용하던 게임 루트 내부 {@code dochi_rpg_maker} 경로입니다. */
    public static Path legacyEditorRoot(Path gameRoot) {
        final Path root = gameRoot == null ? Path.of(".") : gameRoot;
        // The legacy root sits directly under the game root, without the "config" folder.
        return root.toAbsolutePath().normalize().resolve(DATA_FOLDER).normalize();
    }

    /**
     * 서버 런타임을 위한 편의 루트입니다. 게임 디렉터리가 등록되지 않았으면 JVM의
     * 현재 디렉터리를 사용합니다.
     */
    public static Path editorRoot() {
        // The field is read once into a local so the null check and its use see the same value.
        final Path root = serverGameRoot;
        return editorRoot(root == null ? Path.of(".") : root);
    }

    /** 서버 런타임 루트를 등록합니다. */
    public static void setServerGameRoot(Path gameRoot) {
        // The root is stored already absolute and normalized. Passing null clears it.
        serverGameRoot = gameRoot == null ? null : gameRoot.toAbsolutePath().normalize();
    }

    /** 대화 세트(DMS) 루트 경로입니다. */
    public static Path dialogueSets(Path gameRoot) {
        return editorRoot(gameRoot).resolve("dialogue_sets").normalize();
    }

    /** GUI 저장 루트 경로입니다. */
    public static Path gui(Path gameRoot) {
        return editorRoot(gameRoot).resolve("gui").normalize();
    }

    /** NPC 상점/거래 정의 루트 경로입니다. */
    public static Path npcShops(Path gameRoot) {
        return editorRoot(gameRoot).resolve("npc_shops").normalize();
    }

    /** 몹 데이터 루트 경로입니다. */
    public static Path mobs(Path gameRoot) {
        return editorRoot(gameRoot).resolve("mobs").normalize();
    }

    /** 서버 런타임의 몹 데이터 루트 경로입니다. */
    public static Path mobs() {
        return editorRoot().resolve("mobs").normalize();
    }

    /** 이전 몹 모델 저장 경로입니다. */
    public static Path legacyMobModels(Path gameRoot) {
        // Legacy mob models still live under the current editor root, not under legacyEditorRoot.
        return editorRoot(gameRoot).resolve("mob_models").normalize();
    }

    /** 서버 런타임의 이전 몹 모델 저장 경로입니다. */
    public static Path legacyMobModels() {
        return editorRoot().resolve("mob_models").normalize();
    }

    /** 모델/애니메이션/텍스처 자산 루트 경로입니다. */
    public static Path assets(Path gameRoot) {
        return editorRoot(gameRoot).resolve("assets").normalize();
    }

    /** 서버 런타임의 자산 루트 경로입니다. */
    public static Path assets() {
        return editorRoot().resolve("assets").normalize();
    }

    /** 텍스처 파일 경로입니다. */
    public static Path textures(Path gameRoot) {
        return assets(gameRoot).resolve("textures").normalize();
    }

    /** 서버 런타임의 텍스처 파일 경로입니다. */
    public static Path textures() {
        return assets().resolve("textures").normalize();
    }

    /** 텔레포터 루트 경로입니다. */
    public static Path teleporters(Path gameRoot) {
        return editorRoot(gameRoot).resolve("teleporters").normalize();
    }

    /** 능력치 루트 경로입니다. */
    public static Path stats(Path gameRoot) {
        return editorRoot(gameRoot).resolve("stats").normalize();
    }

    /** 능력치 세트 루트 경로입니다. */
    public static Path statSets(Path gameRoot) {
        return stats(gameRoot).resolve("sets").normalize();
    }

    /** 아이템 루트 경로입니다. */
    public static Path items(Path gameRoot) {
        return editorRoot(gameRoot).resolve("items").normalize();
    }

    /** 아이템 정의 루트 경로입니다. */
    public static Path itemDefinitions(Path gameRoot) {
        return items(gameRoot).resolve("definitions").normalize();
    }

    /** 아이템 세트 루트 경로입니다. */
    public static Path itemSets(Path gameRoot) {
        return items(gameRoot).resolve("sets").normalize();
    }

    /** 아이템 툴팁 템플릿 루트 경로입니다. */
    public static Path itemTooltipTemplates(Path gameRoot) {
        return items(gameRoot).resolve("tooltip_templates").normalize();
    }

    /** 재화 루트 경로입니다. */
    public static Path currency(Path gameRoot) {
        return editorRoot(gameRoot).resolve("currency").normalize();
    }

    /** 재화 정의 루트 경로입니다. */
    public static Path currencyDefinitions(Path gameRoot) {
        return currency(gameRoot).resolve("definitions").normalize();
    }

    /** 재화 GUI 레이아웃 루트 경로입니다. */
    public static Path currencyHudLayouts(Path gameRoot) {
        return currency(gameRoot).resolve("hud_layouts").normalize();
    }

    /** 이전 재화 GUI 경로입니다. */
    public static Path legacyCurrencyHud(Path gameRoot) {
        // This is "currency/hud", separate from the top-level "hud" folder returned by hud().
        return currency(gameRoot).resolve("hud").normalize();
    }

    /** HUD 루트 경로입니다. */
    public static Path hud(Path gameRoot) {
        return editorRoot(gameRoot).resolve("hud").normalize();
    }

    /** HUD 정의 루트 경로입니다. */
    public static Path hudDefinitions(Path gameRoot) {
        return hud(gameRoot).resolve("definitions").normalize();
    }

    /** 바닐라 HUD 정의 폴더입니다. */
    public static Path hudVanillaDefinitions(Path gameRoot) {
        return hudDefinitions(gameRoot).resolve("vanilla").normalize();
    }

    /** 커스텀 HUD 정의 폴더입니다. */
    public static Path hudCustomDefinitions(Path gameRoot) {
        return hudDefinitions(gameRoot).resolve("custom").normalize();
    }

    /** @deprecated 호환 메서드입니다. 새 코드는 {@link #currencyHudLayouts}를 사용하세요. */
    @Deprecated
    public static Path currencyHud(Path gameRoot) {
        // Returns exactly the same path as currencyHudLayouts.
        return currencyHudLayouts(gameRoot);
    }

    /** 설정 루트 경로입니다. */
    public static Path settings(Path gameRoot) {
        return editorRoot(gameRoot).resolve("settings").normalize();
    }

    /** 서버 런타임의 설정 루트 경로입니다. */
    public static Path settings() {
        return editorRoot().resolve("settings").normalize();
    }

    /** 잔향 MSG JSON 루트 경로입니다. */
    public static Path remnantMsg(Path gameRoot) {
        return editorRoot(gameRoot).resolve("remnant_msg").normalize();
    }

    /** 잔향 MSG 정의 루트 경로입니다. */
    public static Path remnantMsgMessages(Path gameRoot) {
        return remnantMsg(gameRoot).resolve("messages").normalize();
    }

    /** 잔향 MSG 정책 루트 경로입니다. */
    public static Path remnantMsgPolicies(Path gameRoot) {
        return remnantMsg(gameRoot).resolve("policies").normalize();
    }

    /**
     * 예전 잔향 MSG GUI 저장 경로입니다. 주 GUI 루트와 같은 경로를 반환하며,
     * 새 코드는 {@link #gui(Path)}를 사용합니다.
     */
    @Deprecated
    public static Path remnantMsgGui(Path gameRoot) {
        // Returns exactly the same path as gui, so both names point to one folder.
        return gui(gameRoot);
    }

    /**
     * 하위 경로를 표시용 루트 아래에 결합한 문자열을 반환합니다.
     * 비어 있으면 표시용 루트만 반환합니다.
     */
    public static String display(String childPath) {
        // Backslashes become '/', so Windows-style input displays the same. Example: "
        // gui\\main.json " becomes "config/dochi_rpg_maker/gui/main.json".
        final String clean = childPath == null ? "" : childPath.trim().replace('\\', '/');
        if (clean.isBlank()) return DISPLAY_ROOT;
        try {
            // Normalization can climb above the display root: "../x" becomes "config/x".
            // Path.resolve returns an absolute child as-is.
            return Path.of(DISPLAY_ROOT).resolve(clean).normalize().toString().replace('\\', '/');
        } catch (InvalidPathException invalid) {
            // If the platform rejects the path, the text is joined as-is without normalizing.
            return DISPLAY_ROOT + "/" + clean;
        }
    }
}
