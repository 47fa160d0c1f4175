/*
 * Runs a per-player banking service behind NPCs that an editor binds to a stored bank definition.
 * Players open a session by talking to a bound NPC, and the NPC and session are rechecked on every
 * request. Money moves in two steps: a "quote" builds a Plan and keeps a signature of it, and a
 * matching "confirm" rebuilds the Plan, compares signatures, moves wallet currency and stores the
 * new state. Each player's State (savings ledgers per currency and fixed terms) is stored as JSON
 * on the player under KEY plus the definition id. Every snapshot settles interest and writes that
 * state back.
 */
package net.pelrevel.dce.core.bank;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.pelrevel.dce.core.DochiGameEditorUtil;
import net.pelrevel.dce.core.DochiPersistentData;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import net.pelrevel.dce.core.currency.BankerStorage;
import net.pelrevel.dce.core.currency.CurrencyPaymentService;
import net.pelrevel.dce.core.faction.DnpcRelationBridge;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class BankService {
    private static final Gson GSON = new Gson();
    /**
     * Prefix for the per-player storage key; the bank definition id is appended, so each bank
     * keeps a separate State for the same player.
     */
    private static final String KEY = "dochi_rpg_maker.bank.balance.v2.";
    /**
     * One open session per player UUID; opening again replaces the previous session and any
     * pending quote with it.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Last request time per player, on the BankPlatform.now scale, used to turn away requests that
     * come too fast.
     */
    private static final Map<UUID, Long> LAST_REQUEST = new HashMap<>();

    public static final String BINDING = "dochi_rpg_maker.bank.definition";

    public static final class State {
        /**
         * Savings ledgers keyed by currency id; read rejects a stored state with more than 4096 of
         * them.
         */
        public Map<String, BankMath.Ledger> cash = new LinkedHashMap<>();
        /**
         * Fixed-term deposits; read rejects more than 64, and subscribe refuses to add one once 64
         * exist.
         */
        public List<Term> terms = new ArrayList<>();
        public Map<String, Usage> usage = new LinkedHashMap<>();
    }

    public static final class Term {
        public String id;
        public String name;
        public String currency;
        public String earlyExit;
        public String timeMode;
        public BankClock.Counter clock;
        public long principal;
        public long payout;
        /**
         * Counter value at which the term matures; subscribe sets it to periodSeconds × 20 ×
         * periods with the counter starting at 0.
         */
        public long maturity;
        /**
         * Start value for rebuilding a missing clock; subscribe leaves it 0, so the start is then
         * derived from maturity instead.
         */
        public long opened;
        public long rateBps;
        public long periods;
        public long periodSeconds;
        public boolean compound;
        public boolean nameTranslationKey;
    }
    public static final class Usage { public long day, amount; }

    private static final class Session {
        LivingEntity npc;
        String path;
        String id;
        long expiry;
        /**
         * Pending quote; set by "quote" and cleared by "refresh", "confirm" and any new quote.
         */
        Quote quote;
    }

    /**
     * valuedAt is the clock sample taken at quote time; on confirm it is the time used to value a
     * redeemed term.
     */
    private record Quote(String token, JsonObject request, String signature, long expiry, BankClock.Sample valuedAt) {}

    /**
     * take is pulled from the player's wallet and credit is paid into it; a subscribe or redeem
     * only moves value inside the stored State, so both stay 0 for them.
     */
    private record Plan(State state, JsonObject preview, String currency, long take, long credit) {}

    private BankService() {}

    public static void release(ServerPlayer player) {
        if (player != null) {
            // Both maps are cleared so a returning player starts without a session and without the
            // request throttle.
            SESSIONS.remove(BankPlatform.id(player));
            LAST_REQUEST.remove(BankPlatform.id(player));
        }
    }

    public static String binding(LivingEntity npc) {
        return npc == null ? "" : BankPlatform.string(npc, BINDING);
    }

    /**
     * A blank path unbinds the NPC. Any other path must load a definition that is not disabled.
     * The NPC's banker mode before its first binding is saved under ".previous_mode" so unbinding
     * can restore it.
     */
    public static void bind(ServerPlayer player, int entityId, String path) throws Exception {
        if (!DochiGameEditorUtil.canEdit(player)) throw new IllegalArgumentException("permission");
        LivingEntity npc = BankPlatform.npc(player, entityId);
        checkNpc(player, npc);
        if (path.isBlank()) {
            if (!binding(npc).isBlank()) {
                String previous = BankPlatform.string(npc, BINDING + ".previous_mode");
                DochiPersistentData.get(npc).remove(BINDING);
                DochiPersistentData.get(npc).remove(BINDING + ".previous_mode");
                // "NONE" was stored when the NPC was not a banker before binding, so the banker
                // role is removed rather than restored.
                if (previous.isBlank() || previous.equals("NONE")) BankerStorage.clear(npc);
                else BankerStorage.setBanker(npc, previous);
            }
            return;
        }
        BankDefinition def = load(path);
        if (!BankDefinition.flag(def.root(), "enabled", true)) throw new IllegalArgumentException("disabled");
        // The previous mode is saved only when no binding exists yet; moving a bound NPC to
        // another path keeps the original mode and not "GLOBAL".
        if (binding(npc).isBlank()) {
            DochiPersistentData.get(npc).putString(
                    BINDING + ".previous_mode", BankerStorage.isBanker(npc) ? BankerStorage.mode(npc) : "NONE");
        }
        DochiPersistentData.get(npc).putString(BINDING, path);
        BankerStorage.setBanker(npc, "GLOBAL");
    }

    private static BankDefinition load(String path) throws Exception {
        com.google.gson.JsonObject root = JsonParser.parseString(
                ServerJsonStorage.load("bank", path)).getAsJsonObject();
        // The shared currency list replaces whatever list the stored definition has, so every bank
        // sees the same currencies.
        root.add("currencies", BankCurrencies.settings().get("currencies").deepCopy());
        root.addProperty("currencyScope", "shared");
        return new BankDefinition(root);
    }

    /**
     * Any failure, including an unbound NPC whose blank path fails to load, is reported to the
     * player as "invalid" and returns false.
     */
    public static boolean open(ServerPlayer player, LivingEntity npc) {
        try {
            checkNpc(player, npc);
            String path = binding(npc);
            BankDefinition def = load(path);
            if (!BankDefinition.flag(def.root(), "enabled", true)) throw new IllegalArgumentException("disabled");
            Session s = new Session();
            s.npc = npc;
            s.path = path;
            s.id = UUID.randomUUID().toString();
            // The session lasts 12,000 units of BankPlatform.now; requests after that fail with
            // "session".
            s.expiry = BankPlatform.now(player) + 12_000;
            SESSIONS.put(BankPlatform.id(player), s);
            JsonObject data = snapshot(player, s, def);
            data.addProperty("open", true);
            BankNetwork.send(player, data.toString());
            return true;
        } catch (Exception error) {
            BankNetwork.error(player, "invalid");
            return false;
        }
    }

    public static void handle(ServerPlayer player, String op, JsonObject request) {
        if (player == null) return;
        try {
            long tick = BankPlatform.now(player);
            UUID uuid = BankPlatform.id(player);
            // The timestamp is updated before the check, so a rejected request also restarts the
            // wait. With requests at 100, 101 and 102, both later ones get "busy", since each is 1
            // after the one before it.
            Long last = LAST_REQUEST.put(uuid, tick);
            if (last != null && tick - last < 2) {
                BankNetwork.error(player, "busy");
                return;
            }
            // Expired sessions and sessions whose NPC is no longer alive are swept here on every
            // request, not only for the caller.
            SESSIONS.values().removeIf(s -> tick > s.expiry || !BankPlatform.alive(s.npc));
            // The throttle map is simply emptied once it passes 4096 players, which resets every
            // player's last request time.
            if (LAST_REQUEST.size() > 4096) LAST_REQUEST.clear();
            // catalog, bind, open and close work without a session; every later op needs the
            // session token from the snapshot.
            if (op.equals("catalog")) {
                if (!DochiGameEditorUtil.canEdit(player)) throw new IllegalArgumentException("permission");
                JsonObject out = new JsonObject();
                out.addProperty("catalog", true);
                JsonArray currencies = new JsonArray();
                for (String id : BankCurrencies.available()) {
                    JsonObject c = new JsonObject();
                    c.addProperty("id", id);
                    c.addProperty("name", BankCurrencies.name(id));
                    currencies.add(c);
                }
                out.add("currencies", currencies);
                JsonArray groups = new JsonArray();
                for (String group : DnpcRelationBridge.groups(BankPlatform.server(player))) groups.add(group);
                out.add("groups", groups);
                BankNetwork.send(player, out.toString());
                return;
            }
            if (op.equals("bind")) {
                bind(player, (int) BankDefinition.number(request, "entityId", -1),
                        BankDefinition.text(request, "path", ""));
                JsonObject out = new JsonObject();
                out.addProperty("message", "bound");
                BankNetwork.send(player, out.toString());
                return;
            }
            if (op.equals("open")) {
                open(player, BankPlatform.npc(player, (int) BankDefinition.number(request, "entityId", -1)));
                return;
            }
            if (op.equals("close")) {
                SESSIONS.remove(uuid);
                LAST_REQUEST.remove(uuid);
                return;
            }
            Session s = SESSIONS.get(uuid);
            // The request must echo the current session id, so a token from an older session is
            // refused even when one is open.
            if (s == null || !s.id.equals(BankDefinition.text(request, "session", "")) || tick > s.expiry)
                throw new IllegalArgumentException("session");
            checkNpc(player, s.npc);
            // If an editor rebound or unbound the NPC after the session opened, the session is no
            // longer valid.
            if (!binding(s.npc).equals(s.path)) throw new IllegalArgumentException("session");
            BankDefinition def = load(s.path);
            if (op.equals("quote")) {
                // The old quote is dropped first, so if planning fails the player has no pending
                // quote at all.
                s.quote = null;
                JsonObject out = snapshot(player, s, def);
                BankClock.Sample at = BankPlatform.clock(player);
                Plan p = plan(player, def, request, at);
                String token = UUID.randomUUID().toString();
                // The request is copied so confirm replans from exactly what was quoted. The quote
                // expires 600 units after now.
                s.quote = new Quote(token, request.deepCopy(), signature(player, def, p), tick + 600, at);
                out.add("preview", p.preview);
                out.addProperty("quoteToken", token);
                BankNetwork.send(player, out.toString());
                return;
            }
            if (op.equals("confirm")) {
                Quote q = s.quote;
                // The quote is cleared before it is checked, so each token can be used once even
                // when the confirm fails.
                s.quote = null;
                if (q == null || tick > q.expiry || !q.token.equals(BankDefinition.text(request, "token", "")))
                    throw new IllegalArgumentException("quote");
                Plan p = plan(player, def, q.request, q.valuedAt);
                // The plan is built again from the current stored state, wallet and reputation;
                // any change since the quote gives a different signature and "changed".
                if (!q.signature.equals(signature(player, def, p))) throw new IllegalArgumentException("changed");
                // The new state is encoded before any currency moves. If take or credit fails, the
                // exception skips the write below and the stored state stays as it was.
                String encoded = GSON.toJson(p.state);
                CurrencyPaymentService.Payment payment = p.take > 0 || p.credit > 0 ? payment(p.currency) : null;
                if (p.take > 0 && !CurrencyPaymentService.take(player, payment, p.take))
                    throw new IllegalArgumentException("funds");
                if (p.credit > 0 && !CurrencyPaymentService.credit(player, payment, p.credit))
                    throw new IllegalArgumentException("capacity");
                // Only after the wallet transfer succeeds is the planned State saved, replacing
                // the player's stored state for this bank.
                DochiPersistentData.get(player).putString(KEY + def.id(), encoded);
                JsonObject out = snapshot(player, s, def);
                out.addProperty("message", "complete");
                BankNetwork.send(player, out.toString());
                return;
            }
            if (!op.equals("refresh")) throw new IllegalArgumentException("invalid");
            s.quote = null;
            BankNetwork.send(player, snapshot(player, s, def).toString());
        } catch (Exception error) {
            // IllegalArgumentException messages go to the client as error codes such as "funds" or
            // "limit"; any other exception becomes "invalid".
            BankNetwork.error(player, error instanceof IllegalArgumentException ? error.getMessage() : "invalid");
        }
    }

    // Fingerprint of everything a quote depends on; a confirm is rejected when it no longer matches.
    private static String signature(ServerPlayer p, BankDefinition d, Plan plan) {
        BankRelations.Reputation rep = reputation(p, d);
        // The wallet balance is part of the fingerprint only when the plan moves wallet currency,
        // so a subscribe or redeem is not invalidated by spending elsewhere.
        long wallet = plan.take > 0 || plan.credit > 0
                ? CurrencyPaymentService.balance(p, payment(plan.currency)) : 0;
        // The raw stored state string is included, so any write to this bank's state between quote
        // and confirm breaks the match.
        return d.root().toString() + ":" + rep + ":" + BankPlatform.string(p, KEY + d.id())
                + ":" + wallet + ":" + plan.currency + ":" + plan.take + ":" + plan.credit
                + ":" + BankDefinition.number(plan.preview, "receive", 0);
    }

    private static CurrencyPaymentService.Payment payment(String currency) {
        return BankCurrencies.payment(currency);
    }

    private static State read(ServerPlayer p, BankDefinition d) {
        String data = BankPlatform.string(p, KEY + d.id());
        // A blank entry means the player has never used this bank and gets an empty State.
        State s = data.isBlank() ? new State() : GSON.fromJson(data, State.class);
        if (s == null || s.cash == null || s.terms == null || s.usage == null
                || s.cash.size() > 4096 || s.terms.size() > 64) {
            throw new IllegalArgumentException("invalid");
        }
        return s;
    }

    private static BankRelations.Reputation reputation(ServerPlayer p, BankDefinition d) {
        return BankRelations.read(BankPlatform.server(p), BankPlatform.id(p),
                BankDefinition.text(d.root(), "relationGroup", ""));
    }

    private static JsonObject tier(ServerPlayer p, BankDefinition d) {
        BankRelations.Reputation r = reputation(p, d);
        // Without relation data there is no tier; callers then treat savings interest as 0 and
        // refuse new business.
        return r.available() ? d.tier(r.score()) : null;
    }

    private static BankMath.Ledger ledger(State s, BankDefinition d, String c, BankClock.Sample now, JsonObject tier) {
        // New currency ledgers are refused once 4096 exist; existing ledgers are always returned.
        if (!s.cash.containsKey(c) && s.cash.size() >= 4096) throw new IllegalArgumentException("limit");
        BankMath.Ledger l = s.cash.computeIfAbsent(c, k -> new BankMath.Ledger());
        // Savings earn interest only when the definition enables savings and a tier exists; the
        // tier then adjusts the base rate.
        long rate = d.savingsEnabled() && tier != null
                ? BankDefinition.effectiveRate(BankDefinition.number(d.root(), "savingsRateBps", 0), tier) : 0;
        // The period is turned from seconds to ticks, so the default 86400 seconds becomes
        // 1,728,000 ticks per interest period.
        l.settle(d.clock(), now, rate, BankDefinition.number(d.root(), "periodSeconds", 86400) * 20,
                BankDefinition.flag(d.root(), "compound", true));
        return l;
    }

    /**
     * Returns the term's counter value at the sample. It also writes the normalized mode id back
     * into the term.
     */
    private static long termTime(Term term, BankClock.Sample sample) {
        BankClock mode = BankClock.parse(term.timeMode);
        term.timeMode = mode.id();
        if (term.clock == null) {
            // A term without a stored clock gets one started at opened or at maturity minus its
            // full length, floored at 0. With periodSeconds 86400, periods 2 and maturity
            // 3,456,000, the start is 0.
            long start = term.opened > 0
                    ? term.opened : Math.max(0L, term.maturity - term.periodSeconds * 20L * term.periods);
            term.clock = BankClock.Counter.start(BankClock.REAL_TICKS,
                    new BankClock.Sample(start, sample.worldTicks()), start);
        }
        return term.clock.advance(mode, sample);
    }

    private static Plan plan(ServerPlayer player, BankDefinition def, JsonObject r) {
        return plan(player, def, r, BankPlatform.clock(player));
    }

    /**
     * Builds the resulting State and preview on a freshly read copy; nothing is stored here.
     * valuedAt is used only to value a redeemed term, while savings ledgers settle at the current
     * clock.
     */
    private static Plan plan(ServerPlayer player, BankDefinition def, JsonObject r, BankClock.Sample valuedAt) {
        String action = BankDefinition.text(r, "action", "");
        String currency = BankDefinition.text(r, "currency", "");
        String target = BankDefinition.text(r, "target", "");
        long amount = BankDefinition.number(r, "amount", 0);
        BankClock.Sample now = BankPlatform.clock(player);
        if (!List.of("deposit", "withdraw", "subscribe", "redeem").contains(action)) {
            throw new IllegalArgumentException("invalid");
        }
        // Caps the amount at 9×10^18 so later sums stay near the long range; Math.addExact and
        // multiplyExact still throw on overflow.
        if (amount <= 0 || amount > 9_000_000_000_000_000L) {
            throw new IllegalArgumentException("amount");
        }
        State state = read(player, def);
        JsonObject tier = tier(player, def);
        // Withdraw and redeem are recovery actions: they still work when the bank is disabled, the
        // relation tier is missing or not allowed, or the currency is no longer accepted.
        boolean recovery = action.equals("withdraw") || action.equals("redeem");
        if (!recovery && !BankDefinition.flag(def.root(), "enabled", true)) throw new IllegalArgumentException("disabled");
        if (!recovery && (tier == null || !BankDefinition.flag(tier, "allowed", true)))
            throw new IllegalArgumentException("relation");
        Term selected = null;
        if (action.equals("redeem")) {
            // There is no break, so with duplicate ids the last matching term is chosen.
            for (Term t : state.terms) if (t.id.equals(target)) selected = t;
            if (selected == null) throw new IllegalArgumentException("invalid");
            currency = selected.currency;
        }
        if (!def.accepts(currency) && !recovery) throw new IllegalArgumentException("currency");
        // The payment result is unused; any exception it raises for the currency stops the plan
        // before the ledger is touched.
        if (!recovery) payment(currency);
        BankMath.Ledger from = ledger(state, def, currency, now, tier);
        long before = from.available();
        long take = 0;
        long credit = 0;
        long receive = amount;
        String to = currency;
        if (action.equals("deposit")) {
            long held = before;
            // The limit counts savings plus term principals in this currency. With limit 1000,
            // savings 300 and a 500 term, held is 800, so a deposit of 250 exceeds the remaining
            // 200 and fails.
            for (Term t : state.terms) if (currency.equals(t.currency)) held = Math.addExact(held, t.principal);
            if (amount > BankDefinition.number(def.root(), "balanceLimit", 9_000_000_000_000_000L) - held)
                throw new IllegalArgumentException("limit");
            payment(currency);
            take = amount;
            from.change(amount);
        } else if (action.equals("withdraw")) {
            payment(currency);
            from.change(-amount);
            credit = amount;
        } else if (action.equals("subscribe")) {
            JsonObject product = def.entry("products", target);
            String productCurrency = BankDefinition.text(product, "currency", "");
            // A product currency of "*" accepts any currency the bank accepts.
            if (!productCurrency.equals("*") && !currency.equals(productCurrency))
                throw new IllegalArgumentException("currency");
            if (reputation(player, def).score() < BankDefinition.number(product, "minScore", -1_000_000))
                throw new IllegalArgumentException("relation");
            if (state.terms.size() >= 64) throw new IllegalArgumentException("limit");
            Term t = new Term();
            t.id = UUID.randomUUID().toString();
            t.name = BankDefinition.text(product, "name", "Deposit");
            t.currency = currency;
            t.principal = amount;
            t.periodSeconds = BankDefinition.number(product, "periodSeconds", 86400);
            t.periods = BankDefinition.number(product, "periods", 1);
            long base = BankDefinition.number(product, "rateBps", 0);
            t.rateBps = BankDefinition.flag(product, "relationRate", true)
                    ? BankDefinition.effectiveRate(base, tier) : base;
            t.compound = BankDefinition.flag(product, "compound", true);
            t.nameTranslationKey = BankDefinition.flag(product, "nameTranslationKey", false);
            t.opened = 0;
            BankClock mode = def.clock(product);
            t.timeMode = mode.id();
            t.clock = BankClock.Counter.start(mode, now, 0L);
            // Payout is computed once at subscribe time; redeeming at or after maturity pays this
            // stored value.
            t.payout = BankMath.maturity(amount, t.rateBps, t.periods, t.compound);
            // The term counter starts at 0, so maturity is the full length in ticks. For example,
            // 86400 seconds × 20 × 3 periods gives 5,184,000.
            t.maturity = Math.multiplyExact(t.periodSeconds * 20, t.periods);
            t.earlyExit = BankDefinition.text(product, "earlyExit", "principal");
            // Principal comes out of the savings ledger, not the wallet, which is why subscribe
            // leaves take and credit at 0.
            from.change(-amount);
            state.terms.add(t);
            receive = t.payout;
        } else if (action.equals("redeem")) {
            long valuation = termTime(selected, valuedAt);
            // Early exit mode "blocked" refuses redemption before maturity; other modes pay a
            // partial amount.
            if (valuation < selected.maturity && selected.earlyExit.equals("blocked"))
                throw new IllegalArgumentException("locked");
            if (valuation >= selected.maturity) receive = selected.payout;
            else {
                long start = selected.opened > 0 ? selected.opened
                        : selected.maturity - selected.periodSeconds * 20L * selected.periods;
                long elapsed = Math.max(0L, valuation - start);
                // The accrued value is rounded to 18 decimal places half-even and then truncated
                // to a whole amount; longValueExact throws if it does not fit.
                long earned = BankMath.accrued(BigDecimal.valueOf(selected.principal), selected.rateBps,
                        elapsed, selected.periodSeconds * 20L, selected.compound)
                        .setScale(18, java.math.RoundingMode.HALF_EVEN)
                        .setScale(0, java.math.RoundingMode.DOWN).longValueExact();
                // For "accrued" the computed value is paid as is; for any other mode it is capped
                // at the principal.
                receive = selected.earlyExit.equals("accrued") ? earned : Math.min(selected.principal, earned);
            }
            // The redeemed amount goes back into the savings ledger of the term's currency, not to
            // the wallet.
            from.change(receive);
            state.terms.remove(selected);
        } else throw new IllegalArgumentException("invalid");
        // A second check against the limit on the settled balance alone, after the deposit is
        // applied.
        if (action.equals("deposit") && from.available() >
                BankDefinition.number(def.root(), "balanceLimit", 9_000_000_000_000_000L))
            throw new IllegalArgumentException("limit");
        CurrencyPaymentService.Payment pay = take > 0 || credit > 0 ? payment(currency) : null;
        // Wallet capacity and funds are only checked here; confirm performs the actual take and
        // credit.
        if (take > 0 && !CurrencyPaymentService.canTake(player, pay, take)) throw new IllegalArgumentException("funds");
        if (credit > 0 && !CurrencyPaymentService.canCredit(player, pay, credit))
            throw new IllegalArgumentException("capacity");
        JsonObject preview = new JsonObject();
        preview.addProperty("action", action);
        preview.addProperty("currency", currency);
        preview.addProperty("to", to);
        // For redeem the preview shows the term's principal rather than the requested amount.
        preview.addProperty("amount", selected == null ? amount : selected.principal);
        preview.addProperty("receive", receive);
        preview.addProperty("before", before);
        preview.addProperty("after", from.available());
        preview.addProperty("savingsRateBps", from.rate);
        // Ledger period is stored in ticks; dividing by 20 reports seconds.
        preview.addProperty("savingsPeriodSeconds", from.period / 20);
        preview.addProperty("savingsTimeMode", def.clock().id());
        if (action.equals("subscribe")) {
            // The term just created by subscribe is the last in the list.
            Term t = state.terms.get(state.terms.size() - 1);
            preview.addProperty("rateBps", t.rateBps);
            preview.addProperty("periods", t.periods);
            preview.addProperty("periodSeconds", t.periodSeconds);
            preview.addProperty("compound", t.compound);
            preview.addProperty("timeMode", t.timeMode);
        }
        if (selected != null) {
            preview.addProperty("timeMode", selected.timeMode);
            preview.addProperty("rateBps", selected.rateBps);
            preview.addProperty("periodSeconds", selected.periodSeconds);
            preview.addProperty("periods", selected.periods);
            preview.addProperty("compound", selected.compound);
        }
        return new Plan(state, preview, currency, take, credit);
    }

    /**
     * Besides building the client view, this settles every stored ledger and normalizes term
     * clocks, then saves the state. Opening or refreshing therefore persists accrued interest.
     */
    private static JsonObject snapshot(ServerPlayer player, Session s, BankDefinition def) {
        State state = read(player, def);
        JsonObject t = tier(player, def);
        BankRelations.Reputation rep = reputation(player, def);
        BankClock.Sample now = BankPlatform.clock(player);
        JsonObject out = new JsonObject();
        out.addProperty("session", s.id);
        out.add("definition", def.root().deepCopy());
        out.addProperty("score", rep.score());
        out.addProperty("relationAvailable", rep.available());
        out.addProperty("tier", t == null ? "" : BankDefinition.text(t, "name", ""));
        out.addProperty("allowed", t != null && BankDefinition.flag(t, "allowed", true));
        out.addProperty("now", now.realTicks());
        JsonObject gui = BankGuiLayout.defaults();
        try {
            JsonObject authored = JsonParser.parseString(
                    ServerJsonStorage.load("gui", BankDefinition.text(def.root(), "gui", "default_bank_gui.json"))
            ).getAsJsonObject();
            // The authored layout is used only when it declares guiType "bank". Any load or parse
            // failure keeps the defaults.
            if (BankDefinition.text(authored, "guiType", "").equals("bank"))
                gui = BankGuiLayout.upgradeDefault(authored);
        } catch (Exception ignored) {
        }
        out.add("gui", gui);
        out.addProperty("entityId", BankPlatform.entityId(s.npc));
        out.addProperty("npcUuid", BankPlatform.id(s.npc).toString());
        out.addProperty("npcName", BankPlatform.name(s.npc));
        JsonArray cash = new JsonArray();
        // Stored currencies come first, followed by the definition's currencies; the set drops
        // duplicates and keeps that order.
        Set<String> ids = new LinkedHashSet<>(state.cash.keySet());
        for (JsonElement e : BankDefinition.array(def.root(), "currencies")) ids.add(e.getAsString());
        for (String id : ids) {
            JsonObject row = new JsonObject();
            row.addProperty("id", id);
            row.addProperty("name", BankCurrencies.name(id));
            BankMath.Ledger account = state.cash.containsKey(id)
                    ? ledger(state, def, id, now, t) : ledger(new State(), def, id, now, t);
            row.addProperty("balance", account.available());
            row.addProperty("rateBps", account.rate);
            row.addProperty("periodSeconds", account.period / 20);
            row.addProperty("timeMode", def.clock().id());
            try {
                row.addProperty("wallet", CurrencyPaymentService.balance(player, payment(id)));
                row.addProperty("available", true);
            } catch (RuntimeException missing) {
                row.addProperty("wallet", 0);
                row.addProperty("available", false);
            }
            cash.add(row);
        }
        out.add("cash", cash);
        JsonArray terms = new JsonArray();
        for (Term term : state.terms) {
            long at = termTime(term, now);
            JsonObject row = GSON.toJsonTree(term).getAsJsonObject();
            // Remaining time is floored at 0 once the term has matured.
            row.addProperty("remainingTicks", Math.max(0L, term.maturity - at));
            terms.add(row);
        }
        out.add("terms", terms);
        DochiPersistentData.get(player).putString(KEY + def.id(), GSON.toJson(state));
        return out;
    }

    private static void checkNpc(ServerPlayer p, LivingEntity n) {
        // Every failed check uses the "session" code, so the client cannot tell which condition
        // failed.
        if (p == null || n == null || !NpcActorRegistry.isNpc(n) || !BankPlatform.alive(p) || !BankPlatform.alive(n) || !BankPlatform.near(p, n)) {
            throw new IllegalArgumentException("session");
        }
        // NPCs with a registered actor must also grant the player runtime access to "bank"; NPCs
        // without one pass on the earlier checks alone.
        NpcActorRegistry.find(n).ifPresent(actor -> {
            if (!actor.access().runtimePermitted(p, "bank")) throw new IllegalArgumentException("session");
        });
    }
}
