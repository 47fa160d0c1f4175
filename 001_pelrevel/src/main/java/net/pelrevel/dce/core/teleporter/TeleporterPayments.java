/*
 * Checks, describes and charges teleporter costs for one player, reporting each outcome as a
 * message key where "" means success. describe copies problem's verdict into a destination's JSON,
 * along with the amount, provider, name and balance. commit plans a system-inventory debit when
 * that inventory handles the currency and saves a "prepared" receipt file for paid trips. It then
 * runs TeleporterPaymentTransaction with payment, travel and refund steps, records the result, and
 * keeps the file only when the refund failed.
 */
package net.pelrevel.dce.core.teleporter;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.currency.CurrencyPaymentService;
import net.pelrevel.dce.core.currency.CurrencyPaymentSpec;
import net.pelrevel.dce.core.currency.CurrencySystemInventory;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

final class TeleporterPayments {
    private TeleporterPayments() {}

    /**
     * The payment is resolved afresh on each call; problem, describe and commit do not share a
     * result.
     */
    static CurrencyPaymentService.Payment resolve(TeleporterCost cost) {
        return CurrencyPaymentService.resolve(CurrencyPaymentSpec.fromProvider(
                cost.provider(), cost.id(), cost.itemNbt()));
    }

    static String problem(ServerPlayer player, TeleporterCost cost) {
        if (!cost.valid()) return "message.dochi.teleporter.invalid_cost";
        if (cost.isFree()) return "";
        CurrencyPaymentService.Payment payment = resolve(cost);
        if (!payment.valid()) return "message.dochi.teleporter.payment_unavailable";
        return CurrencyPaymentService.canTake(player, payment, cost.amount())
                ? "" : "message.dochi.teleporter.insufficient_funds";
    }

    static void describe(ServerPlayer player, JsonObject destination, TeleporterCost cost) {
        // Amounts and balances go out as decimal strings, e.g. an amount of 1500 becomes "1500".
        destination.addProperty("costFree", cost.isFree());
        destination.addProperty("costAmount", Long.toString(cost.amount()));
        destination.addProperty("costProvider", cost.provider());
        destination.addProperty("costProblem", problem(player, cost));
        if (cost.valid() && !cost.isFree()) {
            CurrencyPaymentService.Payment payment = resolve(cost);
            destination.addProperty("costName", CurrencyPaymentService.displayName(payment));
            destination.addProperty("costBalance", Long.toString(CurrencyPaymentService.balance(player, payment)));
        }
    }

    static String commit(ServerPlayer player, TeleporterCost cost, BooleanSupplier travel) {
        CurrencyPaymentService.Payment payment = resolve(cost);
        // A plan is made whenever the system inventory handles the currency, whether the cost is
        // free or not. A null from planDebit means the debit could not be planned.
        CurrencySystemInventory.Receipt systemReceipt = CurrencySystemInventory.handles(payment)
                ? CurrencySystemInventory.planDebit(player, payment, cost.amount(), ItemStack.EMPTY, 0L)
                : null;
        // For a paid cost, a missing plan ends the trip before any receipt is written or money
        // moves; for a free cost, a null plan is ignored.
        if (!cost.isFree() && CurrencySystemInventory.handles(payment) && systemReceipt == null) {
            return "message.dochi.teleporter.insufficient_funds";
        }
        JsonObject receipt = new JsonObject();
        Path receiptFile = null;
        if (systemReceipt != null) receipt.add("denominations", systemReceipt.description());
        if (!cost.isFree()) {
            receipt.addProperty("player", player.getUUID().toString());
            receipt.add("cost", cost.toJson());
            receipt.addProperty("state", "prepared");
            // The receipt is saved as prepared before any payment step runs, so if writing fails
            // the trip stops with nothing taken.
            try {
                Path directory = DochiEditorPaths.editorRoot().resolve("teleporter_transactions");
                Files.createDirectories(directory);
                // A random UUID after the player's UUID puts each of one player's trips in its own
                // receipt file.
                receiptFile = directory.resolve(player.getUUID() + "-"
                        + UUID.randomUUID() + ".json");
                write(receiptFile, receipt);
            } catch (IOException | RuntimeException error) {
                DochiGameEditorMod.log("Teleporter payment receipt failed: " + error);
                return "message.dochi.teleporter.payment_record_failed";
            }
        }
        // Payment and refund both use the planned receipt when one exists and the currency service
        // otherwise; for a free cost the transaction calls neither.
        TeleporterPaymentTransaction.Result result = new TeleporterPaymentTransaction().commit(cost.isFree(),
                () -> systemReceipt != null ? systemReceipt.commit()
                        : CurrencyPaymentService.take(player, payment, cost.amount()), travel,
                () -> systemReceipt != null ? systemReceipt.refund()
                        : CurrencyPaymentService.refund(player, payment, cost.amount()));
        if (receiptFile != null) {
            // The state becomes the lowercase result name, e.g. REFUND_FAILED is stored as
            // "refund_failed".
            receipt.addProperty("state", result.name().toLowerCase(Locale.ROOT));
            try {
                write(receiptFile, receipt);
                // The receipt stays on disk only when the refund failed and needs recovery.
                if (result != TeleporterPaymentTransaction.Result.REFUND_FAILED) {
                    Files.deleteIfExists(receiptFile);
                }
            } catch (IOException | RuntimeException error) {
                DochiGameEditorMod.log("Teleporter receipt settlement failed; review "
                        + receiptFile + ": " + error);
            }
            if (result == TeleporterPaymentTransaction.Result.REFUND_FAILED) {
                DochiGameEditorMod.log("Teleporter refund requires recovery: " + receiptFile);
            }
        }
        return switch (result) {
            case SUCCESS -> "";
            case PAYMENT_FAILED -> "message.dochi.teleporter.insufficient_funds";
            case TRAVEL_FAILED -> "message.dochi.teleporter.teleport_failed";
            case REFUND_FAILED -> "message.dochi.teleporter.refund_failed";
            case ALREADY_USED -> "message.dochi.teleporter.teleport_failed";
        };
    }

    /**
     * Writes a .tmp sibling, then atomically moves it over the target; the finally block deletes
     * the temp file only if the write or move left it behind. A filesystem without atomic-move
     * support raises an IOException here.
     */
    private static void write(Path file, JsonObject receipt) throws IOException {
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.writeString(temporary, receipt.toString(), StandardCharsets.UTF_8);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }
}
