/*
 * Provides the fixtures for both workbench test classes. It sets the current user before each test
 * and builds original bills whose totals are summed from the items added. It also saves other
 * entities from name and value pairs, opens the workbench form over a set of bill ids, and reads
 * labels and the data last sent to the custom control. Bills built with newBill and addItem are
 * unsaved until passed to save, and open hands the form only their ids.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.CustomControl;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * Opens the workbench as the platform does, over bills that each test saves into the store.
 */
public abstract class WorkbenchTestSupport {

    @Before
    public void setCurrentUser() {
        // Merging records this user id against each bill in the shared cache, and JobsTest checks
        // for 1.
        RequestContext.get().setUserId("1");
    }

    /** A new bill of this buyer with no items yet; the item amounts add up into its totals. */
    protected static DynamicObject newBill(String buyerName) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        // The bill number is KP- followed by the id, which RulesTest strips by its first three
        // characters to filter on.
        bill.set("billno", "KP-" + bill.getPkValue());
        bill.set("buyername", buyerName);
        bill.set("invoicetype", "081");
        bill.set("originbillseq", String.valueOf(bill.getPkValue()));
        return bill;
    }

    /**
     * Totals accumulate, relying on unset totals reading as zero. Example: amount -50.005 and tax
     * -6.5 give num -1 (the sign), price 50.005, taxamount -56.505, and add those to the bill's
     * three totals.
     */
    protected static DynamicObject addItem(DynamicObject bill, String goodsName, String amount, String tax) {
        BigDecimal itemAmount = new BigDecimal(amount);
        BigDecimal itemTax = new BigDecimal(tax);
        DynamicObject item = bill.getDynamicObjectCollection("sim_original_bill_item").addNew();
        item.set("goodsname", goodsName);
        item.set("price", itemAmount.abs());
        item.set("taxrate", new BigDecimal("0.13"));
        // Each item counts as one unit of its amount's sign, so merging two equal items with
        // details gives num 2.
        item.set("num", BigDecimal.valueOf(itemAmount.signum()));
        item.set("amount", itemAmount);
        item.set("tax", itemTax);
        item.set("taxamount", itemAmount.add(itemTax));
        // Remaining valid quantity, amount and tax start equal to the item's full values.
        item.set("remainvalidnum", item.get("num"));
        item.set("remainvalidamount", item.get("taxamount"));
        item.set("remainvalidtax", itemTax);
        bill.set("invoiceamount", bill.getBigDecimal("invoiceamount").add(itemAmount));
        bill.set("totaltax", bill.getBigDecimal("totaltax").add(itemTax));
        bill.set("totalamount", bill.getBigDecimal("totalamount").add(itemAmount).add(itemTax));
        return bill;
    }

    protected static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    protected static DynamicObject saveBill(String buyerName, String amount, String tax) {
        return save(addItem(newBill(buyerName), "办公桌", amount, tax));
    }

    protected static DynamicObject saveObject(String entity, Object... nameValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Arguments alternate name, value. An odd count fails with ArrayIndexOutOfBoundsException
        // before anything is saved.
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        return save(obj);
    }

    protected static FormView open(DynamicObject... bills) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("sim_allebill_workbench");
        // With no bills the list is empty, which the next-step test uses for an empty workbench.
        param.setCustomParam("pks", Arrays.stream(bills).map(DynamicObject::getPkValue).collect(Collectors.toList()));
        return new FormView(param);
    }

    protected static String label(FormView view, String key) {
        return view.<Label>getControl(key).getText();
    }

    /** What the custom control was sent last: method, success and data. */
    @SuppressWarnings("unchecked")
    protected static Map<String, Object> sent(FormView view) {
        return (Map<String, Object>) view.<CustomControl>getControl("customcontrolap").getData();
    }

    @SuppressWarnings("unchecked")
    protected static <T> T sentData(FormView view, String... path) {
        Object data = sent(view).get("data");
        for (String key : path) {
            data = ((Map<String, Object>) data).get(key);
        }
        return (T) data;
    }
}
