// Plain stand-in of the platform's Button: a control that can be clicked.
package kd.bos.form.control;

import java.util.List;

public class Button extends Control {

    public Button(String key, List<String> shown) {
        super(key, shown);
    }
}
