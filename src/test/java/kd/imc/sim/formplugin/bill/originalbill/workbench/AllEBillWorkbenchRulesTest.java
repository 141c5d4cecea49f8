/*
 * Checks the refusals and edge cases the workbench jobs rest on: locked or incomplete bills, tax
 * deviations, merge rules and tab choice. It also covers red confirm and blue invoice checks,
 * rollback when a save step fails, query filters, and a remove without an item count. Most cases
 * go through merge, which returns only the messages its own event showed, and shows, which finds
 * one by prefix and text. Failure cases read the store back to check that no match bill was saved
 * and that occupy flags stayed 0.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.PageCache;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.CacheHelper;

/**
 * The rules and error paths that the merge, match, query and remove jobs rest on.
 */
public class AllEBillWorkbenchRulesTest extends WorkbenchTestSupport {

    /**
     * Merges bills without merging their item rows.
     */
    private static final String MERGE = "{\"mergeBill\":true,\"mergeBillDetail\":false}";

    private static List<String> merge(FormView view, String param) {
        // Drains earlier messages so the returned list holds only what this merge event showed.
        view.takeShown();
        view.customEvent("customcontrolap", "bill/mergebill", param);
        return view.takeShown();
    }

    private static boolean shows(List<String> shown, String prefix, String text) {
        return shown.stream().anyMatch(line -> line.startsWith(prefix) && line.contains(text));
    }

    /**
     * Gives null when no row has this id, so tests can assert that nothing was written.
     */
    private static String stored(String entity, Object pk, String field) {
        DynamicObject obj = QueryServiceHelper.queryOne(entity, field, new QFilter("id", "=", pk).toArray());
        return obj == null ? null : obj.getString(field);
    }

    /**
     * The given field (infocode or blueinvoiceno) picks the match target. The blue invoice code is
     * blanked so only the number is looked up, and a single item carries the amounts.
     */
    private static DynamicObject negativeBill(String field, String value, String redReason, String amount, String tax) {
        DynamicObject bill = newBill("乙公司");
        bill.set(field, value);
        bill.set("blueinvoicecode", "");
        bill.set("redreason", redReason);
        return save(addItem(bill, "椅子", amount, tax));
    }

    @Test
    public void mergeRefusesUsedIncompleteAndDeviatingBills() {
        DynamicObject used = saveBill("甲公司", "100", "13");
        DynamicObject otherUser = saveObject("bos_user", "name", "李四");
        // Planting another user's id under the bill's lock key makes the merge refuse the bill,
        // naming that user.
        CacheHelper.put(used.getPkValue() + "workbench", String.valueOf(otherUser.getPkValue()));
        assertTrue(shows(merge(open(used), MERGE), "error: ", "单据[" + used.getString("billno") + "]正在被用户[李四]处理"));

        DynamicObject chosen = newBill("丙公司");
        chosen.set("sourcebillno", "XS-RULE");
        DynamicObject missing = newBill("丙公司");
        // Both bills share a source bill number but only the chosen one is opened. The merge must
        // refuse and name the saved sibling that was left out.
        missing.set("sourcebillno", "XS-RULE");
        save(addItem(missing, "台灯", "100", "13"));
        assertTrue(shows(merge(open(save(addItem(chosen, "台灯", "100", "13"))), MERGE), "error: ", missing.getString("billno")));

        // Each bill's tax is 13.05 on an amount of 100, where 13% gives 13. Merging the two items'
        // details doubles the gap to 0.10, and the test expects the tolerance message.
        FormView merged = open(saveBill("丁公司", "100", "13.05"), saveBill("丁公司", "100", "13.05"));
        assertTrue(shows(merge(merged, "{\"mergeBill\":true,\"mergeBillDetail\":true}"), "message: ", "明细合并后超过税控允许的尾差"));
        // A tax of 12 on 100 is 1 off 13%, and the message comes on a plain merge of a single
        // bill.
        assertTrue(shows(merge(open(saveBill("戊公司", "100", "12")), MERGE), "message: ", "单据存在明细超过税控尾差"));
        // An empty parameter object must end in the generic failure error rather than a merge.
        assertTrue(shows(merge(open(saveBill("己公司", "100", "13")), "{}"), "error: ", "单据处理失败"));
    }

    @Test
    public void mergeRulesDecideGroupsItemsAndTabs() {
        DynamicObject chosenRule = saveObject("bdm_merge_rule_strategy", "name", "按购方合并");
        DynamicObject first = newBill("甲公司");
        first.set("mergerule", saveObject("bdm_merge_rule_strategy", "name", "规则一"));
        DynamicObject second = newBill("甲公司");
        second.set("mergerule", saveObject("bdm_merge_rule_strategy", "name", "规则二"));
        FormView view = open(save(addItem(first, "办公桌", "100", "13")), save(addItem(second, "办公桌", "100", "13")));
        // Each bill carries a different rule, but the rule id in the parameter governs. Both bills
        // fall into one group, and their equal goods merge into one item with num 1 + 1 = 2.
        merge(view, "{\"mergeBill\":true,\"mergeBillDetail\":true,\"mergeRuleId\":" + chosenRule.getPkValue() + "}");
        List<Map<String, Object>> rows = sentData(view, "positive", "positiveBillList");
        assertEquals(1, rows.size());
        List<Map<String, Object>> items = (List<Map<String, Object>>) rows.get(0).get("sim_original_bill_item");
        assertEquals(1, items.size());
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) items.get(0).get("num")));

        DynamicObject zero = newBill("乙公司");
        // The item is negative while the bill's total is forced to zero. The bill must still be
        // counted on the negative tab, with no positive data and the tab cached as negative.
        addItem(zero, "椅子", "-100", "-13").set("totalamount", BigDecimal.ZERO);
        FormView zeroView = open(save(zero));
        merge(zeroView, MERGE);
        assertEquals(1, (int) sentData(zeroView, "negative", "total"));
        assertNull(sentData(zeroView, "positive"));
        assertEquals("negative", zeroView.getPageCache().get("currentTab"));

        FormView mixed = open(saveBill("甲公司", "100", "13"), saveBill("乙公司", "-100", "-13"));
        merge(mixed, MERGE);
        assertEquals(1, (int) sentData(mixed, "negative", "total"));
        // With both a positive and a negative bill, the negative tab still counts one, but no
        // current tab is cached.
        assertNull(mixed.getPageCache().get("currentTab"));
    }

    @Test
    public void redConfirmMustExistAndMatchEveryAmount() {
        // Each case holds the confirm's amount, tax and total, then the expected error. The error
        // text also serves as the confirm number suffix, so the cases do not share a red confirm.
        // The bill itself is -100, -13, -113.
        String[][] cases = {{null, null, null, "对应的红字确认单不存在"}, {"-90", "-13", "-113", "金额不一致"},
            {"-100", "-12", "-113", "税额不一致"}, {"-100", "-13", "-112", "价税合计不一致"}};
        for (String[] c : cases) {
            DynamicObject bill = negativeBill("infocode", "HZ-" + c[3], "02", "-100", "-13");
            DynamicObject redConfirm = c[0] == null ? null : saveObject("sim_red_confirm_bill", "number", "HZ-" + c[3],
                    "occupystatus", "0", "invoiceamount", c[0], "totaltax", c[1], "totalamount", c[2]);
            assertTrue(c[3], shows(merge(open(bill), MERGE), "error: ", c[3]));
            // A refused match must leave no match bill and must not occupy the red confirm.
            assertFalse(QueryServiceHelper.exists("sim_match_bill", bill.getPkValue()));
            if (redConfirm != null) {
                assertEquals("0", stored("sim_red_confirm_bill", redConfirm.getPkValue(), "occupystatus"));
            }
        }
    }

    @Test
    public void failedMatchSaveRollsBack() {
        DynamicObject bill = negativeBill("infocode", "HZ-ROLLBACK", "02", "-100", "-13");
        DynamicObject redConfirm = saveObject("sim_red_confirm_bill", "number", "HZ-ROLLBACK", "occupystatus", "0",
                "invoiceamount", "-100", "totaltax", "-13", "totalamount", "-113");
        FormView view = open(bill);
        // Overrides the page cache so storing the saved match bill ids throws. Every other read
        // and write goes to the view's own cache.
        AllEBillWorkbenchPlugin plugin = new AllEBillWorkbenchPlugin() {
            @Override
            public PageCache getPageCache() {
                return new PageCache() {
                    @Override
                    public void put(String key, String value) {
                        if ("save_matchbillPks".equals(key)) {
                            throw new IllegalStateException("缓存服务不可用");
                        }
                        view.getPageCache().put(key, value);
                    }

                    @Override
                    public void put(Map<String, String> values) {
                        view.getPageCache().put(values);
                    }

                    @Override
                    public String get(String key) {
                        return view.getPageCache().get(key);
                    }
                };
            }
        };
        // The plugin is wired to the view by hand and called directly, because the view's own
        // plugin would use the normal cache.
        plugin.setView(view);
        plugin.customEvent(new CustomEventArgs(view, "customcontrolap", "bill/mergebill", MERGE));
        // The exception text must reach the user as an error.
        assertTrue(view.takeShown().contains("error: 缓存服务不可用"));
        // After the failure, the red confirm must be unoccupied again, and neither a match bill
        // nor a comprehensive status may remain.
        assertEquals("0", stored("sim_red_confirm_bill", redConfirm.getPkValue(), "occupystatus"));
        assertFalse(QueryServiceHelper.exists("sim_match_bill", bill.getPkValue()));
        assertNull(stored("sim_original_bill", bill.getPkValue(), "comprehensivestatus"));
    }

    @Test
    public void blueInvoiceMustBeWhollyReversible() {
        // The columns are red reason, item amount, item tax, the invoice's remaining red amount,
        // its red-able tax, its invoice amount, and the expected error. The case order is: no
        // invoice, 100 against 90 remaining, 13 against 12 red-able tax, and -70 against a 100
        // invoice under reason 01.
        String[][] cases = {{"01", "-100", "-13", null, null, null, "原蓝票不存在"},
            {"02", "-100", "-13", "90", "13", "100", "金额大于蓝票金额"},
            {"02", "-100", "-13", "100", "12", "100", "税额大于蓝票税额"},
            {"01", "-70", "-9.1", "70", "9.1", "100", "暂不支持部分红冲"}};
        for (String[] c : cases) {
            DynamicObject bill = negativeBill("blueinvoiceno", "BLUE-" + c[6], c[0], c[1], c[2]);
            DynamicObject invoice = c[3] == null ? null : saveObject("sim_vatinvoice", "invoiceno", "BLUE-" + c[6], "occupystatus", "0",
                    "remainredamount", c[3], "canredtaxamount", c[4], "invoiceamount", c[5], "totaltax", "13");
            assertTrue(c[6], shows(merge(open(bill), MERGE), "error: ", c[6]));
            assertFalse(QueryServiceHelper.exists("sim_match_bill", bill.getPkValue()));
            if (invoice != null) {
                assertEquals("0", stored("sim_vatinvoice", invoice.getPkValue(), "occupystatus"));
            }
        }
        // A full reversal of 100 and 13 against an invoice with that much left succeeds. It
        // occupies the invoice, saves match target 3, and sets the bill's status to 33, unlike 37
        // for a red confirm.
        DynamicObject bill = negativeBill("blueinvoiceno", "BLUE-OK", "01", "-100", "-13");
        DynamicObject invoice = saveObject("sim_vatinvoice", "invoicecode", "044001", "invoiceno", "BLUE-OK", "occupystatus", "0",
                "remainredamount", "100", "canredtaxamount", "13", "invoiceamount", "100", "totaltax", "13", "totalamount", "113");
        merge(open(bill), MERGE);
        assertEquals("1", stored("sim_vatinvoice", invoice.getPkValue(), "occupystatus"));
        assertEquals("3", stored("sim_match_bill", bill.getPkValue(), "matchtarget"));
        assertEquals("33", stored("sim_original_bill", bill.getPkValue(), "comprehensivestatus"));
    }

    @Test
    public void queryFiltersNarrowThePageAndFailedRemoveSignalsError() {
        DynamicObject wanted = saveBill("甲公司", "100", "13");
        FormView view = open(wanted, saveBill("乙公司", "100", "13"), saveBill("甲方公司", "100", "13"));
        // Dropping the first three characters removes the KP- prefix. The billno filter then
        // excludes the other 甲 buyer, which the buyername filter alone would keep.
        view.customEvent("customcontrolap", "bill/queryBill", "{\"pageIndex\":1,\"pageSize\":10,\"buyername\":\"甲\",\"billno\":\""
                + wanted.getString("billno").substring(3) + "\"}");
        List<Map<String, Object>> bills = sentData(view, "bills");
        assertEquals(1, bills.size());
        assertEquals(wanted.getPkValue(), bills.get(0).get("id"));
        // Total stays 3 although only one row passes the filters.
        assertEquals(3, (int) sentData(view, "total"));
        view.takeShown();
        // This removal passes no itemcount. It must report failure without showing any tip or
        // error.
        view.customEvent("customcontrolap", "bill/removeBill", "{\"id\":\"" + wanted.getPkValue() + "\",\"totalamount\":113}");
        assertEquals(false, sent(view).get("success"));
        assertTrue(view.takeShown().stream().noneMatch(line -> line.startsWith("tip: ") || line.startsWith("error: ")));
    }
}
