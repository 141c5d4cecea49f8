/*
 * Form plug-in of the workbench. On new data it reads the pks parameter and stores it in the page
 * cache as comma-joined text. It also loads those bills and caches their total amount and item
 * count as label texts, then shows step 0 on the positive tab. Custom events go to a single
 * AllEBillTabCustomEvent, and a click on btnnext asks it for the next step.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillTabCustomEvent;

/**
 * Form plug-in of the all-e-bill workbench: caches the chosen bills and passes events on.
 */
public class AllEBillWorkbenchPlugin extends AbstractFormPlugin {

    private final AllEBillTabCustomEvent event = new AllEBillTabCustomEvent();

    /** Caches the chosen bill ids, their total amount and item count, and shows the step-0 labels. */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The opener must supply pks; the ids are cached as text, so later readers split "1,2"
        // back into strings.
        List<?> ids = getView().getFormShowParameter().getCustomParam("pks");
        getPageCache().put("pks", ids.stream().map(String::valueOf).collect(Collectors.joining(",")));
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", "id,totalamount,sim_original_bill_item",
                new QFilter("id", "in", ids).toArray(), null);
        // The full-precision sum is rounded half-up to two places, so 10.005 shows "10.01" and no
        // bills show "0.00".
        getPageCache().put("totalamountlabel", Arrays.stream(bills).map(bill -> bill.getBigDecimal("totalamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, RoundingMode.HALF_UP).toString());
        getPageCache().put("itemcountlabel", String.valueOf(Arrays.stream(bills)
                .mapToInt(bill -> bill.getDynamicObjectCollection("sim_original_bill_item").size()).sum()));
        // The label keys must be cached before this call, since step 0 reads its labels from them.
        // With updateControl false, the control gets no message.
        event.setCurrentDisplay(this, true, 0, false);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        event.customEvent(this, e);
    }

    @Override
    public void click(EventObject evt) {
        if ("btnnext".equals(((Control) evt.getSource()).getKey())) {
            event.nextStep(this);
        }
    }
}
