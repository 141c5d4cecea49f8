// Plain stand-in of the platform's AbstractFormPlugin: a form plug-in with its view and empty event methods.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.FormView;
import kd.bos.form.PageCache;
import kd.bos.form.events.CustomEventArgs;

public class AbstractFormPlugin {
    private FormView view;

    public FormView getView() {
        return view;
    }

    public PageCache getPageCache() {
        return view.getPageCache();
    }

    public void setView(FormView view) {
        this.view = view;
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void customEvent(CustomEventArgs e) {
    }

    /** The event's source is the control clicked. */
    public void click(EventObject evt) {
    }
}
