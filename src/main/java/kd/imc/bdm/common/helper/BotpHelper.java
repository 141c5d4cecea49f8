/*
 * Rejects a selection that leaves out any sim_original_bill pushed down from the same upstream
 * bill. It gathers the chosen ids and their non-blank source bill numbers, then queries every bill
 * sharing one of those numbers. It throws a KDBizException listing the bill numbers of those not
 * chosen.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Checks bills pushed down from upstream bills. */
public class BotpHelper {

    public static void checkBillsComplete(DynamicObject[] bills) {
        Set<Long> ids = new HashSet<>(bills.length);
        Set<String> sourceBillNos = new HashSet<>(bills.length);
        for (DynamicObject bill : bills) {
            ids.add(bill.getLong("id"));
            // Bills with a blank source bill number add nothing to the filter, so they are not
            // checked against sibling bills.
            if (StringUtils.isNotBlank(bill.getString("sourcebillno"))) {
                sourceBillNos.add(bill.getString("sourcebillno"));
            }
        }
        List<String> missing = new ArrayList<>();
        for (DynamicObject bill : QueryServiceHelper.query("sim_original_bill", "id,billno",
                new QFilter("sourcebillno", "in", sourceBillNos).toArray())) {
            if (!ids.contains(bill.getLong("id"))) {
                missing.add(bill.getString("billno"));
            }
        }
        // With unchosen siblings B2 and B3, the message ends in "B2,B3".
        if (!missing.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("同一上游单据下推的开票申请单未全部选中，请一并选择：%s",
                    "BotpHelper_0", "imc-bdm-common"), String.join(",", missing)));
        }
    }
}
