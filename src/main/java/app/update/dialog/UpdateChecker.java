/*
 * Consumes the version-check response as a JSON string, fills an UpdateInfo, and when an update is
 * wanted shows a non-cancellable dialog with the version name and a bulleted change log. The
 * buttons get an UpdateContext whose listener is an UpdateResponder holding this checker and the
 * info, which is how they later reach the UpdateManager and the download details. A failed check
 * reaches the empty onError and shows nothing.
 */
package app.update.dialog;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.alrolin.screentranslate.R;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker implements SingleObserver<String>
{
    public final UpdateManager updater;

    public UpdateChecker(UpdateManager updater)
    {
        this.updater = updater;
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onSuccess(String value)
    {
        UpdateInfo info = new UpdateInfo();

        // A body that fails to parse leaves every field at its default, so requireLevel stays 0
        // and no dialog appears; missing keys read as empty strings or 0.
        try
        {
            JSONObject response = new JSONObject(value);
            info.versionName = response.optString("version_name");
            info.downloadUrl = response.optString("download_url");
            info.patchUrl = response.optString("patch_url");
            info.updateLog = response.optString("update_log");
            info.requireLevel = response.optInt("is_require");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Level 0 ends here without any dialog.
        if (info.requireLevel == 0)
        {
            return;
        }

        UpdateContext context = new UpdateContext(this.updater.activity,new UpdateResponder(this,info));
        View updateView = LayoutInflater.from(this.updater.activity).inflate(R.layout.dialog_update, null);
        TextView versionView = updateView.findViewById(R.id.textView_versionname);
        versionView.setText(info.versionName);
        TextView logView = updateView.findViewById(R.id.textView_updatelog);
        AlertDialog.Builder updateDialogBuilder = new AlertDialog.Builder(context.context);
        updateDialogBuilder.setView(updateView);
        updateDialogBuilder.setCancelable(false);
        updateDialogBuilder.setPositiveButton("更新",new UpdateClickListener(context));

        // Only levels other than 2 get the second button, so at level 2 the only choice is to
        // start the download.
        if(info.requireLevel != 2)
        {
            updateDialogBuilder.setNegativeButton("稍等提示", new CancelClickListener(context));
        }

        //更新日志
        try
        {
            String updateLog = info.updateLog;
            BufferedReader bufferedReader = new BufferedReader(new StringReader(updateLog));
            String line;

            // Each line becomes its own bullet, e.g. "fix crash\nfaster" shows as two bulleted
            // lines; an empty log adds nothing.
            while((line = bufferedReader.readLine()) != null)
            {
                logView.append("• "+ line +"\n");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        updateDialogBuilder.show();
    }

    @Override
    public void onError(Throwable e) {

    }

}
