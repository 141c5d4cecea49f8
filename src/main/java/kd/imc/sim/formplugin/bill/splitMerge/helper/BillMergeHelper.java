/*
 * Groups original bills into merged bills, then combines or keeps their items, recording which
 * source bill went into which result. With mergeBill, bills sharing merge rule id, buyer name,
 * invoice type and total-amount sign form one group; otherwise each bill is its own group, keyed
 * by primary key. A group of one is returned unchanged. A larger group becomes a new
 * sim_original_bill copied from its first bill, with the three header totals summed and the other
 * bills' items appended. mergeDetail then folds items and throws a MsgException when an item's tax
 * deviation exceeds 0.06.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/** Merges original bills by their merge rule and holds every item to the tax-control deviation. */
public class BillMergeHelper {

    private static final String ITEM = "sim_original_bill_item";

    /**
     * Largest absolute tax deviation an item may keep; exactly 0.06 still passes.
     */
    private static final BigDecimal TAX_CONTROL = new BigDecimal("0.06");

    public MergeResponseDTO mergeBill(MergeRequestDTO request) {
        MergeResponseDTO response = new MergeResponseDTO();
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject bill : request.getBills()) {
            // Rule 5, buyer A, type 007 and total 120.00 give the key "5|A|007|1". A negative
            // total gives -1 and a zero total gives 0, so bills of different signs fall into
            // different groups.
            String key = request.isMergeBill() ? DynamicObjectUtil.getDynamicObjectLongValue(bill.get("mergerule")) + "|"
                    + bill.getString("buyername") + "|" + bill.getString("invoicetype") + "|"
                    + bill.getBigDecimal("totalamount").signum() : String.valueOf(bill.getPkValue());
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(bill);
        }
        for (List<DynamicObject> group : groups.values()) {
            // The first bill is the template and, in a group of one, the result itself, keeping
            // its own id and number.
            DynamicObject target = group.get(0);
            if (group.size() > 1) {
                target = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
                // The new bill keeps its own id and takes the first bill's non-null fields and
                // items, including its bill number.
                DynamicObjectUtil.copyDynamicObject(group.get(0), target, false, true, true);
                // Header totals are summed over the whole group, first bill included.
                for (String name : new String[]{"totalamount", "invoiceamount", "totaltax"}) {
                    target.set(name, group.stream().map(bill -> bill.getBigDecimal(name)).reduce(BigDecimal.ZERO, BigDecimal::add));
                }
                // The first bill's items came along with the copy, so only the other bills' items
                // are appended here.
                for (DynamicObject bill : group.subList(1, group.size())) {
                    for (DynamicObject item : bill.getDynamicObjectCollection(ITEM)) {
                        DynamicObjectUtil.copyDynamicObject(item, target.getDynamicObjectCollection(ITEM).addNew(), false, true, true);
                    }
                }
            }
            List<String> billNos = new ArrayList<>(group.size());
            for (DynamicObject bill : group) {
                BillRelationDTO relation = new BillRelationDTO();
                relation.setsBillId(bill.getLong("id"));
                // In a merged group, every relation points to the new bill's id.
                relation.settBillId(target.getLong("id"));
                response.getRelations().add(relation);
                billNos.add(bill.getString("billno"));
            }
            // A later result with the same bill number would replace an earlier list here.
            response.getBillNoMap().put(target.getString("billno"), billNos);
            mergeDetail(target, request.isMergeBillDetail());
            response.getBills().add(target);
        }
        return response;
    }

    /**
     * With isMergeDetail, items with equal goods name, specification, unit, price and tax rate
     * collapse into the first such item, summing the quantity, amount, tax and remaining fields.
     * Price and rate are normalized first, so 10.50 and 10.5 match. Without it, each item gets its
     * own index key and none combine.
     */
    private void mergeDetail(DynamicObject bill, boolean isMergeDetail) {
        DynamicObjectCollection items = bill.getDynamicObjectCollection(ITEM);
        Map<String, DynamicObject> itemMap = new LinkedHashMap<>();
        Set<String> mergedKeys = new HashSet<>();
        for (DynamicObject item : items) {
            String key = isMergeDetail ? item.getString("goodsname") + "|" + item.getString("specification") + "|"
                    + item.getString("unit") + "|" + item.getBigDecimal("price").stripTrailingZeros().toPlainString() + "|"
                    + item.getBigDecimal("taxrate").stripTrailingZeros().toPlainString() : String.valueOf(itemMap.size());
            DynamicObject same = itemMap.putIfAbsent(key, item);
            if (same != null) {
                for (String name : new String[]{"num", "amount", "tax", "taxamount", "remainvalidnum", "remainvalidamount", "remainvalidtax"}) {
                    // Sums into the first item in place; that object stays in the collection
                    // rebuilt below.
                    same.set(name, same.getBigDecimal(name).add(item.getBigDecimal(name)));
                }
                mergedKeys.add(key);
            }
        }
        // The collection is rebuilt from the kept items, in first-seen order.
        items.clear();
        items.addAll(itemMap.values());
        for (Map.Entry<String, DynamicObject> entry : itemMap.entrySet()) {
            DynamicObject item = entry.getValue();
            // For example, a combined amount of 200.00 at 0.13 with tax 25.90 gives |26.00 −
            // 25.90| = 0.10, which is above 0.06 and throws.
            BigDecimal deviation = item.getBigDecimal("amount").multiply(item.getBigDecimal("taxrate"))
                    .setScale(2, RoundingMode.HALF_UP).subtract(item.getBigDecimal("tax")).abs();
            if (deviation.compareTo(TAX_CONTROL) > 0) {
                // The error code distinguishes items made by combining from items left as they
                // were.
                throw new MsgException(mergedKeys.contains(entry.getKey()) ? "mergeMoreThanTaxControl" : "moreThanTaxControl",
                        String.format(ResManager.loadKDString("单据编号:[%1$s]，商品[%2$s]的税额尾差为%3$s，超过税控允许的0.06。",
                                "BillMergeHelper_0", "imc-sim-service"), bill.getString("billno"), item.getString("goodsname"), deviation));
            }
        }
    }
}
