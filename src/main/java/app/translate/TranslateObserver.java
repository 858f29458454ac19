/*
 * Shows BaiduTranslateTask's outcome on the service's output view: a translation replaces the
 * text, and any error is printed and turned into a hint. Since it changes views, it has to observe
 * on the main thread.
 */
package app.translate;

import cn.alrolin.screentranslate.FanyiService;
import cn.alrolin.screentranslate.R;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Puts the translation into the result window, or a failure hint when there is none.
 */
public class TranslateObserver implements Observer<String>
{
    public final FanyiService service;

    public TranslateObserver(FanyiService service)
    {
        this.service = service;
    }

    @Override
    public void onSubscribe(Disposable d)
    {
    }

    @Override
    public void onNext(String translation)
    {
        service.translatedText.setText(translation);
    }

    @Override
    public void onError(Throwable e)
    {
        e.printStackTrace();
        // The text is emptied because a TextView shows its hint only while it has no text; the
        // translate test expects "" together with the hint.
        service.translatedText.setText("");
        service.translatedText.setHint(R.string.translate_failed);
    }

    @Override
    public void onComplete()
    {
    }
}
