/*
 * Holds four red reasons, each with a code and a description. The lookup scans them for a matching
 * code and returns the description localized under a key built from the ordinal, or an empty
 * string when nothing matches.
 */
package kd.imc.bdm.common.constant.table;

import kd.bos.dataentity.resource.ResManager;

/** Red reasons of the electronic invoice service. */
public enum RedReasonEnum {
    INVOICE_ERR("01", "开票有误"), SALES_RETURN("02", "销货退回"), SERVICE_STOP("03", "服务中止"), SALES_DISCOUNT("04", "销售折让");

    private final String code;

    private final String description;

    RedReasonEnum(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public static String getDescriptionByEleTypeCode(String code) {
        for (RedReasonEnum reason : values()) {
            if (reason.code.equals(code)) {
                // The resource key depends on the declaration order, so reordering the constants
                // changes the key each one uses.
                return ResManager.loadKDString(reason.description, "RedReasonEnum_" + reason.ordinal(), "imc-bdm-common");
            }
        }
        return "";
    }
}
