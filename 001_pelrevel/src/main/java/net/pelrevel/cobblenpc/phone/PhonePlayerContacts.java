/*
 * Handles player-to-player contacts: listing eligible online players, invitations, accepting or
 * declining them, and text messages. A pending invitation is an `Offer` kept in `OFFERS` under the
 * recipient's UUID, with a random token and an expiry. `reply` needs that token echoed back and,
 * on accept, registers each player in the other's `PhoneBook` and saves both. `sendText` writes a
 * message into both books and pushes the updated thread to each side. Two per-sender budgets limit
 * how often invitations and texts can be sent.
 */
package net.pelrevel.cobblenpc.phone;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.pelrevel.dce.core.network.ServerRequestBudget;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class PhonePlayerContacts {
  /**
   * `token` is what the recipient must send back in `reply`. `expires` is compared against
   * `PhoneService.now`.
   */
  private record Offer(UUID from, String token, long expires) {}

  /**
   * The map is keyed by recipient, so a player holds at most one pending offer; `request` refuses
   * while one is active.
   */
  private static final Map<UUID, Offer> OFFERS = new HashMap<>();
  private static final ServerRequestBudget INVITES =
      new ServerRequestBudget(5_000_000_000L, 1, 1L, 256);
  private static final ServerRequestBudget MESSAGES =
      new ServerRequestBudget(1_000_000_000L, 2, 2L, 256);

  /**
   * Lists online players who pass `canExchange` and are not yet contacts, sorted by name ignoring
   * case and capped at 128, as a "player_directory" response.
   */
  static void directory(ServerPlayer owner, PhoneBook book) {
    JsonArray players = new JsonArray();
    owner
        .getServer()
        .getPlayerList()
        .getPlayers()
        .stream()
        .filter(p -> canExchange(owner, p) && !book.isPlayerContact(id(p)))
        .sorted(Comparator.comparing(PhonePlayerContacts::name, String.CASE_INSENSITIVE_ORDER))
        .limit(128L)
        .forEach(
            p -> {
              JsonObject entry = new JsonObject();
              entry.addProperty("id", id(p));
              entry.addProperty("name", name(p));
              players.add(entry);
            });
    JsonObject response = new JsonObject();
    response.addProperty("kind", "player_directory");
    response.add("players", players);
    PhoneNetworking.send(owner, response.toString());
  }

  /**
   * Checks run in order: availability, then busy, then capacity in both books. Because of
   * short-circuiting, the invite budget is spent only when the recipient has no active offer, and
   * it stays spent even if the capacity check then fails. The offer lasts 1200 units of
   * `PhoneService.now`: created at 5000, it expires at 6200.
   */
  static void request(ServerPlayer owner, PhoneBook book, String target) {
    ServerPlayer recipient = find(owner, target);
    // `find` yields null for a malformed target id, and `canExchange` rejects null, so bad ids
    // report "player_unavailable".
    if (!canExchange(owner, recipient) || book.isPlayerContact(target)) {
      PhoneService.error(owner, "player_unavailable");
      return;
    }
    if (activeOffer(recipient) != null || !INVITES.tryAcquire(owner.getUUID(), 1L)) {
      PhoneService.error(owner, "player_busy");
      return;
    }
    if (!book.canRegisterPlayer(target) || !PhoneService.book(recipient).canRegisterPlayer(id(owner))) {
      PhoneService.error(owner, "contacts_full");
      return;
    }
    OFFERS.put(
        recipient.getUUID(),
        new Offer(
            owner.getUUID(), UUID.randomUUID().toString(), PhoneService.now(owner) + 1200L));
    PhoneService.send(owner, false, "", "player_requested");
    PhoneService.send(recipient, false, "");
    notify(recipient, "player.invite_notice", name(owner));
  }

  /**
   * Returns null when there is no live offer. The offer is also discarded when its sender can no
   * longer exchange, for example after going offline, because `getPlayer` then returns null.
   */
  static JsonObject offerView(ServerPlayer owner) {
    Offer offer = activeOffer(owner);
    if (offer == null) return null;
    ServerPlayer sender = owner.getServer().getPlayerList().getPlayer(offer.from());
    if (!canExchange(sender, owner)) {
      OFFERS.remove(owner.getUUID());
      return null;
    }
    JsonObject view = new JsonObject();
    view.addProperty("token", offer.token());
    view.addProperty("name", name(sender));
    return view;
  }

  /**
   * A wrong or stale token is ignored without a response. The offer is removed before the
   * remaining checks, so a failed accept cannot be retried with the same token. A decline only
   * refreshes the recipient; an accept whose sender has become unavailable reports
   * "player_unavailable".
   */
  static void reply(ServerPlayer recipient, PhoneBook book, String token, boolean accept) {
    Offer offer = activeOffer(recipient);
    if (offer == null || !offer.token().equals(token)) return;
    OFFERS.remove(recipient.getUUID());
    ServerPlayer sender = recipient.getServer().getPlayerList().getPlayer(offer.from());
    if (!accept || !canExchange(sender, recipient)) {
      PhoneService.send(recipient, false, accept ? "player_unavailable" : "");
      return;
    }
    PhoneBook other = PhoneService.book(sender);
    if (!book.canRegisterPlayer(id(sender)) || !other.canRegisterPlayer(id(recipient))) {
      PhoneService.error(recipient, "contacts_full");
      return;
    }
    // Both books record the same timestamp, and both are saved and refreshed so each side sees the
    // new contact at once.
    long time = PhoneService.now(recipient);
    book.registerPlayer(id(sender), name(sender), time);
    other.registerPlayer(id(recipient), name(recipient), time);
    PhoneService.save(recipient, book);
    PhoneService.save(sender, other);
    PhoneService.send(recipient, false, "", "registered");
    PhoneService.send(sender, false, "", "registered");
    notify(sender, "player.accept_notice", name(recipient));
  }

  /**
   * Sends nothing unless `contact` is in the book. `receipt` echoes the client's message token so
   * the client can match the reply to what it sent.
   */
  static void thread(
      ServerPlayer owner, PhoneBook book, String contact, String receipt, String error) {
    if (!book.isPlayerContact(contact)) return;
    JsonObject response = new JsonObject();
    response.addProperty("kind", "player_thread");
    response.addProperty("contact", contact);
    response.addProperty("receipt", receipt);
    response.addProperty("error", error);
    response.add("messages", book.thread(contact));
    PhoneNetworking.send(owner, response.toString());
  }

  /**
   * A message must come from a canonical-UUID token and, after stripping, be 1 to 160 characters
   * with no ISO control characters. The recipient must be online, own a phone and also list the
   * sender as a contact. Only then is the message budget spent.
   */
  static void sendText(
      ServerPlayer sender, PhoneBook book, String target, String token, String raw) {
    if (!book.isPlayerContact(target) || !PhoneProfile.validId(token)) return;
    String message = raw.strip();
    if (message.isEmpty() || message.length() > 160
        || message.codePoints().anyMatch(Character::isISOControl)) {
      thread(sender, book, target, token, "invalid");
      return;
    }
    ServerPlayer recipient = find(sender, target);
    if (recipient == null || !PhoneItems.owns(recipient)) {
      thread(sender, book, target, token, "player_unavailable");
      return;
    }
    PhoneBook other = PhoneService.book(recipient);
    if (!other.isPlayerContact(id(sender))) {
      thread(sender, book, target, token, "player_unavailable");
      return;
    }
    if (!MESSAGES.tryAcquire(sender.getUUID(), 1L)) {
      thread(sender, book, target, token, "player_busy");
      return;
    }
    // The recipient's copy, both saves and the notice happen only when the sender's book accepts
    // the message. The sender always gets its thread back.
    if (book.addMessage(token, target, message, true)) {
      other.addMessage(token, id(sender), message, false);
      PhoneService.save(sender, book);
      PhoneService.save(recipient, other);
      thread(recipient, other, id(sender), "", "");
      notify(recipient, "player.text_notice", name(sender));
    }
    thread(sender, book, target, token, "");
  }

  /**
   * Expired offers are removed lazily here, when a lookup finds `expires <= now`.
   */
  private static Offer activeOffer(ServerPlayer recipient) {
    Offer offer = OFFERS.get(recipient.getUUID());
    if (offer == null) return null;
    if (offer.expires() <= PhoneService.now(recipient)) {
      OFFERS.remove(recipient.getUUID());
      return null;
    }
    return offer;
  }

  /**
   * Only offers addressed to the leaving player are removed. Offers that player sent stay until
   * they expire or `offerView` finds the sender gone.
   */
  static void disconnect(UUID player) {
    OFFERS.remove(player);
  }

  static void clear() {
    OFFERS.clear();
  }

  /**
   * Only canonical UUID strings are looked up; any other target yields null.
   */
  private static ServerPlayer find(ServerPlayer owner, String target) {
    return PhoneProfile.validId(target)
        ? owner.getServer().getPlayerList().getPlayer(UUID.fromString(target))
        : null;
  }

  /**
   * Both players must exist, be different, share a level, be alive and own a phone, and `other`
   * must not be a spectator.
   */
  private static boolean canExchange(ServerPlayer owner, ServerPlayer other) {
    return owner != null && other != null && other != owner
        && other.serverLevel() == owner.serverLevel() && owner.isAlive() && other.isAlive()
        && !other.isSpectator() && PhoneItems.owns(owner) && PhoneItems.owns(other);
  }

  private static String id(ServerPlayer player) {
    return player.getUUID().toString();
  }

  private static String name(ServerPlayer player) {
    return player.getGameProfile().getName();
  }

  /**
   * Shows the translated `phone.cobble_npc.` key in the overlay above the hotbar rather than in
   * chat.
   */
  private static void notify(ServerPlayer player, String key, Object... args) {
    player.displayClientMessage(Component.translatable("phone.cobble_npc." + key, args), true);
  }

  private PhonePlayerContacts() {}
}
