// Plain stand-in of the platform's form view: builds a form from its layout, runs its plug-in and records what it shows.
package kd.bos.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.CustomControl;
import kd.bos.form.control.Label;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormView {
    private final FormShowParameter param;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> shown = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final AbstractFormPlugin plugin;

    /** Reads `/form/<formId>.json`, creates its controls and plug-in, then calls afterCreateNewData. */
    public FormView(FormShowParameter param) {
        this.param = param;
        JSONObject layout = JSON.parseObject(new Scanner(getClass().getResourceAsStream("/form/" + param.getFormId() + ".json"), "UTF-8").useDelimiter("\\A").next());
        for (Object o : layout.getJSONArray("controls")) {
            String key = ((JSONObject) o).getString("key");
            String type = ((JSONObject) o).getString("type");
            controls.put(key, "Label".equals(type) ? new Label(key, shown) : "CustomControl".equals(type) ? new CustomControl(key, shown) : new Button(key, shown));
        }
        try {
            plugin = (AbstractFormPlugin) Class.forName(layout.getString("plugin")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        plugin.setView(this);
        plugin.afterCreateNewData(new EventObject(this));
    }

    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    public PageCache getPageCache() {
        return pageCache;
    }

    public void showTipNotification(String msg) {
        shown.add("tip: " + msg);
    }

    public void showErrorNotification(String msg) {
        shown.add("error: " + msg);
    }

    /**
     * The type argument is ignored and the message is only recorded; the platform's view shows a
     * message box of that type.
     */
    public void showMessage(String msg, String detail, MessageTypes type) {
        shown.add("message: " + msg + " | " + detail);
    }

    /**
     * The form is only recorded, not opened as the platform's view would open it.
     */
    public void showForm(FormShowParameter form) {
        shownForms.add(form);
        shown.add("form: " + form);
    }

    public void customEvent(String key, String eventName, String eventArgs) {
        plugin.customEvent(new CustomEventArgs(this, key, eventName, eventArgs));
    }

    public void click(String key) {
        plugin.click(new EventObject(controls.get(key)));
    }

    /** The lines recorded since the last call, in order. */
    public List<String> takeShown() {
        List<String> lines = new ArrayList<>(shown);
        shown.clear();
        return lines;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }
}
