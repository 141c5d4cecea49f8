/*
 * Base of the workbench's custom-event handlers, holding the steps they share: page-cache reads
 * and writes, labels filled from cached text, and messages to customcontrolap wrapped as method,
 * success and data. setCurrentDisplay records the step and picks the labels to show. Step 0 shows
 * the selection totals; later steps show merge totals on the positive tab or match amounts on the
 * negative tab. Merge results are cached per bill as Base64 JSON, and each bill's tax deviation is
 * kept so rows sent to the control can carry it by id.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.CustomControl;
import kd.bos.form.control.Label;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * Shared page-cache, label and custom-control plumbing of the all-e-bill workbench events.
 */
public abstract class AbstractAllEBillWorkbenchCustomEvent {

    protected static final Log LOGGER = LogFactory.getLog(AbstractAllEBillWorkbenchCustomEvent.class);

    /** The bill fields of the step-0 list. */
    protected static final String FIRST_PAGE_SELECT_FIELD = "id,billno,buyername,invoicetype,totalamount,invoiceamount,totaltax,originbillseq";

    /**
     * Last batch number handed out. It is static, so all instances in the JVM share it, and atomic
     * updates give concurrent callers distinct values.
     */
    private static final AtomicLong LAST_BATCH = new AtomicLong();

    /**
     * Each subclass handles the control's events, given the form plug-in that received them.
     */
    public abstract void customEvent(AbstractFormPlugin that, CustomEventArgs e);

    protected void putPageCache(AbstractFormPlugin that, String key, String value) {
        that.getPageCache().put(key, value);
    }

    protected String getPageCacheVal(AbstractFormPlugin that, String key) {
        return that.getPageCache().get(key);
    }

    /**
     * Keeps the highest page index reached on each tab as text, under positiveMaxIndex or
     * negativeMaxIndex.
     */
    protected void setPositiveMaxIndex(AbstractFormPlugin that, int index) {
        putPageCache(that, "positiveMaxIndex", String.valueOf(index));
    }

    protected void setNegativeMaxIndex(AbstractFormPlugin that, int index) {
        putPageCache(that, "negativeMaxIndex", String.valueOf(index));
    }

    /**
     * Shorthand that also sends the step and tab to the control.
     */
    public void setCurrentDisplay(AbstractFormPlugin that, boolean isPositive, int step) {
        setCurrentDisplay(that, isPositive, step, true);
    }

    /** Caches the step, shows its labels and, with updateControl, tells the control the step and tab. */
    public void setCurrentDisplay(AbstractFormPlugin that, boolean isPositive, int step, boolean updateControl) {
        // The step is cached as text under currentStep before any label changes.
        putPageCache(that, "currentStep", String.valueOf(step));
        // Step 0 ignores isPositive; any other step shows the merge labels on the positive tab and
        // the match labels otherwise.
        if (step == 0) {
            setBillCountLabel(that);
            setTotalAmountLabel(that);
            setItemCountLabel(that);
        } else if (isPositive) {
            setMergeBillAmountLabel(that);
            setMergeBillCountLabel(that);
        } else {
            setMatchBillTotalAmount(that);
            setMatchBillMatchAmount(that);
            setMatchBillUnMatchAmount(that);
        }
        if (updateControl) {
            // Step 2 on the negative tab sends {step: 2, currentTab: "negative"} under method
            // bill/setCurrentDisplay.
            Map<String, Object> data = new LinkedHashMap<>(4);
            data.put("step", step);
            data.put("currentTab", isPositive ? "positive" : "negative");
            updateCustomControl(that, data, "bill/setCurrentDisplay");
        }
    }

    /**
     * A page request with a fixed size of 10; pageIndex counts from 1, as getSubIdList expects.
     */
    protected Map<String, Object> getCurrentPageParams(String currentTab, int pageIndex) {
        Map<String, Object> params = new LinkedHashMap<>(4);
        params.put("currentTab", currentTab);
        params.put("pageIndex", pageIndex);
        params.put("pageSize", 10);
        return params;
    }

    protected void updateCustomControl(AbstractFormPlugin that, Object data, String method) {
        sendToControl(that, data, method, true);
    }

    protected void updateCustomControlError(AbstractFormPlugin that, Object data, String method) {
        sendToControl(that, data, method, false);
    }

    /**
     * Both update helpers end here; the control receives method, success and data, in that order.
     */
    private void sendToControl(AbstractFormPlugin that, Object data, String method, boolean success) {
        Map<String, Object> payload = new LinkedHashMap<>(4);
        payload.put("method", method);
        payload.put("success", success);
        payload.put("data", data);
        that.getView().<CustomControl>getControl("customcontrolap").setData(payload);
    }

    /**
     * Selects every property of sim_original_bill, so merges work on complete bills.
     */
    protected String getMergeBillQueryField() {
        return PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill");
    }

    /** Records the bill under the name of another user who holds it in a workbench. */
    protected void checkBillUsed(Map<String, StringBuilder> usedMap, Map<Long, String> userPkNameMap, DynamicObject bill) {
        // The holder is read from a cache key made of the bill id followed by "workbench", so bill
        // 42 reads "42workbench". No entry, or an entry equal to the current user, leaves usedMap
        // unchanged.
        String userId = CacheHelper.get(bill.getLong("id") + "workbench");
        if (userId == null || userId.equals(RequestContext.get().getUserId())) {
            return;
        }
        // Each holder's name is queried at most once per userPkNameMap. The cached user id must
        // parse as a long.
        String name = userPkNameMap.computeIfAbsent(Long.valueOf(userId), pk -> QueryServiceHelper.queryOne("bos_user", "name",
                new QFilter("id", "=", pk).toArray()).getString("name"));
        StringBuilder billNos = usedMap.computeIfAbsent(name, key -> new StringBuilder());
        // One holder's bill numbers are joined with "、", so two bills give "B1、B2".
        billNos.append(billNos.length() > 0 ? "、" : "").append(bill.getString("billno"));
    }

    protected String generateTips(Map<String, StringBuilder> usedMap) {
        StringBuilder tips = new StringBuilder();
        // Appends one sentence per holder, in the map's iteration order; an empty map gives an
        // empty string.
        usedMap.forEach((name, billNos) -> tips.append(String.format(ResManager.loadKDString("单据[%1$s]正在被用户[%2$s]处理，请稍后再试。",
                "AbstractAllEBillWorkbenchCustomEvent_0", "imc-sim-service"), billNos, name)));
        return tips.toString();
    }

    protected void handleException(AbstractFormPlugin that, Exception e) {
        // Business exceptions show their own message; any other exception shows a generic failure
        // text.
        that.getView().showErrorNotification(e instanceof KDBizException ? e.getMessage()
                : ResManager.loadKDString("单据处理失败，请稍后重试或联系管理员。", "AbstractAllEBillWorkbenchCustomEvent_1", "imc-sim-service"));
    }

    /** A new batch: milliseconds times 1000 plus a sequence, increasing on every call. */
    protected String getOperateBatch() {
        // At t milliseconds the first call gives t*1000, and a second call within the same
        // millisecond gives t*1000+1, so values keep rising even if calls outpace the clock.
        return String.valueOf(LAST_BATCH.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis() * 1000)));
    }

    /** Caches each sim_merge_bill under its id and sums each bill's item tax deviations. */
    protected Map<String, Object> splitCacheAllEBill(AbstractFormPlugin that, MergeResponseDTO response) {
        Map<String, String> cache = new HashMap<>(response.getBills().size());
        Map<Long, BigDecimal> taxDeviationBillMap = new HashMap<>(4);
        for (DynamicObject bill : response.getBills()) {
            // Each bill is stored as its JSON serialization, Base64-encoded from UTF-8 bytes,
            // under its id as text.
            cache.put(String.valueOf(bill.getLong("id")), encodeVal(SerializationUtils.toJsonString(bill)));
            BigDecimal deviation = BigDecimal.ZERO;
            for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                // For each item: amount times tax rate, rounded half-up to two places, minus the
                // stored tax. For example, 100.00 at 0.13 with tax 12.99 adds 0.01. Signs are
                // kept, so items can cancel each other out.
                deviation = deviation.add(item.getBigDecimal("amount").multiply(item.getBigDecimal("taxrate"))
                        .setScale(2, RoundingMode.HALF_UP).subtract(item.getBigDecimal("tax")));
            }
            // Only bills whose summed deviation is non-zero go into the map.
            if (deviation.signum() != 0) {
                taxDeviationBillMap.put(bill.getLong("id"), deviation);
            }
        }
        // All bills are written to the page cache in one batch put.
        that.getPageCache().put(cache);
        Map<String, Object> result = new HashMap<>(4);
        result.put("invoiceList", response.getBills());
        result.put("taxDeviationBillMap", taxDeviationBillMap);
        return result;
    }

    /**
     * Converts each bill and its entries to a map for the control; references become primary keys.
     */
    protected List<Map<String, Object>> getHandlerList(List<DynamicObject> bills) {
        return bills.stream().map(bill -> DynamicObjectUtil.dynamicObjectToMap(bill, true)).collect(Collectors.toList());
    }

    protected void handleTaxDeviation(List<Map<String, Object>> rows, Map<Long, BigDecimal> taxDeviationBillMap) {
        for (Map<String, Object> row : rows) {
            // Row ids are parsed to long so that they match the map's Long keys, whatever numeric
            // form the row holds.
            long id = DynamicObjectUtil.getDynamicObjectLongValue(row.get("id"));
            // Rows without a deviation get no taxdeviation key at all.
            if (taxDeviationBillMap.containsKey(id)) {
                row.put("taxdeviation", taxDeviationBillMap.get(id));
            }
        }
    }

    protected void setBillCountLabel(AbstractFormPlugin that) {
        // The count comes from the cached pks ids, so an empty selection shows 0.
        that.getView().<Label>getControl("billcountlabel").setText(String.valueOf(AllEBillWorkbenchCacheHelper.getCacheBillIdList(that).size()));
    }

    protected void setTotalAmountLabel(AbstractFormPlugin that) {
        setLabel(that, "totalamountlabel");
    }

    protected void setItemCountLabel(AbstractFormPlugin that) {
        setLabel(that, "itemcountlabel");
    }

    protected void setMergeBillAmountLabel(AbstractFormPlugin that) {
        setLabel(that, "mergetotalamountlabel");
    }

    protected void setMergeBillCountLabel(AbstractFormPlugin that) {
        setLabel(that, "mergebillcountlabel");
    }

    protected void setMatchBillTotalAmount(AbstractFormPlugin that) {
        setLabel(that, "matchbillamountlabel");
    }

    protected void setMatchBillMatchAmount(AbstractFormPlugin that) {
        setLabel(that, "matchamountlabel");
    }

    protected void setMatchBillUnMatchAmount(AbstractFormPlugin that) {
        setLabel(that, "unmatchamountlabel");
    }

    /** Shows the page-cache value of key on the label of the same key. */
    private void setLabel(AbstractFormPlugin that, String key) {
        // A key with no cached value passes null to the label.
        that.getView().<Label>getControl(key).setText(getPageCacheVal(that, key));
    }

    protected String encodeVal(String val) {
        return Base64.getEncoder().encodeToString(val.getBytes(StandardCharsets.UTF_8));
    }

    /** The ids of page pageIndex (from 1) of size pageSize. */
    protected List<Long> getSubIdList(List<Long> pks, JSONObject json) {
        // Page 3 of size 10 skips 20 ids and takes up to 10; a page past the end gives an empty
        // list.
        int pageSize = json.getIntValue("pageSize");
        return pks.stream().skip((long) (json.getIntValue("pageIndex") - 1) * pageSize).limit(pageSize).collect(Collectors.toList());
    }
}
