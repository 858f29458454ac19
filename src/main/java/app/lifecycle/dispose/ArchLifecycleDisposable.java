package app.lifecycle.dispose;

import android.os.Looper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ArchLifecycleDisposable implements Disposable {
    public final AtomicBoolean disposed = new AtomicBoolean();

    @Override
    public final boolean isDisposed() {
        return disposed.get();
    }

    @Override
    public final void dispose() {
        // compareAndSet lets only the first call to dispose() get past this check; later or concurrent
        // calls do nothing.
        if (disposed.compareAndSet(false, true)) {
            if (mainThread()) {
                onDispose();
            } else {
                AndroidSchedulers.mainThread().scheduleDirect(new DisposeRunnable(this));
            }
        }
    }

    /**
     * The disposal itself, run once on the main thread.
     */
    protected abstract void onDispose();

    /**
     * True when the current thread's looper is the main looper; a thread with no looper gets null,
     * so false.
     */
    private boolean mainThread() {
        try {
            return Looper.myLooper() == Looper.getMainLooper();
        } catch (Exception e) {
            throw Exceptions.propagate(e);
        }
    }
}
