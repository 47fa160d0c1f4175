/*
 * Wraps the Cobblemon calls PokeMart needs: building a Pokemon from a trainer slot, putting it
 * into a player's party or PC, converting to and from NBT, locating and removing an owned one,
 * checking whether it may be listed, and summarizing it back into a slot. On null input each
 * method returns null, false, an empty tag or a default slot. findOwned returns the store the
 * Pokemon was found in, and remove and restore both act on that same store, so a caller can take a
 * Pokemon out and put it back in the same place.
 */
package net.pelrevel.cobblenpc.pokemart;

import com.cobblemon.mod.common.api.storage.PokemonStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;

import java.util.UUID;

import net.pelrevel.cobblenpc.CobbleAlphaPokemon;
import net.pelrevel.cobblenpc.CobblePokemonFactory;
import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * PokeMart 가 사용하는 Cobblemon Pokemon 생성, 지급, 저장, 소유권 검사.
 */
public final class PokeMartPokemonService {
    private PokeMartPokemonService() {
    }

    /** 슬롯 설정으로 Pokemon 을 생성하고, 구매자가 있으면 원 트레이너로 지정한다. */
    public static Pokemon create(CobbleTrainerData.PokemonSlot slot, ServerPlayer buyer) {
        if (slot == null) {
            return null;
        }
        // A null from the factory is passed on unchanged, so callers must handle null both for a
        // missing slot and for a failed build.
        Pokemon pokemon = CobblePokemonFactory.create(slot);
        if (pokemon == null) {
            return null;
        }
        // Every created Pokemon is marked tradeable, which canList requires before it can be
        // listed again.
        pokemon.setTradeable(true);
        if (buyer != null) {
            // Without a buyer, the original trainer is left as the factory set it.
            pokemon.setOriginalTrainer(buyer.getUUID());
        }
        return pokemon;
    }

    public static boolean give(ServerPlayer player, Pokemon pokemon) {
        // Party only: returns false when the party rejects the Pokemon, with no fallback.
        return player != null && pokemon != null && PlayerExtensionsKt.party(player).add(pokemon);
    }

    /** 파티에 넣을 수 없으면 PC 에 넣는다. */
    public static boolean giveToPartyOrPc(ServerPlayer player, Pokemon pokemon) {
        if (player == null || pokemon == null) {
            return false;
        }
        // Short-circuits, so the PC is tried only after the party add returns false. A false
        // result means both rejected it.
        return PlayerExtensionsKt.party(player).add(pokemon)
                || PlayerExtensionsKt.pc(player).add(pokemon);
    }

    /** NBT 에서 Pokemon 을 불러온다. 실패하면 null 을 반환한다. */
    public static Pokemon load(MinecraftServer server, CompoundTag nbt) {
        // An empty tag is rejected up front rather than passed to loadFromNBT.
        if (server == null || nbt == null || nbt.isEmpty()) {
            return null;
        }
        try {
            // Loads from a copy so loading cannot change the caller's tag. Any runtime exception
            // thrown while loading is reported as null.
            return new Pokemon().loadFromNBT(server.registryAccess(), nbt.copy());
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static CompoundTag save(MinecraftServer server, Pokemon pokemon) {
        if (server == null || pokemon == null) {
            // A null server or Pokemon yields an empty tag, which load in turn maps back to null.
            return new CompoundTag();
        }
        return pokemon.saveToNBT(server.registryAccess(), new CompoundTag());
    }

    /** 파티 또는 PC 에서 {@code pokemonUuid} 의 Pokemon 을 찾아 제거에 필요한 스토어와 함께 반환. */
    public static OwnedPokemon findOwned(ServerPlayer player, UUID pokemonUuid) {
        if (player == null || pokemonUuid == null) {
            return null;
        }
        // The party is searched before the PC, so the first match in party order wins.
        for (Pokemon pokemon : PlayerExtensionsKt.party(player)) {
            if (pokemon != null && pokemonUuid.equals(pokemon.getUuid())) {
                return new OwnedPokemon(pokemon, PlayerExtensionsKt.party(player), "party");
            }
        }
        for (Pokemon pokemon : PlayerExtensionsKt.pc(player)) {
            if (pokemon != null && pokemonUuid.equals(pokemon.getUuid())) {
                return new OwnedPokemon(pokemon, PlayerExtensionsKt.pc(player), "pc");
            }
        }
        return null;
    }

    public static boolean remove(OwnedPokemon owned) {
        // Removes only from the recorded store. Returns false for missing input or when the store
        // refuses.
        return owned != null && owned.store() != null && owned.store().remove(owned.pokemon());
    }

    public static boolean restore(OwnedPokemon owned) {
        // The reverse of remove: adds the Pokemon back into the store it was found in. Returns
        // false when that store does not accept it.
        return owned != null && owned.store() != null && owned.pokemon() != null && owned.store().add(owned.pokemon());
    }

    /**
     * Pokemon 이 플레이어 소유이고 {@link Pokemon#getTradeable()} 가 참이며 필드에 나와 있지 않고,
     * 플레이어가 전투, 교환, 파티 사용 중이 아닐 때 {@code true} 를 반환한다.
     */
    public static boolean canList(ServerPlayer player, Pokemon pokemon) {
        if (player == null || pokemon == null) {
            return false;
        }
        if (!pokemon.belongsTo(player) || !pokemon.getTradeable() || pokemon.getEntity() != null) {
            return false;
        }
        return !com.cobblemon.mod.common.util.PlayerExtensionsKt.isInBattle(player)
                && !com.cobblemon.mod.common.util.PlayerExtensionsKt.isTrading(player)
                && !com.cobblemon.mod.common.util.PlayerExtensionsKt.isPartyBusy(player);
    }

    public static boolean canTrade(ServerPlayer player, Pokemon pokemon) {
        // Uses the same rules as listing, with no extra trade conditions.
        return canList(player, pokemon);
    }

    /** Pokemon 을 {@link CobbleTrainerData.PokemonSlot} 으로 요약한다. */
    public static CobbleTrainerData.PokemonSlot summary(Pokemon pokemon) {
        if (pokemon == null) {
            return CobbleTrainerData.PokemonSlot.defaults();
        }
        // Fallbacks keep every string non-null. A missing species becomes cobblemon:bulbasaur, a
        // missing ball becomes cobblemon:poke_ball, and a missing form, nature or ability becomes
        // an empty string.
        String species = pokemon.getSpecies() != null && pokemon.getSpecies().getResourceIdentifier() != null
                ? pokemon.getSpecies().getResourceIdentifier().toString()
                : "cobblemon:bulbasaur";
        String form = pokemon.getForm() == null ? "" : pokemon.getForm().getName();
        String aspects = String.join(",", CobbleAlphaPokemon.authoredAspects(pokemon));
        // The enum name is lowercased with Locale.ROOT, so MALE becomes male. A null gender maps
        // to random.
        String gender = pokemon.getGender() == null ? "random" : pokemon.getGender().name().toLowerCase(java.util.Locale.ROOT);
        String nature = pokemon.getNature() == null ? "" : pokemon.getNature().getName().toString();
        String ability = pokemon.getAbility() == null ? "" : pokemon.getAbility().getName();
        String ball = pokemon.getCaughtBall() != null && pokemon.getCaughtBall().getName() != null
                ? pokemon.getCaughtBall().getName().toString()
                : "cobblemon:poke_ball";
        ItemStack held = pokemon.heldItem();
        // No held item, or an empty stack, gives an empty string instead of an item id.
        ResourceLocation heldId = held == null || held.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(held.getItem());
        // The list argument is always empty, so no list data from the Pokemon is carried into the
        // summary.
        return new CobbleTrainerData.PokemonSlot(
                species,
                form,
                aspects,
                gender,
                pokemon.getShiny(),
                pokemon.getLevel(),
                nature,
                ability,
                java.util.List.of(),
                ball,
                heldId == null ? "" : heldId.toString());
    }

    /**
     * location is the label party or pc set by findOwned. store is the exact store that remove and
     * restore act on.
     */
    public record OwnedPokemon(Pokemon pokemon, PokemonStore<?> store, String location) {
    }
}
