/*
 * Holds the update details parsed from the version-check response.
 */
package app.update.dialog;

public class UpdateInfo
{
    public String versionName;
    public String downloadUrl;
    public String patchUrl;
    public String updateLog;
    public int requireLevel; /*0:不更新 1:稍等提示 2:强制更新*/
}
