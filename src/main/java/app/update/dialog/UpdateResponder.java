/*
 * Carries the UpdateChecker, and through it the UpdateManager, together with the parsed UpdateInfo
 * for the dialog's button handlers.
 */
package app.update.dialog;

public class UpdateResponder implements UpdateContext.UpdateContextListener
{
    public final UpdateChecker checker;
    public final UpdateInfo info;

    public UpdateResponder(UpdateChecker checker,UpdateInfo info)
    {
        this.checker = checker;
        this.info = info;
    }
}
