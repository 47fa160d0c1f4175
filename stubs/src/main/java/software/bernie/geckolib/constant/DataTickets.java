// Stand-in for GeckoLib's DataTickets: typed keys for extra data on an AnimationState.
package software.bernie.geckolib.constant;

public final class DataTickets {
    public static final Ticket<Double> TICK = new Ticket<>("tick", Double.class);

    private DataTickets() {
    }

    public record Ticket<D>(String id, Class<D> type) {
    }
}
