/*
 * Runs a blocking GET when subscribed, emits the response body as the welcome text and completes.
 * Because subscribe may throw, RxJava passes a network or read failure to the observer's onError.
 */
package app.translate;

import app.http.request.GetRequest;

import cn.alrolin.screentranslate.MainActivity;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/**
 * Reads the welcome text from the update server.
 */
public class AuthorInfoTask implements ObservableOnSubscribe<String>
{
    public final MainActivity activity;

    public AuthorInfoTask(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void subscribe(ObservableEmitter<String> emitter) throws Exception
    {
        GetRequest request = new GetRequest("http://www.updates.example/update/author_info.php");
        // The body is emitted unchanged; an empty body emits an empty string.
        emitter.onNext(request.build().body().string());
        emitter.onComplete();
    }
}
