// Plain stand-in of the platform's CustomControl: a control that is sent data.
package kd.bos.form.control;

import com.alibaba.fastjson.JSON;

import java.util.List;

public class CustomControl extends Control {
    private Object data;

    public CustomControl(String key, List<String> shown) {
        super(key, shown);
    }

    public void setData(Object data) {
        this.data = data;
        shown.add("control " + getKey() + ": " + JSON.toJSONString(data));
    }

    public Object getData() {
        return data;
    }
}
