/*
 * Installs the bundled default JSON files from the classpath into the editor folders, and upgrades
 * earlier shipped defaults that were never edited. install walks fixed resource lists. Each target
 * goes to one of two helpers: copyIfMissing, which only fills gaps, or installCanonical /
 * installCanonicalGui, which also hash an existing file and, when it matches a known earlier
 * digest, back it up under a timestamped folder and then swap in the bundled copy. GUI files get a
 * second, structural test in matchesLegacyGui, which treats a file as unedited when it differs
 * from the bundled JSON only in a few styling keys. After the presentation upgrades,
 * retirePresentationLegacyCopies archives and deletes stale duplicates.
 */
package net.pelrevel.cobblenpc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;

import net.pelrevel.dce.core.DochiPlatform;
import net.pelrevel.cobblenpc.platform.event.ServerLifecycleEvents;
import net.pelrevel.cobblenpc.pokemart.PokeMartGuiDefinition;
import net.pelrevel.cobblenpc.pokemart.PokeMartRole;
import net.pelrevel.dce.core.DochiEditorPaths;

final class CobbleNpcDefaultsInstaller {
    /**
     * Used to name one backup folder per install call. The pattern includes milliseconds, so two
     * runs a few milliseconds apart still get separate folders and neither overwrites the other's
     * backups.
     */
    private static final DateTimeFormatter BACKUP_STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS");
    private static final String TRAINER_RESOURCE_ROOT = "cobble_npc_defaults/trainers/";
    /**
     * Order matters to install. Index 0 is the canonical default trainer, and indices 1 to 3 are
     * the behavior samples that are upgraded when untouched. Every later entry is only copied when
     * it is absent.
     */
    private static final String[] TRAINER_FILES = {
            "default_trainer.json",
            "samples/behaviors/sample_interaction_trainer.json",
            "samples/behaviors/sample_vision_dash_trainer.json",
            "samples/behaviors/sample_radius_dash_trainer.json",
            "samples/champions/sample_champion_cynthia_dp.json",
            "samples/champions/sample_champion_red_hgss.json",
            "samples/champions/sample_champion_steven_oras.json",
            "samples/presentation_tests/01_trainer.json",
            "samples/presentation_tests/02_gym_leader.json",
            "samples/presentation_tests/03_party_six.json"
    };
    private static final String POKEMON_ITSELF_RESOURCE_ROOT =
            "cobble_npc_defaults/pokemon_itself/";
    /**
     * Index 0 is handled on its own as the canonical default. Of the rest, only the mewtwo sample
     * is checked against legacy digests, and every other entry is copied only when missing.
     */
    private static final String[] POKEMON_ITSELF_FILES = {
            "default_pokemon_itself.json",
            "legendary_back1/en_us/groudon.json",
            "legendary_back1/en_us/lunala.json",
            "legendary_back1/en_us/mewtwo.json",
            "legendary_back1/en_us/rayquaza.json",
            "legendary_back1/ko_kr/groudon.json",
            "legendary_back1/ko_kr/lunala.json",
            "legendary_back1/ko_kr/mewtwo.json",
            "legendary_back1/ko_kr/rayquaza.json",
            "samples/sample_legendary_articuno.json",
            "samples/sample_legendary_lugia.json",
            "samples/sample_legendary_mewtwo.json",
            "samples/sample_legendary_moltres.json",
            "samples/sample_legendary_rayquaza.json",
            "samples/sample_legendary_zapdos.json",
            "legendary_quartet/en_us/groudon.json",
            "legendary_quartet/en_us/lunala.json",
            "legendary_quartet/en_us/mewtwo.json",
            "legendary_quartet/en_us/rayquaza.json",
            "legendary_quartet/ko_kr/groudon.json",
            "legendary_quartet/ko_kr/lunala.json",
            "legendary_quartet/ko_kr/mewtwo.json",
            "legendary_quartet/ko_kr/rayquaza.json"
    };
    private static final String PRESENTATION_RESOURCE_ROOT =
            "cobble_npc_defaults/battle_presentations/";
    /**
     * Every entry goes through installCanonical. An entry with no key in
     * CURATED_PRESENTATION_HASHES gets an empty digest set, so an existing copy of it is never
     * replaced, and in practice it behaves like copy-if-missing.
     */
    private static final String[] PRESENTATION_FILES = {
            "presets/groudon.json",
            "presets/lunala.json",
            "presets/mewtwo.json",
            "presets/rayquaza.json",
            "presets/default_legacy.json",
            "presets/vs_boss_trainer.json",
            "presets/vs_legendary_pokemon.json",
            "presets/vs_party_showcase.json",
            "presets/vs_pokemon.json",
            "presets/vs_pvp.json",
            "presets/vs_trainer.json",
            "samples/mid_battle_last_pokemon.json",
            "legendary_back1/en_us/groudon.json",
            "legendary_back1/en_us/lunala.json",
            "legendary_back1/en_us/mewtwo.json",
            "legendary_back1/en_us/rayquaza.json"
    };
    /**
     * Maps a presentation path, relative to the battle_presentations folder, to the uppercase hex
     * SHA-256 digests of contents shipped earlier. An installed file whose digest is in its
     * entry's set counts as unedited and is replaced.
     */
    private static final Map<String, Set<String>> CURATED_PRESENTATION_HASHES = Map.ofEntries(
            Map.entry("presets/default_legacy.json", Set.of(
                    "C510785B5C84F028869C1F3A638737717D06BAF5850BE70318F35C9FB456EF29")),
            Map.entry("presets/vs_boss_trainer.json", Set.of(
                    "2B01A1EEA9BA7AB28F48037FE07C76A74FEC01FDFF410A33E33B9EBAE7F73D02",
                    "351EEB6BE3420115D27F3103997997146E2272DD48C57FEF0B6BE1AE67AE6692",
                    "59901305D986E80FC60B8901A2303F7A0C9D76FE3EA47341D033809B0E319D42",
                    "5D2193400717542D4FA56C1C8626D3839ECFCDDB1802183CBCEC5E003241B982",
                    "6631F99EB5D476EA7F7C0B4B954CFD8AF8E8FC25328EB88811DF2CFFD4C60209",
                    "8F7F3862D88380174F41A3699618B446B06627D7C37014006456DB1355EC8684",
                    "9DBD2074F80683628F224FE314134E6DA5D0E494B189C0903E2C30E3F1184FD4")),
            Map.entry("presets/vs_legendary_pokemon.json", Set.of(
                    "24C70A484C0F41E780148937EBCC34DE1274FE8C50F837797DD185768F81E935",
                    "79E763027C767D4323E45CD6C61A81BCC19E85850E33830A0E1DC604F6A0FAE7",
                    "7DEDF6D9D30D2C2B8A8156679A184A4373BBA17AAFED8D3989883C6BCE77A174",
                    "9FB3F83916112807558615903775282208802CE5687F4BB8DE7FA7DA9085B8C8",
                    "B1CD3E77D8B8C61D6B4E9C3D2A7C05445DC4B02B0C1315EED9F8995E1CF4C91C")),
            Map.entry("presets/vs_party_showcase.json", Set.of(
                    "131B6B60D9AE145F4DBB06979CC1AEE980C9A16DE6127A305686BA8EB9827D2F",
                    "2B80CE901194C2ED12B619207F4463926D14211350843970C71C7BD1ED7FB3ED",
                    "46E0BDDFA5940A614EC3D38FE6462D90EAAA40EA2AFAE7361D0D28258EA408E8",
                    "593938047AE8A18E158EF2FC9BDE1F5E35733E683F2A5152996F75AD7401DA6D",
                    "7984EBAC3B4690143968DAB08B45B857F7E577E4A2B8614BD367D916F57075FA",
                    "9904CB47F2A2DBE9EB45E032E3A913B14F9575480159A115C3BB658B4C4D165F",
                    "ADD903E8D9826FE99771D1B14AAC0D2E68C8F99A2D52A94FFE82EFFEE033FEA0")),
            Map.entry("presets/vs_pokemon.json", Set.of(
                    "4CB0D9E57D123768626683ADED96548C0872BF6468B286184F82AA92D334BBA0",
                    "4E864E076AD7B09D6722A26B39EA5AA25EBD1E41ECD04717B4B7769850434964",
                    "511D5DC36E1F3D532C5720F357AE2105F18CEE26560D14C8575DB96D022794DA")),
            Map.entry("presets/vs_pvp.json", Set.of(
                    "39650C2AE3A43E8341AC6A088EEBB5A12F7AD82D659AE34D422A187C6185CEE3",
                    "A02767670C2AAF622B958429BC053FE4902B12E62C21242FF2E9B0DACEFC4358",
                    "A09F09A8892E7299848F9831219D5F32DE099D3D3127D4F2522FFF9AF3D79155")),
            Map.entry("presets/vs_trainer.json", Set.of(
                    "4CDA0D83BB5ED02FC20B923292A82441E9D3891920D0F68C51F7C3C83849CF5D",
                    "509254FE74FCBB2A1906C68605D4AC3455185B8017DEF67916B49086922373F7",
                    "85A751317950D9B3EAC9FD0949CEADC66E231FB2BBB948B9D72B6F362FDCCD56",
                    "8CF205FD0F46E53DB6BD586F7D41BCFCB30EEC2AC8421FF86652A91987C03B5E",
                    "9E48F5931E27CFE0471E51BBA94026436C14094A4543215B76E8DD96A08FB1EB")),
            Map.entry("legendary_back1/en_us/groudon.json", Set.of(
                    "788206AD000E9559A31B00142F5173922064CC46CB235EA241AC1F5572C8AA69",
                    "8FF32CBAF06131895B6FEF62A170AC155E55FD62876C85F39ED817649D95ADFE")),
            Map.entry("legendary_back1/en_us/lunala.json", Set.of(
                    "7C6395010A5C44C38673C8D9072BA851F89A743F46F6BB6A1D160359CA115343",
                    "075B164850CA914D5BC2E6057BBCB7B1CE238408BA6967FE2F63B0D3A262F52D")),
            Map.entry("legendary_back1/en_us/mewtwo.json", Set.of(
                    "2EBF9395A4914577D0E79F3D9EDFF44F54E34703674B3A029AEC6DC2DBADE671",
                    "C0796D543271B11CB107F46773F23D03E0D1F05B2B0F3449096A719800C3E391")),
            Map.entry("legendary_back1/en_us/rayquaza.json", Set.of(
                    "16A82459F012D0A1636F7C40A487765172E0CB75C9FABB1C44697748C19D0B9B",
                    "1F444A40FA45865424A55F9DF1B25B7D1A9486912A371F9074246ED235A8EE26"))
    );
    private static final String POKEMART_RESOURCE_ROOT = "cobble_npc_defaults/pokemarts/";
    /**
     * These files are only ever copied when absent, so a later change to a bundled copy never
     * reaches a file that is already installed.
     */
    private static final String[] POKEMART_FILES = {
            "default_pokemart.json",
            "samples/sample_pokemon_sales.json",
            "samples/sample_pokemon_trade.json",
            "samples/sample_pokemon_auction.json",
            "samples/sales/sample_sales_item_currency.json",
            "samples/sales/sample_sales_tag_locked.json",
            "samples/sales/sample_sales_advancement_locked.json",
            "samples/trade/sample_trade_level_ranges.json",
            "samples/trade/sample_trade_shiny_request.json",
            "samples/trade/sample_trade_item_locked.json",
            "samples/auction/sample_auction_vip_tag.json",
            "samples/auction/sample_auction_item_entry.json"
    };
    private static final String NURSE_JOY_RESOURCE_ROOT = "cobble_npc_defaults/nurse_joy/";
    private static final String[] NURSE_JOY_FILES = {"default_nurse_joy.json"};
    private static final String STARTER_SELECTOR_RESOURCE_ROOT =
            "cobble_npc_defaults/starter_selectors/";
    private static final String[] STARTER_SELECTOR_FILES = {"default_starters.json"};
    /**
     * Digests checked only against trainers/default_trainer.json.
     */
    private static final Set<String> LEGACY_DEFAULT_TRAINER_HASHES = Set.of(
            "2F79B13B1F4A70FBF308620E87E2A5B73B173BF2D77466143E97DC2E9752196C",
            "917827FCF7EE7A33E3EB3C9D60F1497ADC161C2C82E74046B4EFDAD7CBA8DA2E",
            "9B0C451E542F186584B95C216C8CC4F1E139CE0F7A883AEF4028E41F9B9892F4",
            "64D2B2B1D7541424086AEE03371438F185AEE8E3C5C666C2E646CB28F01FEE53",
            "C87D46C53A0AF356318903D1D884A16CF222C775C64B38FF4CAC04E7939654AB");
    /**
     * One shared set for all three behavior samples. A sample is replaced if its digest matches
     * any entry here, not only an entry from its own earlier contents.
     */
    private static final Set<String> LEGACY_BEHAVIOR_TRAINER_HASHES = Set.of(
            "190837FE5F9F7FFDE8AE1228A3635763D1C2337EB4E1C2BDC8563F811CBA4393",
            "11FB909752F649AA9A9BD09334683E90B9B77B2AF20CAE100793F50253511AFD",
            "8901C24D4AAD6EC5C76DB54B0AF9B6A865DF23370B86CCB26CF0A9015E843924",
            "78DCDB870F0F71DAEFAB99FE1A2C99B59193A063EAEB2869980F58B82094740A",
            "06C9F569F13A2CE5D080CB800CAE8009AEEA47687A6E0AAF4EA177E2762E6F8F",
            "8775412974FDAE7898EAE54B68FE95A5CF2B7F2F285373B0C11BBAA1D5BD55A9",
            "36B22B51C3F7661EDC1D06A8732E1AA48ECFD8F625BED5CA6E9D4C24D91003BA",
            "93A3A9D847DE1A9AFE120AA9112403CB7FD9211CA45910C11C64864800344186",
            "2FCCFD01AF2F8BCAEF9C58A738EBBEE83ED72BFD71D1F35A148216686D0AD719");
    private static final Set<String> LEGACY_DEFAULT_POKEMON_HASHES = Set.of(
            "46E965AE729232DA0521C5D11BB7E53923E80ED90EF2C43032C8F38D6D33A5A3");
    /**
     * Merged only into the digest set for presets/vs_trainer.json, on top of that file's curated
     * entries.
     */
    private static final Set<String> LEGACY_TRAINER_PRESENTATION_HASHES = Set.of(
            "421AE98DC8617409BA756F0EDBA8C8F905DBDDE6EE104999D65CDD55CC568C14",
            "9F20771BE294B34C9C8E0E438BA07B6C9024B96B5695D5F7DD56A90014998D0F",
            "C510785B5C84F028869C1F3A638737717D06BAF5850BE70318F35C9FB456EF29",
            "0AD0BA52A656AFB183B53CC1EDB4F8B325BD361B5FE7003ACF3A77892EBAF074",
            "CA87EE231D101FBE9F23208D0B19433C53DDD106BD90980BB9FFB832BF297CBB",
            "8673DAE50B29B74D8F6EF3D793290EEB571062FED8818426EE94F696C96EF623",
            "838DACAEB485F474A4B372108B69DB9D5DBE5CAAD9B519D4300EC48D50054CA3",
            "15EB969F22E19F4E3378A2296F1F2F9FF7AE1025A1CBF6CB461BA043878CFEFC");
    /**
     * Merged only into the digest set for presets/vs_pokemon.json.
     */
    private static final Set<String> LEGACY_POKEMON_PRESENTATION_HASHES = Set.of(
            "22C5D7A5CCAA1FBE4FFB7AF1746D87CB2B8EB5D449BF3988C72581DE96AB9584",
            "0BD2D0A45D06D69B38D3376719BEB3D90491A709E57A396D1B96042283D13AF5",
            "C1938B00EE22F76ACF32CA7CD02FBEA60AFA664249DAE8246E593567AF9A4DD4",
            "0E931DB6E71C61EADF4DA5C5E22A8D2B417CB9A23B5CA5393A786B610F71C6F2",
            "0DEB2B28C93D28F747CE064BB16591D28EECC37D713AC448495E4392F5FB2722",
            "F43DDF2620516C4C93BCBE009B0A0ADDDC67CE2225A8CFAF31EB9F3895D352B6",
            "44E832B0B592DA0A8CDA23463053FB7A743A3143A29D3E13B69BE0B95F5FA3A0",
            "7E07B1E5AB0DA425C8BEFCD14070FC6297C20B043A1081291AEDA7C56CFB794D",
            "0DF4AF693E0CB69D23D8D7FADEB3DFFD66273FDD43260BD8A8F338E8E8AF7184");
    private static final Set<String> LEGACY_CUSTOM_PRESENTATION_HASHES = Set.of(
            "BF0BD0A94029ADB0BF8762E9E004C3B8AF510D5433E01C2CB0D4748C75CCA757",
            "6AECDDCB8DD861F0AE6F14775E76324F128B28A1F53976E32CF74DFC42334C38",
            "5D11180DCB53D40E2EA6D3ABF73000A22E60C1DD29D5A2FC1915B6B286266768");
    /**
     * Applied only to samples/sample_legendary_mewtwo.json under pokemon_itself.
     */
    private static final Set<String> LEGACY_MEWTWO_HASHES = Set.of(
            "9BE408CCCCAE0634DD205A7F714D4118B012162D9CD276EED45AF0E57F152B75");
    /**
     * Exact-digest matches for gui/starter_selector_gui.json. This file goes through
     * installCanonical, so it gets no structural comparison.
     */
    private static final Set<String> LEGACY_STARTER_GUI_HASHES = Set.of(
            "26440788B45595EEC21205F34895D96B3250057FEDC7AD35FCD22F6E02FD9337",
            "69697DB4C625B602E9A47EF5A3B353E731470097A42A529D89667436EC964CEE");
    /**
     * Shared by every PokeMart role's GUI file. A digest match upgrades the file even when
     * matchesLegacyGui would not.
     */
    private static final Set<String> LEGACY_POKEMART_GUI_HASHES = Set.of(
            "65C0A5A2D43CACBCC79C732E219ECB391E126454828E52A100B0D677D17348D2",
            "1010A27F6C8D8B6A3A4D1183B02124D2DEC09FD1455D0EFB4C945DC64F243964",
            "A26A592CC63F10B09BC683ED97FB33628C1B9BF9CE15D4352DDD9DD9EA3434A6");
    /**
     * Element ids whose missing fillNone and borderNone flags are taken from the bundled GUI
     * before the comparison, so a file lacking only those flags still counts as unedited.
     */
    private static final Set<String> TRANSPARENT_GUI_CONTAINERS = Set.of(
            "starter_actions", "starter_pager", "pokemart_action");

    private CobbleNpcDefaultsInstaller() {
    }

    /**
     * Installs once right away under the game directory, then again each time a server starts,
     * using the root DochiEditorPaths.editorRoot() returns at that moment. Each call gets its own
     * backup folder.
     */
    static void register() {
        install(DochiEditorPaths.editorRoot(DochiPlatform.gameDir()));
        ServerLifecycleEvents.SERVER_STARTING.register(server ->
                install(DochiEditorPaths.editorRoot()));
    }

    /**
     * A null root skips everything. The order matters: the folder migration runs before the
     * trainer checks, and stale presentation copies are retired only after the canonical presets
     * are in place.
     */
    private static void install(Path editorRoot) {
        if (editorRoot == null) {
            return;
        }
        // Trainer, pokemon, presentation and shop files all live under editorRoot/cobblemon.
        // Dialogue sets and GUI files sit directly under editorRoot.
        Path cobblemonRoot = editorRoot.toAbsolutePath().normalize().resolve("cobblemon").normalize();
        // The timestamp is taken once here, so every file backed up during this call shares one
        // folder.
        Path backupRoot = cobblemonRoot.resolve("_migration_backups")
                .resolve("canonical_defaults_" + BACKUP_STAMP.format(LocalDateTime.now()))
                .normalize();
        // Runs before any trainer file is examined, so the hash checks below see the layout this
        // migration leaves.
        CobbleTrainerFolderMigration.migrate(cobblemonRoot);
        Path trainerRoot = cobblemonRoot.resolve("trainers").normalize();
        installCanonical(TRAINER_RESOURCE_ROOT + TRAINER_FILES[0],
                trainerRoot.resolve(TRAINER_FILES[0]), cobblemonRoot, backupRoot,
                LEGACY_DEFAULT_TRAINER_HASHES);
        // Starts at 1 because index 0 was handled just above. For example, i = 2 is the
        // vision-dash sample and gets upgraded, while i = 4, the first champion sample, is only
        // copied when absent.
        for (int i = 1; i < TRAINER_FILES.length; i++) {
            Path target = trainerRoot.resolve(TRAINER_FILES[i]).normalize();
            // The behavior samples are upgraded when untouched; the rest are only installed once.
            if (i <= 3) {
                installCanonical(TRAINER_RESOURCE_ROOT + TRAINER_FILES[i], target,
                        cobblemonRoot, backupRoot, LEGACY_BEHAVIOR_TRAINER_HASHES);
            } else {
                copyIfMissing(TRAINER_RESOURCE_ROOT + TRAINER_FILES[i], target);
            }
        }
        Path pokemonItselfRoot = cobblemonRoot.resolve("pokemon_itself").normalize();

        // Dialogue sets go to editorRoot/dialogue_sets/<name>/dialogue_set.json and are never
        // upgraded once they exist.
        for (String set : new String[]{
                "sample_vision_dash_dialogue_en",
                "sample_radius_dash_dialogue_en"
        }) {
            copyIfMissing("cobble_npc_defaults/dialogue_sets/" + set + "/dialogue_set.json",
                    editorRoot.resolve("dialogue_sets").resolve(set).resolve("dialogue_set.json"));
        }
        installCanonical(POKEMON_ITSELF_RESOURCE_ROOT + POKEMON_ITSELF_FILES[0],
                pokemonItselfRoot.resolve(POKEMON_ITSELF_FILES[0]), cobblemonRoot, backupRoot,
                LEGACY_DEFAULT_POKEMON_HASHES);
        for (int i = 1; i < POKEMON_ITSELF_FILES.length; i++) {
            String file = POKEMON_ITSELF_FILES[i];
            Path target = pokemonItselfRoot.resolve(file).normalize();
            // Only this one non-default pokemon file is eligible for upgrading. All other entries
            // in the loop are copy-only.
            if ("samples/sample_legendary_mewtwo.json".equals(file)) {
                installCanonical(POKEMON_ITSELF_RESOURCE_ROOT + file, target,
                        cobblemonRoot, backupRoot, LEGACY_MEWTWO_HASHES);
            } else {
                copyIfMissing(POKEMON_ITSELF_RESOURCE_ROOT + file, target);
            }
        }
        Path presentationRoot = cobblemonRoot.resolve("battle_presentations").normalize();
        for (String file : PRESENTATION_FILES) {
            // Copied into a mutable HashSet because the Set.of values are immutable and two files
            // need extra legacy digests added.
            HashSet<String> previous = new HashSet<>(CURATED_PRESENTATION_HASHES
                    .getOrDefault(file, Set.of()));
            if (file.equals("presets/vs_trainer.json")) {
                previous.addAll(LEGACY_TRAINER_PRESENTATION_HASHES);
            }
            if (file.equals("presets/vs_pokemon.json")) {
                previous.addAll(LEGACY_POKEMON_PRESENTATION_HASHES);
            }
            installCanonical(PRESENTATION_RESOURCE_ROOT + file,
                    presentationRoot.resolve(file), cobblemonRoot, backupRoot, previous);
        }
        // Runs after the loop, so it sees the canonical presets/default_legacy.json this loop may
        // have just written. It does nothing when that file is missing.
        retirePresentationLegacyCopies(presentationRoot, cobblemonRoot, backupRoot);
        Path pokeMartRoot = cobblemonRoot.resolve("pokemarts").normalize();
        for (String file : POKEMART_FILES) {
            copyIfMissing(POKEMART_RESOURCE_ROOT + file, pokeMartRoot.resolve(file).normalize());
        }
        Path nurseJoyRoot = cobblemonRoot.resolve("nurse_joy").normalize();
        for (String file : NURSE_JOY_FILES) {
            copyIfMissing(NURSE_JOY_RESOURCE_ROOT + file, nurseJoyRoot.resolve(file).normalize());
        }
        Path starterSelectorRoot = cobblemonRoot.resolve("starter_selectors").normalize();
        for (String file : STARTER_SELECTOR_FILES) {
            copyIfMissing(STARTER_SELECTOR_RESOURCE_ROOT + file,
                    starterSelectorRoot.resolve(file).normalize());
        }

        // GUI targets are contained by the gui folder. Backups still go into the cobblemon backup
        // folder, which is relative to editorRoot.
        Path guiRoot = editorRoot.toAbsolutePath().normalize().resolve("gui").normalize();
        for (PokeMartRole role : PokeMartRole.values()) {
            // The relative path comes from PokeMartGuiDefinition. After normalization, the
            // startsWith check skips any role whose path would climb out of the gui folder.
            Path guiTarget = guiRoot.resolve(PokeMartGuiDefinition.defaultGuiPath(role))
                    .normalize();
            if (guiTarget.startsWith(guiRoot)) {
                installCanonicalGui(PokeMartGuiDefinition.defaultGuiResource(role), guiTarget,
                        editorRoot.toAbsolutePath().normalize(), backupRoot,
                        LEGACY_POKEMART_GUI_HASHES);
            }
        }
        Path starterGuiTarget = guiRoot.resolve("starter_selector_gui.json").normalize();
        if (starterGuiTarget.startsWith(guiRoot)) {
            // installCanonical only needs its third argument as a containment and relativization
            // root, so editorRoot works here too.
            installCanonical("cobble_npc_defaults/gui/starter_selector_gui.json", starterGuiTarget,
                    editorRoot.toAbsolutePath().normalize(), backupRoot, LEGACY_STARTER_GUI_HASHES);
        }
    }

    /**
     * Each retired name is paired with the single digest it must have. A copy with any other
     * content is treated as edited and left in place.
     */
    private static void retirePresentationLegacyCopies(Path root, Path cobblemonRoot,
                                                       Path backupRoot) {
        Map<String, String> retired = Map.of(
                "default_legacy_1.json",
                "C510785B5C84F028869C1F3A638737717D06BAF5850BE70318F35C9FB456EF29",
                "default_legacy_1_trainer.json",
                "C510785B5C84F028869C1F3A638737717D06BAF5850BE70318F35C9FB456EF29",
                "default_legacy_1_pokemon.json",
                "0E931DB6E71C61EADF4DA5C5E22A8D2B417CB9A23B5CA5393A786B610F71C6F2",
                "default_legacy_1_custom.json",
                "BF0BD0A94029ADB0BF8762E9E004C3B8AF510D5433E01C2CB0D4748C75CCA757",
                "default_legacy_1_trainer_impact.json",
                "C9944443340F92AA2107624EFD7D67A081680FEE5BF6C43F5AD1271B28337D24",
                "default_legacy_1_wild_impact.json",
                "C588665DA0767F5CC2654BE62205035D5106F599990FB36AB2D871FD7C05082F");
        if (!Files.isRegularFile(root.resolve("presets/default_legacy.json"))) {
            return;
        }
        // A return inside this lambda moves on to the next entry. It does not stop the other
        // retirements.
        retired.forEach((name, hash) -> {
            Path file = root.resolve("presets").resolve(name).normalize();
            // Normalization guards against a name that climbs out of the folder. The constant
            // names here all stay inside it.
            if (!file.startsWith(root)) {
                return;
            }
            try {
                // Hashing needs a regular file, so a missing file, a directory or a mismatched
                // digest all skip this entry without an error.
                if (!Files.isRegularFile(file) || !hash.equals(sha256(file))) {
                    return;
                }
                // Mirrors the file's path relative to the cobblemon folder. For example,
                // battle_presentations/presets/default_legacy_1.json becomes
                // <backupRoot>/battle_presentations/presets/default_legacy_1.json.
                Path backup = backupRoot.resolve(cobblemonRoot.relativize(file)).normalize();
                if (!backup.startsWith(backupRoot)) {
                    return;
                }
                Files.createDirectories(backup.getParent());
                Files.copy(file, backup, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.COPY_ATTRIBUTES);
                // The delete happens only after the copy has succeeded. If the copy throws, the
                // catch logs the error and the original stays.
                Files.delete(file);
            } catch (IOException failure) {
                CobbleNpcMod.LOGGER.warn("Could not archive old presentation copy {}", file, failure);
            }
        });
    }

    /**
     * Only the cobblemon folder's prefix is enforced. A missing target is plainly copied. An
     * existing one is replaced only when its whole-file digest is in legacyHashes, and it is
     * backed up first.
     */
    private static void installCanonical(String resource, Path target, Path cobblemonRoot,
                                         Path backupRoot, Set<String> legacyHashes) {
        Path normalizedRoot = cobblemonRoot.toAbsolutePath().normalize();
        Path normalizedTarget = target.toAbsolutePath().normalize();
        if (!normalizedTarget.startsWith(normalizedRoot)) {
            return;
        }
        // A missing target never reaches the hash check. Note that this helper repeats its own
        // existence check.
        if (!Files.exists(normalizedTarget)) {
            copyIfMissing(resource, normalizedTarget);
            return;
        }
        try {
            // Any byte difference, even whitespace, gives a different digest, so a file with any
            // user edit falls outside the set and is kept.
            if (!legacyHashes.contains(sha256(normalizedTarget))) {
                return;
            }
            // Example: with the root at /x/cobblemon and the target at
            // /x/cobblemon/trainers/default_trainer.json, the backup is
            // <backupRoot>/trainers/default_trainer.json.
            Path backup = backupRoot.resolve(normalizedRoot.relativize(normalizedTarget)).normalize();
            if (!backup.startsWith(backupRoot)) {
                return;
            }
            // The backup is made before the replacement. REPLACE_EXISTING lets a second file with
            // the same relative path in this run overwrite it without failing.
            Files.createDirectories(backup.getParent());
            Files.copy(normalizedTarget, backup, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES);
            // A false result means the bundled resource was absent. The target is left unchanged,
            // although the backup copy has already been written.
            if (replaceFromResource(resource, normalizedTarget)) {
                CobbleNpcMod.LOGGER.info(
                        "Upgraded untouched Cobblemon default {} (backup: {})", normalizedTarget, backup);
            }
        } catch (IOException exception) {
            CobbleNpcMod.LOGGER.warn(
                    "Could not upgrade Cobblemon editor default {}", normalizedTarget, exception);
        }
    }

    /**
     * Same flow as installCanonical, but a file qualifies either by an exact digest or by
     * matchesLegacyGui. RuntimeException is caught as well, so malformed JSON in the user's file
     * is logged and the file is left alone.
     */
    private static void installCanonicalGui(String resource, Path target, Path editorRoot,
                                            Path backupRoot, Set<String> legacyHashes) {
        Path normalizedRoot = editorRoot.toAbsolutePath().normalize();
        Path normalizedTarget = target.toAbsolutePath().normalize();
        if (!normalizedTarget.startsWith(normalizedRoot)) {
            return;
        }
        if (!Files.exists(normalizedTarget)) {
            copyIfMissing(resource, normalizedTarget);
            return;
        }
        try {
            // The digest is checked first. The JSON comparison runs only when the digest is not a
            // known one.
            boolean knownCanonical = legacyHashes.contains(sha256(normalizedTarget));
            if (!knownCanonical && !matchesLegacyGui(resource, normalizedTarget)) {
                return;
            }
            Path backup = backupRoot.resolve(normalizedRoot.relativize(normalizedTarget)).normalize();
            if (!backup.startsWith(backupRoot)) {
                return;
            }
            Files.createDirectories(backup.getParent());
            Files.copy(normalizedTarget, backup, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES);
            if (replaceFromResource(resource, normalizedTarget)) {
                CobbleNpcMod.LOGGER.info(
                        "Upgraded untouched Cobblemon GUI default {} (backup: {})",
                        normalizedTarget, backup);
            }
        } catch (IOException | RuntimeException exception) {
            CobbleNpcMod.LOGGER.warn(
                    "Could not upgrade Cobblemon GUI default {}", normalizedTarget, exception);
        }
    }

    /**
     * Returns true when the file differs from the bundled GUI only by the styling keys
     * that older defaults shipped with, i.e. it was never edited by the user.
     */
    static boolean matchesLegacyGui(String resource, Path target) throws IOException {
        // Throws through parseObject if the current file is not a JSON object. installCanonicalGui
        // catches that.
        JsonObject current = parseObject(Files.readString(target));
        JsonObject desired;
        try (InputStream input = CobbleNpcDefaultsInstaller.class.getClassLoader()
                .getResourceAsStream(resource)) {
            // If the bundled resource is absent there is nothing to compare against, so the file
            // is reported as not legacy and kept.
            if (input == null) {
                return false;
            }
            desired = parseObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        // A file identical to the bundled JSON needs no upgrade, so it returns false here. The
        // styling keys are never normalized in that case.
        if (current.equals(desired)) {
            return false;
        }
        // Works on a deep copy, so the parsed current object stays as read while the candidate is
        // rewritten.
        JsonObject candidate = current.deepCopy();
        // copyKey either sets the bundled value or removes the key, so these three keys can never
        // cause a mismatch.
        copyKey(desired, candidate, "renderStyle");
        copyKey(desired, candidate, "spriteSheet");
        copyKey(desired, candidate, "spriteLayout");
        copyMissingCanonicalTransparency(desired, candidate);
        // object() attaches an empty "stage" object to whichever root lacks one. The later copyKey
        // calls on currentStage therefore change the candidate itself.
        JsonObject currentStage = object(candidate, "stage");
        JsonObject desiredStage = object(desired, "stage");
        // A legacy dark stage needs backgroundColor #0B1118 in any case, an explicit
        // backgroundColorNone of false (a missing value defaults to true and fails), and an
        // opacity of 92 or 94. A missing opacity reads as -1 and fails.
        boolean legacyDarkStage = "#0B1118".equalsIgnoreCase(
                string(currentStage, "backgroundColor"))
                && !bool(currentStage, "backgroundColorNone", true)
                && (integer(currentStage, "backgroundColorOpacity", -1) == 92
                || integer(currentStage, "backgroundColorOpacity", -1) == 94);
        // Only in that dark-stage case are the three background keys reset to the bundled ones.
        // Any other stage colour remains a difference, and the file counts as edited.
        if (legacyDarkStage) {
            copyKey(desiredStage, currentStage, "backgroundColor");
            copyKey(desiredStage, currentStage, "backgroundColorNone");
            copyKey(desiredStage, currentStage, "backgroundColorOpacity");
        }
        // Equality here means the file differs only by the normalized keys, so it can be replaced.
        return candidate.equals(desired);
    }

    /**
     * Fills in fillNone and borderNone only where the candidate element has no such key. An
     * explicit user value, even one different from the bundled value, is kept and still counts in
     * the comparison.
     */
    private static void copyMissingCanonicalTransparency(JsonObject desired,
                                                         JsonObject candidate) {
        JsonElement desiredElements = desired.get("elements");
        JsonElement candidateElements = candidate.get("elements");
        if (desiredElements == null || !desiredElements.isJsonArray()
                || candidateElements == null || !candidateElements.isJsonArray()) {
            return;
        }
        for (JsonElement desiredValue : desiredElements.getAsJsonArray()) {
            if (!desiredValue.isJsonObject()) {
                continue;
            }
            JsonObject desiredElement = desiredValue.getAsJsonObject();
            String id = string(desiredElement, "id");
            // An element without a readable id gets "" from string(), which is not in the set, so
            // it is skipped.
            if (!TRANSPARENT_GUI_CONTAINERS.contains(id)) {
                continue;
            }
            // Finds the candidate element with the same id. Only the first match is patched,
            // because of the break below.
            for (JsonElement candidateValue : candidateElements.getAsJsonArray()) {
                if (!candidateValue.isJsonObject()) {
                    continue;
                }
                JsonObject candidateElement = candidateValue.getAsJsonObject();
                if (!id.equals(string(candidateElement, "id"))) {
                    continue;
                }
                if (!candidateElement.has("fillNone")) {
                    copyKey(desiredElement, candidateElement, "fillNone");
                }
                if (!candidateElement.has("borderNone")) {
                    copyKey(desiredElement, candidateElement, "borderNone");
                }
                break;
            }
        }
    }

    /**
     * A null string is parsed as an empty object. Any other root, such as an array, is rejected
     * with IllegalArgumentException.
     */
    private static JsonObject parseObject(String json) {
        JsonElement parsed = JsonParser.parseString(json == null ? "{}" : json);
        if (!parsed.isJsonObject()) {
            throw new IllegalArgumentException("GUI default root is not an object");
        }
        return parsed.getAsJsonObject();
    }

    /**
     * Returns the existing child object when it has one. Otherwise it creates an empty object and
     * attaches it under key, which changes root. A null root gets a detached empty object.
     */
    private static JsonObject object(JsonObject root, String key) {
        JsonElement value = root == null ? null : root.get(key);
        if (value != null && value.isJsonObject()) {
            return value.getAsJsonObject();
        }
        JsonObject created = new JsonObject();
        if (root != null) {
            root.add(key, created);
        }
        return created;
    }

    /**
     * Mirrors the key's presence as well as its value. When source lacks the key, it is removed
     * from target, so absence compares equal afterward.
     */
    private static void copyKey(JsonObject source, JsonObject target, String key) {
        if (source.has(key)) {
            target.add(key, source.get(key).deepCopy());
        } else {
            target.remove(key);
        }
    }

    /**
     * Returns "" when the key is absent, and also when Gson cannot read the value as a string, for
     * example an object.
     */
    private static String string(JsonObject root, String key) {
        try {
            return root.has(key) ? root.get(key).getAsString() : "";
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Falls back both when the key is missing and when the value cannot be read as a boolean.
     */
    private static boolean bool(JsonObject root, String key, boolean fallback) {
        try {
            return root.has(key) ? root.get(key).getAsBoolean() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Falls back both when the key is missing and when the value cannot be read as an int.
     */
    private static int integer(JsonObject root, String key, int fallback) {
        try {
            return root.has(key) ? root.get(key).getAsInt() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Never overwrites anything. When the resource is absent from the classpath, nothing is
     * written, although the parent directories are still created.
     */
    private static void copyIfMissing(String resource, Path target) {
        if (Files.exists(target)) {
            return;
        }
        try {
            Files.createDirectories(target.getParent());
            try (InputStream input = CobbleNpcDefaultsInstaller.class.getClassLoader().getResourceAsStream(resource)) {
                if (input != null) {
                    // There is no REPLACE_EXISTING flag, so a file that appears after the exists
                    // check makes this throw. The catch below logs that case.
                    Files.copy(input, target);
                }
            }
        } catch (IOException exception) {
            CobbleNpcMod.LOGGER.warn(
                    "Could not install Cobblemon editor default {}", target, exception);
        }
    }

    /**
     * Returns false without touching the target when the resource is absent. Any I/O failure
     * propagates to the caller's catch.
     */
    private static boolean replaceFromResource(String resource, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        try (InputStream input = CobbleNpcDefaultsInstaller.class.getClassLoader()
                .getResourceAsStream(resource)) {
            if (input == null) {
                return false;
            }
            // The temp file is created in the target's own directory, so the move below stays on
            // one file system and the target is never left half-written.
            Path temporary = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".tmp");
            try {
                Files.copy(input, temporary, StandardCopyOption.REPLACE_EXISTING);
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // After a successful move the temp file is gone and this does nothing. If the copy
                // or the move failed, it removes the leftover.
                Files.deleteIfExists(temporary);
            }
            return true;
        }
    }

    /**
     * Reads the whole file into memory and returns 64 uppercase hex characters. Uppercase is
     * required because the digest sets hold uppercase literals and Set.contains compares
     * case-sensitively.
     */
    private static String sha256(Path target) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(Files.readAllBytes(target));
            return HexFormat.of().withUpperCase().formatHex(digest);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }
}
