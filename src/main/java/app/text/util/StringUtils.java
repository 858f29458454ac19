/*
 * Small string helpers: most append to a StringBuilder passed in by the caller, which they modify,
 * and return its full contents as a String, while the concat variants join with plain +.
 */
package app.text.util;

import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.umeng.commonsdk.debug.UMLogUtils;

import org.xmlpull.v1.XmlPullParser;

/**
 * 把所有String有关的方法集中到这里
 */
public class StringUtils {

    /**
     * Appends the view, its adapter, layout manager and context, each through its string form,
     * after a leading space.
     */
    public static String appendExceptionLabel(RecyclerView src, StringBuilder builder) {
        builder.append(" ").append(src).append(", adapter:").append(src.getAdapter()).append(", layout:").append(src.getLayoutManager()).append(", context:").append(src.getContext());
        return builder.toString();
    }



    public static String concatInt(String src, int dst) {
        return src+dst;
    }

    public static String concat(String src, String dst) {
        return src+dst;
    }

    public static String concat3(String src , String dst,String dst2) {
        return src+dst+dst2;
    }

    public static String appendUrl(String uri, StringBuilder builder) {
        builder.append(UMLogUtils.makeUrl(uri));
        return builder.toString();
    }

    public static String appendTwo(StringBuilder builder, String src, String dst) {
        builder.append(src);
        builder.append(dst);
        return builder.toString();
    }

    public static String appendPosition(XmlPullParser src, StringBuilder builder, String dst) {
        builder.append(src.getPositionDescription());
        builder.append(dst);
        return builder.toString();
    }


    /**
     * Starts a builder with src; a null src appends the text "null".
     */
    public static StringBuilder newBuilder(String src) {
        return new StringBuilder().append(src);
    }



    /**
     * Logs the message and the throwable's string form joined with no separator, so no stack trace
     * is written.
     */
    public static void logError(String error, Throwable throwable, String TAG) {
        Log.e(TAG, error + throwable);
    }
}
