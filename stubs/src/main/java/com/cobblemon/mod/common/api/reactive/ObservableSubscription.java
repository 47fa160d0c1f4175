// Stand-in for Cobblemon's ObservableSubscription: one subscriber of an observable.
package com.cobblemon.mod.common.api.reactive;

import java.util.function.Consumer;

public class ObservableSubscription<T> {
    /**
     * Stored but never read in this stub, which has no unsubscribe; Cobblemon's subscription can
     * remove itself from this observable.
     */
    private final SimpleObservable<T> observable;
    private final Consumer<T> handler;

    public ObservableSubscription(SimpleObservable<T> observable, Consumer<T> handler) {
        this.observable = observable;
        this.handler = handler;
    }

    public void handle(T value) {
        handler.accept(value);
    }
}
