// Stand-in for Cobblemon's SimpleObservable: subscribers called in order on each emitted value.
package com.cobblemon.mod.common.api.reactive;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class SimpleObservable<T> {
    private final List<ObservableSubscription<T>> subscriptions = new CopyOnWriteArrayList<>();

    public ObservableSubscription<T> subscribe(Consumer<T> handler) {
        ObservableSubscription<T> subscription = new ObservableSubscription<>(this, handler);
        subscriptions.add(subscription);
        return subscription;
    }

    @SafeVarargs
    public final void emit(T... values) {
        for (T value : values) {
            for (ObservableSubscription<T> subscription : subscriptions) subscription.handle(value);
        }
    }
}
