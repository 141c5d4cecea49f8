/*
 * Carries the bills to merge and two flags: one decides whether bills are grouped into merged
 * bills, the other whether items within each bill are combined. The outer class has no setters, so
 * the fields are set only through the nested Builder, which writes straight into a single request.
 */
package kd.imc.bdm.common.dto.merge;

import kd.bos.dataentity.entity.DynamicObject;

/** What to merge and how. */
public class MergeRequestDTO {

    private boolean mergeBill;

    private boolean mergeBillDetail;

    private DynamicObject[] bills;

    public boolean isMergeBill() {
        return mergeBill;
    }

    public boolean isMergeBillDetail() {
        return mergeBillDetail;
    }

    public DynamicObject[] getBills() {
        return bills;
    }

    /** Builds a request. */
    public static class Builder {

        /**
         * Each builder owns one request, so every call to build returns that same object, and
         * later setter calls change a request already handed out.
         */
        private final MergeRequestDTO request = new MergeRequestDTO();

        public Builder mergeBill(boolean mergeBill) {
            request.mergeBill = mergeBill;
            return this;
        }

        public Builder mergeBillDetail(boolean mergeBillDetail) {
            request.mergeBillDetail = mergeBillDetail;
            return this;
        }

        public Builder bills(DynamicObject[] bills) {
            request.bills = bills;
            return this;
        }

        public MergeRequestDTO build() {
            return request;
        }
    }
}
