/*
 * Runs one pay, travel and refund sequence per instance. A runtime exception in any step counts as
 * that step failing, and a second commit returns ALREADY_USED.
 */
package net.pelrevel.dce.core.teleporter;

import java.util.function.BooleanSupplier;

public final class TeleporterPaymentTransaction {
    public enum Result { SUCCESS, PAYMENT_FAILED, TRAVEL_FAILED, REFUND_FAILED, ALREADY_USED }

    private boolean used;

    public Result commit(boolean free, BooleanSupplier payment, BooleanSupplier teleport, BooleanSupplier refund) {
        if (used) return Result.ALREADY_USED;
        used = true;
        if (!free && !attempt(payment)) return Result.PAYMENT_FAILED;
        if (attempt(teleport)) return Result.SUCCESS;
        // The refund runs only for a paid trip whose travel failed; a free trip reports
        // TRAVEL_FAILED directly.
        return !free && !attempt(refund) ? Result.REFUND_FAILED : Result.TRAVEL_FAILED;
    }

    private static boolean attempt(BooleanSupplier operation) {
        try {
            return operation.getAsBoolean();
        } catch (RuntimeException error) {
            return false;
        }
    }
}
