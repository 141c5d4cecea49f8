/*
 * Holds one red reason of red confirmation bills together with its bill code, read through
 * getBillCode.
 */
package kd.imc.sim.common.constant;

/** Red reasons of red confirmation bills. */
public enum RedConfirmBillRedReasonEnum {
    INVOICE_ERR("01");

    private final String billCode;

    RedConfirmBillRedReasonEnum(String billCode) {
        this.billCode = billCode;
    }

    public String getBillCode() {
        return billCode;
    }
}
