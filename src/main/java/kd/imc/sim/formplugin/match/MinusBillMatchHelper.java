/*
 * Builds an unsaved match bill from a negative original bill. It copies the identifying fields and
 * takes the bill's amount, tax and total as the amounts applied for. It starts the matched amounts
 * at zero with an unmatched status, tags the bill with the given batch and deep-copies the item
 * rows.
 */
package kd.imc.sim.formplugin.match;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.constant.table.MatchBillConstant;

/** Builds match bills for negative bills. */
public class MinusBillMatchHelper {

    public static DynamicObject createMatchBillByOriginalBill(DynamicObject bill, String operateBatch) {
        DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
        // The match bill reuses the original bill's id, so each original bill has at most one
        // match bill, found under the same primary key.
        for (String name : new String[]{"id", "billno", "buyername", "invoicetype", "redreason"}) {
            matchBill.set(name, bill.get(name));
        }
        matchBill.set("applyamount", bill.getBigDecimal("invoiceamount"));
        matchBill.set("applytax", bill.getBigDecimal("totaltax"));
        matchBill.set("applytotalamount", bill.getBigDecimal("totalamount"));
        // Nothing is matched yet, so all three matched figures start at zero. They pair with the
        // applied figures set just above, which come from the bill's invoiceamount, totaltax and
        // totalamount.
        for (String name : new String[]{"matchamount", "matchtax", "matchtotalamount"}) {
            matchBill.set(name, BigDecimal.ZERO);
        }
        matchBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.UN_MATCH.getCode());
        matchBill.set("matchbatch", operateBatch);
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        // Items are copied in the source's order into the match bill's entry of the same name, so
        // later matching works on copies and leaves the original bill's rows untouched.
        for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
            DynamicObjectUtil.copyDynamicObject(item, items.addNew(), true, true, true);
        }
        return matchBill;
    }
}
