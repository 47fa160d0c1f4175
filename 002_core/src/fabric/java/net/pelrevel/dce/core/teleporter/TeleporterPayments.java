/*
 * Checks, describes and charges a teleporter cost through the currency payment service. Each
 * method returns a message key, where an empty string means no problem. commit plans a
 * denomination debit when the inventory system handles the currency. For paid costs it writes a
 * "prepared" receipt file before any money moves, and then runs the charge, the completion and the
 * refund through a payment transaction. Afterwards it records the outcome in the receipt and
 * deletes the file, except when the refund failed.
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
import net.minecraft.class_1799;
import net.minecraft.class_3222;

final class TeleporterPayments {
    private TeleporterPayments() {}

    /**
     * Builds the payment spec from the cost's provider, id and item NBT, and lets the service
     * resolve it.
     */
    static CurrencyPaymentService.Payment resolve(TeleporterCost cost) {
        return CurrencyPaymentService.resolve(
                CurrencyPaymentSpec.fromProvider(cost.provider(), cost.id(), cost.itemNbt()));
    }

    /**
     * Checks run in a fixed order: an invalid cost, then a free cost (no problem), then an
     * unresolvable payment, then the player's balance against the amount.
     */
    static String problem(class_3222 player, TeleporterCost cost) {
        if (!cost.valid()) return "message.dochi.teleporter.invalid_cost";
        if (cost.isFree()) return "";
        CurrencyPaymentService.Payment payment = resolve(cost);
        if (!payment.valid()) return "message.dochi.teleporter.payment_unavailable";
        return CurrencyPaymentService.canTake(player, payment, cost.amount())
                ? "" : "message.dochi.teleporter.insufficient_funds";
    }

    static void describe(
            class_3222 player, JsonObject output, TeleporterCost cost) {
        // These four fields are always written. The name and balance are added only for a valid,
        // paid cost.
        output.addProperty("costFree", cost.isFree());
        // The amount and the balance are written as strings, so the full long value travels as
        // text.
        output.addProperty("costAmount", Long.toString(cost.amount()));
        output.addProperty("costProvider", cost.provider());
        output.addProperty("costProblem", problem(player, cost));
        if (!cost.valid() || cost.isFree()) return;
        CurrencyPaymentService.Payment payment = resolve(cost);
        output.addProperty("costName", CurrencyPaymentService.displayName(payment));
        output.addProperty(
                "costBalance", Long.toString(CurrencyPaymentService.balance(player, payment)));
    }

    static String commit(
            class_3222 player, TeleporterCost cost, BooleanSupplier completion) {
        CurrencyPaymentService.Payment payment = resolve(cost);
        // A plan is made only when the inventory system handles this payment. It is null when that
        // system does not apply or cannot cover the amount.
        CurrencySystemInventory.Receipt denominationReceipt =
                CurrencySystemInventory.handles(payment)
                ? CurrencySystemInventory.planDebit(
                        player, payment, cost.amount(), class_1799.field_8037, 0L) : null;
        // For a paid cost handled by the inventory system, a missing plan means the player cannot
        // pay, so commit stops before writing a receipt.
        if (!cost.isFree() && CurrencySystemInventory.handles(payment)
                && denominationReceipt == null) {
            return "message.dochi.teleporter.insufficient_funds";
        }
        Path record = null;
        JsonObject receipt = new JsonObject();
        if (denominationReceipt != null) {
            receipt.add("denominations", denominationReceipt.description());
        }
        // Only paid costs get a receipt, and it is written before any debit. If the write fails,
        // commit returns payment_record_failed without charging.
        if (!cost.isFree()) {
            receipt.addProperty("player", player.method_5667().toString());
            receipt.add("cost", cost.toJson());
            receipt.addProperty("state", "prepared");
            try {
                Path directory = DochiEditorPaths.editorRoot()
                        .resolve("teleporter_transactions");
                Files.createDirectories(directory);
                // The file name is the player's UUID, a hyphen and a random UUID, so two payments
                // by one player never share a file.
                record = directory.resolve(player.method_5667() + "-" + UUID.randomUUID()
                        + ".json");
                write(record, receipt);
            } catch (IOException | RuntimeException error) {
                DochiGameEditorMod.log("Teleporter payment receipt failed: " + error);
                return "message.dochi.teleporter.payment_record_failed";
            }
        }
        // The take and refund callbacks use the planned denomination receipt when there is one,
        // and otherwise call the payment service with the cost amount.
        TeleporterPaymentTransaction.Result result = new TeleporterPaymentTransaction().commit(
                cost.isFree(),
                () -> denominationReceipt != null
                ? denominationReceipt.commit()
                : CurrencyPaymentService.take(player, payment, cost.amount()),
                completion,
                () -> denominationReceipt != null
                ? denominationReceipt.refund()
                : CurrencyPaymentService.refund(player, payment, cost.amount()));
        if (record != null) {
            // The state becomes the lower-cased result name, for example REFUND_FAILED becomes
            // "refund_failed".
            receipt.addProperty(
                    "state", result.name().toLowerCase(Locale.ROOT));
            try {
                write(record, receipt);
                // A failed refund keeps its receipt on disk for manual recovery.
                if (result != TeleporterPaymentTransaction.Result.REFUND_FAILED) {
                    Files.deleteIfExists(record);
                }
            } catch (IOException | RuntimeException error) {
                DochiGameEditorMod.log(
                        "Teleporter receipt settlement failed; review "
                                + record + ": " + error);
            }
            if (result == TeleporterPaymentTransaction.Result.REFUND_FAILED) {
                DochiGameEditorMod.log("Teleporter refund requires recovery: " + record);
            }
        }
        // Any result not listed here maps to teleport_failed.
        return switch (result) {
            case SUCCESS -> "";
            case PAYMENT_FAILED -> "message.dochi.teleporter.insufficient_funds";
            case REFUND_FAILED -> "message.dochi.teleporter.refund_failed";
            default -> "message.dochi.teleporter.teleport_failed";
        };
    }

    /**
     * Writes the JSON to a sibling ".tmp" file, for example "x.json.tmp", and then moves it over
     * the destination atomically, so the destination holds either the old content or the full new
     * content.
     */
    private static void write(Path destination, JsonObject root) throws IOException {
        Path temporary = destination.resolveSibling(destination.getFileName() + ".tmp");
        try {
            Files.writeString(temporary, root.toString(), StandardCharsets.UTF_8);
            Files.move(
                    temporary, destination, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary file is already gone, so this only cleans up
            // after a failed write or move.
            Files.deleteIfExists(temporary);
        }
    }
}
