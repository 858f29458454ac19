/*
 * Receives the result of AuthorInfoTask and hands it to MainActivity.showWelcome; any failure of
 * the fetch arrives through onError.
 */
package app.translate;

import cn.alrolin.screentranslate.MainActivity;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Shows the welcome text read by AuthorInfoTask, or the default one when it could not be read.
 */
public class ActivityResultObserver implements Observer<String>
{
    public final MainActivity activity;

    public ActivityResultObserver(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onSubscribe(Disposable d)
    {
    }

    @Override
    public void onNext(String welcome)
    {
        MainActivity.showWelcome(activity, welcome);
    }

    @Override
    public void onError(Throwable e)
    {
        // Null asks showWelcome for the default welcome; the welcome test expects that text still
        // to carry exactly one join-group span.
        MainActivity.showWelcome(activity, null);
    }

    @Override
    public void onComplete()
    {
    }
}
