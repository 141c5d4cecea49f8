/*
 * Drives the workbench form through one test per action: opening, paging, removing, showing a
 * bill, caching the merge rule, the next-step button, merging, and listing match targets. Each
 * test saves bills through the support helpers and opens a view over their ids. It then fires a
 * custom event on customcontrolap or clicks a button, and reads back labels, the data sent to that
 * control, the page cache, the shared cache or stored records. Shown messages collect as prefixed
 * strings and are drained by takeShown, so a test drains them before the step it checks.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillTabCustomEvent;

/**
 * One test per job of the workbench, through the plug-in and its custom events.
 */
public class AllEBillWorkbenchJobsTest extends WorkbenchTestSupport {

    @Test
    public void openShowsCountTotalAndItems() {
        // The first bill totals 113 over one item. The second has two items, -50.005 - 6.5 =
        // -56.505 and 10 + 1.3 = 11.3, totalling -45.205. So the labels expect 2 bills, 3 items,
        // and 113 - 45.205 = 67.795 shown to two places as 67.80.
        FormView view = open(saveBill("甲公司", "100", "13"), save(addItem(saveBill("乙公司", "-50.005", "-6.5"), "椅子", "10", "1.3")));
        assertEquals("2", label(view, "billcountlabel"));
        assertEquals("67.80", label(view, "totalamountlabel"));
        assertEquals("3", label(view, "itemcountlabel"));
    }

    @Test
    public void queryBillPagesTheChosenBills() {
        DynamicObject rule = saveObject("bdm_merge_rule_strategy", "name", "按购方合并");
        DynamicObject first = newBill("甲公司");
        first.set("mergerule", rule);
        FormView view = open(save(addItem(first, "办公桌", "100", "13")), saveBill("乙公司", "100", "13"), saveBill("丙公司", "100", "13"));
        // Page 2 with size 2 over three bills holds only the third, while total stays 3 and
        // totalPage is 2 (three rows, two per page, rounded up).
        view.customEvent("customcontrolap", "bill/queryBill", "{\"pageIndex\":2,\"pageSize\":2}");
        List<Map<String, Object>> bills = sentData(view, "bills");
        assertEquals(1, bills.size());
        assertEquals("丙公司", bills.get(0).get("buyername"));
        assertEquals(3, (int) sentData(view, "total"));
        assertEquals(2, (int) sentData(view, "totalPage"));
        view.customEvent("customcontrolap", "bill/queryBill", "{\"pageIndex\":1,\"pageSize\":2}");
        bills = sentData(view, "bills");
        // On page one the row at index 1 is expected to carry the saved rule's name under
        // mergerulename.
        assertEquals("按购方合并", bills.get(1).get("mergerulename"));
    }

    @Test
    public void removeBillLowersLabelsAndKeepsTheLast() {
        DynamicObject kept = saveBill("甲公司", "100", "13");
        DynamicObject removed = saveBill("乙公司", "50", "6.5");
        FormView view = open(kept, removed);
        // The removed bill totals 50 + 6.5 = 56.5. The payload passes that total and its item
        // count, and the labels drop from 2 bills, 169.50 and 2 items to 1, 113.00 and 1.
        view.customEvent("customcontrolap", "bill/removeBill", "{\"id\":\"" + removed.getPkValue() + "\",\"totalamount\":56.5,\"itemcount\":1}");
        assertEquals("1", label(view, "billcountlabel"));
        assertEquals("113.00", label(view, "totalamountlabel"));
        assertEquals("1", label(view, "itemcountlabel"));
        assertEquals(true, sent(view).get("success"));
        // Drains the messages of the first removal so the next assertion sees only the refusal
        // tip.
        view.takeShown();
        view.customEvent("customcontrolap", "bill/removeBill", "{\"id\":\"" + kept.getPkValue() + "\",\"totalamount\":113,\"itemcount\":1}");
        // Removing the last remaining bill is refused with a tip, and success is false.
        assertEquals("tip: 请至少保留一个开票申请单！", view.takeShown().get(0));
        assertEquals(false, sent(view).get("success"));
    }

    @Test
    public void showOriginalBillOpensItReadOnly() {
        DynamicObject bill = saveBill("甲公司", "100", "13");
        FormView view = open(bill);
        view.customEvent("customcontrolap", "bill/showOriginalBill", String.valueOf(bill.getPkValue()));
        // Showing a bill opens one BillShowParameter for sim_original_bill. Its pk is the string
        // form of the id, and it opens read-only in a new main tab.
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("sim_original_bill", shown.getFormId());
        assertEquals(String.valueOf(bill.getPkValue()), shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        view.takeShown();
        view.customEvent("customcontrolap", "bill/showOriginalBill", " ");
        view.customEvent("customcontrolap", "bill/showOriginalBill", "999999999");
        // A blank id and an id with no stored bill each show the same not-found tip once, so
        // exactly two copies are expected.
        assertEquals(Collections.nCopies(2, "tip: 查无此单据。"), view.takeShown());
    }

    @Test
    public void changeMergeRuleIsCached() {
        FormView view = open(saveBill("甲公司", "100", "13"));
        view.customEvent("customcontrolap", "bill/changeMergeRule", "{\"mergeRuleId\":7}");
        // The raw parameter string is stored unparsed, under the event name as key.
        assertEquals("{\"mergeRuleId\":7}", view.getPageCache().get("bill/changeMergeRule"));
    }

    @Test
    public void nextStepSendsThePositiveFirstPage() {
        FormView view = open(saveBill("甲公司", "100", "13"));
        view.click("btnnext");
        // The method name is checked verbatim, as the client receives it. The data asks for page 1
        // of the positive tab.
        assertEquals("bill/nextSetp", sent(view).get("method"));
        assertEquals("positive", sentData(view, "currentTab"));
        assertEquals(1, (int) sentData(view, "pageIndex"));
        // A workbench opened over no bills must refuse the next step with a tip.
        FormView empty = open();
        empty.click("btnnext");
        assertTrue(empty.takeShown().contains("tip: 当前无可开票单据，请退出工作台重新选取单据"));
    }

    @Test
    public void mergeBillMergesPositiveBills() {
        DynamicObject first = saveBill("甲公司", "100", "13");
        DynamicObject second = saveBill("甲公司", "50", "6.5");
        FormView view = open(first, second);
        // Two bills of the same buyer, 113 and 56.5, merge into one positive row of 169.5. With
        // mergeBillDetail false, both item rows are kept apart. The merged amount label shows 100
        // + 50 = 150.00, the sum without tax.
        view.customEvent("customcontrolap", "bill/mergebill", "{\"mergeBill\":true,\"mergeBillDetail\":false}");
        List<Map<String, Object>> rows = sentData(view, "positive", "positiveBillList");
        assertEquals(1, rows.size());
        assertEquals(0, new BigDecimal("169.5").compareTo((BigDecimal) rows.get(0).get("totalamount")));
        assertEquals(2, ((List<?>) rows.get(0).get("sim_original_bill_item")).size());
        assertEquals("1", label(view, "mergebillcountlabel"));
        assertEquals("150.00", label(view, "mergetotalamountlabel"));
        // Merging records the current user (set to 1 before each test) against the bill's id plus
        // the workbench suffix in the shared cache. RulesTest relies on that entry when it plants
        // another user's id.
        assertEquals("1", CacheHelper.get(first.getPkValue() + "workbench"));
    }

    @Test
    public void mergeBillMatchesNegativeBillToRedConfirm() {
        // A negative bill whose infocode equals the red confirm number, with amounts -100, -13 and
        // -113 equal on both sides, must match fully.
        DynamicObject bill = newBill("乙公司");
        bill.set("infocode", "HZ-008");
        save(addItem(bill, "椅子", "-100", "-13"));
        DynamicObject redConfirm = saveObject("sim_red_confirm_bill", "number", "HZ-008", "occupystatus", "0",
                "invoiceamount", new BigDecimal("-100"), "totaltax", new BigDecimal("-13"), "totalamount", new BigDecimal("-113"));
        FormView view = open(bill);
        view.customEvent("customcontrolap", "bill/mergebill", "{\"mergeBill\":true,\"mergeBillDetail\":false}");
        List<Map<String, Object>> rows = sentData(view, "negative", "negativeBillList");
        assertEquals("100.00%", rows.get(0).get("matchpercent"));
        assertEquals("HZ-008", ((List<Map<String, Object>>) rows.get(0).get("invoiceOrRedConfirm")).get(0).get("number"));
        // With only negative bills, the current tab is cached as negative; RulesTest checks that a
        // mixed set leaves it unset.
        assertEquals("negative", view.getPageCache().get("currentTab"));
        assertEquals("-100.00", label(view, "matchbillamountlabel"));
        // The merge is expected to persist several records. These are a match bill under the
        // original bill's id with status 1, the red confirm occupied (0 to 1), the bill's
        // comprehensive status 37, and a relation row from the bill's id to its billno.
        assertEquals("1", QueryServiceHelper.queryOne("sim_match_bill", "matchstatus",
                new QFilter("id", "=", bill.getPkValue()).toArray()).getString("matchstatus"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", "occupystatus",
                new QFilter("id", "=", redConfirm.getPkValue()).toArray()).getString("occupystatus"));
        assertEquals("37", QueryServiceHelper.queryOne("sim_original_bill", "comprehensivestatus",
                new QFilter("id", "=", bill.getPkValue()).toArray()).getString("comprehensivestatus"));
        assertEquals(bill.getString("billno"), QueryServiceHelper.queryOne("sim_matchbill_relation", "tbillno",
                new QFilter("sbillid", "=", bill.getPkValue()).toArray()).getString("tbillno"));
    }

    @Test
    public void handleMatchBillListsEachInvoiceAndConfirmOnce() {
        saveObject("sim_red_confirm_bill", "number", "HZ-009", "redreason", "02", "originalinvoiceno", "B-9");
        DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
        matchBill.set("invoicetype", "081");
        // Two items cite the same original invoice B-1 and the same red confirm HZ-009, yet the
        // result must list each just once, giving 2 rows.
        for (int i = 0; i < 2; i++) {
            DynamicObject item = matchBill.getDynamicObjectCollection("sim_original_bill_item").addNew();
            item.getDynamicObjectCollection("subentryentity").addNew().set("oriinvoiceno", "B-1");
            item.getDynamicObjectCollection("confirmsubentryentity").addNew().set("confirminfocode", "HZ-009");
        }
        List<Map<String, Object>> rows = new AllEBillTabCustomEvent().handleMatchBill(matchBill, false);
        assertEquals(2, rows.size());
        Map<String, Object> invoiceRow = rows.stream().filter(row -> "B-1".equals(row.get("originalinvoiceno"))).findFirst().get();
        assertEquals("电子发票（增值税专用发票）", invoiceRow.get("invoicetype"));
        Map<String, Object> confirmRow = rows.stream().filter(row -> "HZ-009".equals(row.get("number"))).findFirst().get();
        // The confirm row takes its original invoice number and red reason from the stored red
        // confirm bill. The reason code 02 is expected to show as its name.
        assertEquals("B-9", confirmRow.get("originalinvoiceno"));
        assertEquals("销货退回", confirmRow.get("redreason"));
    }
}
