package app.lifecycle.dispose;

import com.uber.autodispose.android.lifecycle.LifecycleEventsObservable$ArchLifecycleObserver;

import java.util.Objects;

/**
 * Runnable scheduled when an ArchLifecycleDisposable is disposed off the main thread.
 */
public final class DisposeRunnable implements Runnable {

    /**
     * run() casts this to the lifecycle observer type first, so it must be one at run time.
     */
    public final ArchLifecycleDisposable owner;

    public DisposeRunnable(ArchLifecycleDisposable owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        Objects.requireNonNull((LifecycleEventsObservable$ArchLifecycleObserver) owner).onDispose();
    }
}
