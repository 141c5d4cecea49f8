// Plain stand-in of the platform's Control: a keyed control that records what it is given on its view.
package kd.bos.form.control;

import java.util.List;

public class Control {
    private final String key;
    /** The view's list of shown lines. */
    protected final List<String> shown;

    public Control(String key, List<String> shown) {
        this.key = key;
        this.shown = shown;
    }

    public String getKey() {
        return key;
    }
}
