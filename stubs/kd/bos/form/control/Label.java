// Plain stand-in of the platform's Label: a text control.
package kd.bos.form.control;

import java.util.List;

public class Label extends Control {
    private String text;

    public Label(String key, List<String> shown) {
        super(key, shown);
    }

    public void setText(String text) {
        this.text = text;
        shown.add("label " + getKey() + ": " + text);
    }

    public String getText() {
        return text;
    }
}
