/*
 * A mutable holder linking one source bill id to the id and number of the bill it turned into; the
 * merge helper sets the two ids, and the workbench reads lists of these back from JSON.
 */
package kd.imc.bdm.common.dto;

/** Links a source bill to the bill it became. */
public class BillRelationDTO {

    private Long sBillId;

    private Long tBillId;

    private String tBillNo;

    public Long getsBillId() {
        return sBillId;
    }

    public void setsBillId(Long sBillId) {
        this.sBillId = sBillId;
    }

    public Long gettBillId() {
        return tBillId;
    }

    public void settBillId(Long tBillId) {
        this.tBillId = tBillId;
    }

    public String gettBillNo() {
        return tBillNo;
    }

    public void settBillNo(String tBillNo) {
        this.tBillNo = tBillNo;
    }
}
