package com.uber.autodispose.android.lifecycle;

import app.lifecycle.dispose.ArchLifecycleDisposable;

/**
 * Stand-in for AutoDispose's lifecycle observer type, which no registry serves at a usable
 * version: the observer that DisposeRunnable casts to. A caller extends it and implements
 * onDispose.
 */
public abstract class LifecycleEventsObservable$ArchLifecycleObserver extends ArchLifecycleDisposable {
}
