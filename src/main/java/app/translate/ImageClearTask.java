/*
 * Runnable that sets resource 0 on the service's selection image, which leaves the ImageView with
 * no drawable; as a view change it has to run on the UI thread.
 */
package app.translate;

import cn.alrolin.screentranslate.FanyiService;

/**
 * Clears the selection outline shown around a tapped line.
 */
public class ImageClearTask implements Runnable
{
    public final FanyiService service;

    public ImageClearTask(FanyiService service)
    {
        this.service = service;
    }

    @Override
    public void run()
    {
        service.selectionImage.setImageResource(0);
    }
}
