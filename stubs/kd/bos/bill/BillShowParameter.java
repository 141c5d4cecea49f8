// Plain stand-in of the platform's BillShowParameter: a form show parameter for one bill.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public Object getPkId() {
        return pkId;
    }

    @Override
    public String toString() {
        return super.toString() + " pk=" + pkId;
    }
}
