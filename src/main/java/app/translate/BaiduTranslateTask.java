/*
 * Builds one signed GET request from the service's source and target languages, reads the JSON
 * reply and emits a single string. An error reply becomes an IOException; RxJava passes it to the
 * observer's onError, so TranslateObserver shows the failure hint. build() returns the response
 * synchronously, so subscribe blocks until the reply arrives.
 */
package app.translate;

import app.http.request.GetRequest;

import cn.alrolin.screentranslate.FanyiService;
import cn.alrolin.screentranslate.R;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Translates the text from the service's source to its target language with Baidu's translate
 * API and emits the translated lines joined by newlines.
 */
public class BaiduTranslateTask implements ObservableOnSubscribe<String>
{
    public final FanyiService service;
    public final String text;

    public BaiduTranslateTask(FanyiService service, String text)
    {
        this.service = service;
        this.text = text;
    }

    @Override
    public void subscribe(ObservableEmitter<String> emitter) throws Exception
    {
        String appid = service.getString(R.string.baidu_appid);
        // The salt is the current time in milliseconds, so the sign differs on every call, even
        // for the same text.
        String salt = Long.toString(System.currentTimeMillis());
        // The sign covers appid, the unencoded text, the salt and the key, in that order; the
        // server recomputes it, so a different key makes it refuse the request, as the translate
        // test shows.
        String sign = appid + text + salt + service.getString(R.string.baidu_key);
        byte[] digest = MessageDigest.getInstance("MD5").digest(sign.getBytes(StandardCharsets.UTF_8));

        GetRequest request = new GetRequest("http://api.fanyi.baidu.com/api/trans/vip/translate");
        request.params.paramsMap.put("q", Collections.singletonList(text));
        request.params.paramsMap.put("from", Collections.singletonList(service.srcLang));
        request.params.paramsMap.put("to", Collections.singletonList(service.targetLang));
        request.params.paramsMap.put("appid", Collections.singletonList(appid));
        request.params.paramsMap.put("salt", Collections.singletonList(salt));
        // The 16-byte digest is read as a positive number and printed as 32 lowercase hex digits;
        // the zero padding keeps leading zeros when the digest starts with a zero byte.
        request.params.paramsMap.put("sign", Collections.singletonList(String.format("%032x", new BigInteger(1, digest))));

        JSONObject response = new JSONObject(request.build().body().string());
        if (response.has("error_code"))
        {
            throw new IOException(response.optString("error_code") + " " + response.optString("error_msg"));
        }
        // Each element carries one translated line in dst; with dst values "[jp] Good morning" and
        // "[jp] See you", the loop builds "[jp] Good morning\n[jp] See you".
        JSONArray results = response.getJSONArray("trans_result");
        StringBuilder translation = new StringBuilder();
        for (int i = 0; i < results.length(); i++)
        {
            if (i > 0)
            {
                translation.append("\n");
            }
            translation.append(results.getJSONObject(i).getString("dst"));
        }
        emitter.onNext(translation.toString());
        emitter.onComplete();
    }
}
