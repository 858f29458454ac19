package app.lifecycle.dispose;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ArchLifecycleDisposable implements d.a.j.b_2 {
    public final AtomicBoolean disposed = new AtomicBoolean();

    public final boolean j() {
        return disposed.get();
    }

    @Override
    public final void e() {
        // compareAndSet lets only the first call to e() get past this check; later or concurrent
        // calls do nothing.
        if (disposed.compareAndSet(false, true)) {
            int flags = LifecycleConstants.NO_FLAG;
            boolean onMainThread = mainThread();
            if (onMainThread) {
                throw null;
            }
            d.a.i.a.a_2.a().b(new DisposeRunnable(this));
        }
    }

    /**
     * True when the current thread's looper is the main looper; a thread with no looper gets null,
     * so false.
     */
    private boolean mainThread() {
        try {
            return Looper.myLooper() == Looper.getMainLooper();
        } catch (Exception e) {
            throw d.a.l.h.a_2.a(e);
        }
    }
}
