/*
 * Handles the custom events that the e-invoice workbench control raises, chosen by event name:
 * caching a merge rule choice, merging the selected original bills, opening one bill, removing a
 * bill from the selection and paging through the selection. The merge path loads the cached bills,
 * rejects bills in use elsewhere, runs the merge helper and splits the results by sign of total
 * amount into a positive tab and a negative tab. Negative original bills become match bills and,
 * when they name a red confirmation bill or a blue invoice, are matched and saved inside a
 * transaction together with their source bills. All state between steps lives in the plugin's page
 * cache under string keys ("operatebatch", "mergeRelations", "matchbillPks", label keys).
 * mergeBill must cache "operatebatch" before getNegativeList reads it. Replies go back to the
 * control through updateCustomControl or updateCustomControlError under the event name.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.helper.OriginalBillHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.AbstractBillSplitServiceImpl;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds no fields of its own; each handler takes the calling plugin as "that" and reads and writes
 * that plugin's page cache and view.
 */
public class AllEBillTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    /**
     * Dispatches on the event name from the control; names not listed fall through and get no
     * reply. "bill/changeMergeRule" only stores the raw argument string under the same key and
     * sends nothing back.
     */
    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs e) {

        String event = e.getEventName();
        String param = e.getEventArgs();
        switch (event) {
            case "bill/changeMergeRule":
                this.putPageCache(that,"bill/changeMergeRule",param);
                break;
            case "bill/mergebill":
               this.mergeBill(that,param);
                break;
            case "bill/showOriginalBill":
                this.openOriginalBill(that,param);
                break;
            case "bill/removeBill":
                this.removeBill(that,param);
                break;
            case "bill/queryBill":
                this.queryBill(that,param);
                break;
            default:
                break;
        }
    }


    /**
     * Prepares the first page of the second step: it stops with a tip when no bill ids are cached,
     * otherwise resets both tabs to page 1 and pushes the current tab's paging parameters to the
     * control under "bill/nextSetp".
     */
    public void nextStep(AbstractFormPlugin that){
        List<String> cacheBillIdList = AllEBillWorkbenchCacheHelper.getCacheBillIdList(that);
        if (CollectionUtils.isEmpty(cacheBillIdList)) {
            that.getView().showTipNotification(ResManager.loadKDString("当前无可开票单据，请退出工作台重新选取单据", "BillTabCustomEvent_5", "imc-sim-service"));
            return;
        }
        // Both tabs restart at page 1, so a user returning to this step never lands on a page left
        // over from an earlier visit.
        this.setNegativeMaxIndex(that, 1);
        this.setPositiveMaxIndex(that, 1);

        String currentTab = getPageCacheVal(that, "currentTab");
        // With no tab cached yet the positive tab is the default, and the choice is written back
        // so later paging reads the same tab.
        if (StringUtils.isBlank(currentTab)) {
            currentTab = "positive";
        }
        this.putPageCache(that, "currentTab", currentTab);
        this.setCurrentDisplay(that, "positive".equals(currentTab), 1, false);
        Map cacheParam = this.getCurrentPageParams(currentTab, 1);
        updateCustomControl(that,cacheParam,"bill/nextSetp");
    }

    /**
     * Runs the whole merge: validation, merge, result split and caching, and the reply to the
     * control. Any exception that escapes the inner handling is logged, shown through
     * handleException and sends the view back to the first step, so a failure leaves no half-built
     * second page.
     */
    private void mergeBill(AbstractFormPlugin that, String param){
        try {
            List<String> pks = AllEBillWorkbenchCacheHelper.getCacheBillIdList(that);
            // Ids come from the page cache as strings and are parsed to Long; a non-numeric id
            // throws here and ends in the outer catch. Bills are loaded in descending
            // originbillseq order, the same order queryBillDataSet uses.
            DynamicObject[] bills = OriginalBillHelper.queryOriginalbillsByIds(pks.stream().map(Long::parseLong).toArray(),getMergeBillQueryField(),"originbillseq desc");
            HashMap<String, StringBuilder> usedMap = new HashMap<>(bills.length);
            HashMap<Long, String> userPkNameMap = new HashMap<>(bills.length);
            // checkBillUsed records, per bill already in use, an entry in usedMap; if any entry
            // exists the whole merge is rejected before anything is cached or saved.
            for (DynamicObject bill : bills) {
                checkBillUsed(usedMap, userPkNameMap, bill);
            }
            if (usedMap.size() > 0) {
                String tips = generateTips(usedMap);
                // Returns the view to the first step before throwing, so the tip built from
                // usedMap appears over the bill list.
                this.setCurrentDisplay(that, true, 0);
                throw new KDBizException(tips);
            }
            JSONObject json = JSONObject.parseObject(param);
            // The argument must carry "mergeBill"; getBoolean yields a Boolean, and unboxing a
            // missing value throws and ends in the outer catch.
            boolean isMergeBill = json.getBoolean("mergeBill");
            if(isMergeBill){
                // Bill completeness is checked only when whole bills are merged, not when only
                // details are merged.
                BotpHelper.checkBillsComplete(bills);
            }
            // A merge rule id of zero keeps each bill's own rule. Otherwise the rule is loaded
            // with all its properties and set on every loaded bill in memory; if no rule has that
            // id the bills keep theirs.
            if (DynamicObjectUtil.getDynamicObjectLongValue(json.get("mergeRuleId")) != 0){
                DynamicObject mergeRule = BusinessDataServiceHelper.loadSingle("bdm_merge_rule_strategy",
                        PropertieUtil.getAllPropertiesSplitByComma("bdm_merge_rule_strategy"),
                        new QFilter("id","=",json.getLong("mergeRuleId")).toArray());
                if (mergeRule != null) {
                    for (DynamicObject bill : bills) {
                        bill.set("mergerule",mergeRule);
                    }
                }
            }
            MergeResponseDTO mergeResponse;
            // A MsgException from the merge is handled here and ends the request; any other
            // exception passes to the outer catch.
            try {
                MergeRequestDTO request = new MergeRequestDTO.Builder()
                        .mergeBill(isMergeBill)
                        .mergeBillDetail(json.getBoolean("mergeBillDetail"))
                        .bills(bills)
                        .build();
                mergeResponse = new BillMergeHelper().mergeBill(request);
                // The account, the source-to-target relations and the bill number map are cached
                // as JSON only after a successful merge, for later steps and for
                // setBillComprehensiveStatus, which reads the relations back.
                this.putPageCache(that,"currentAccount",json.getString("currentAccount"));
                this.putPageCache(that,"mergeRelations", JSONObject.toJSONString(mergeResponse.getRelations()));
                this.putPageCache(that,"billNoMap", JSONObject.toJSONString(mergeResponse.getBillNoMap()));
            }catch (MsgException e){
                String message = ResManager.loadKDString("单据存在明细超过税控尾差，请调整数据后开票。",
                        "AllEBillTabCustomEvent_0", "imc-sim-service");
                // The error code "mergeMoreThanTaxControl" selects the text about merged details
                // exceeding the tax-control tail difference; every other MsgException gets the
                // general tail-difference text, with the exception's own message as detail.
                if ("mergeMoreThanTaxControl".equals(e.getErrorCode())){
                    message = ResManager.loadKDString("单据的明细合并后超过税控允许的尾差，无法合并，请重新勾选单据或在【发票拆合设置】中重新配置合并规则。",
                            "AllEBillTabCustomEvent_1", "imc-sim-service");
                }
                that.getView().showMessage(message,e.getErrorMsg(), MessageTypes.Commit);
                this.setCurrentDisplay(that, true, 0);
                return;
            }
            // One batch id serves both tabs: createMergeBill appends "blue" and getNegativeList
            // appends "red", so a batch "B" gives "Bblue" and "Bred".
            String operateBatch = getOperateBatch();
            this.putPageCache(that,"operatebatch",operateBatch);
            List<DynamicObject> mergeBillList = mergeResponse.getBills();
            List<DynamicObject> negativeBillList = new ArrayList<>(mergeBillList.size());
            List<DynamicObject> positiveBillList = new ArrayList<>(mergeBillList.size());
            // Only a total amount strictly above zero counts as positive; a merged bill totalling
            // 0.00 goes to the negative list.
            for (DynamicObject mergeBill : mergeBillList) {
                if (mergeBill.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) > 0) {
                    positiveBillList.add(mergeBill);
                } else {
                    negativeBillList.add(mergeBill);
                }
            }
            Map<String, Object> returnMap = new HashMap<>(4);
            if (CollectionUtils.isNotEmpty(positiveBillList)) {
                Map<String, Object> positiveBill = new HashMap<>(4);
                returnMap.put("positive", positiveBill);
                List<DynamicObject> mergeBills = new ArrayList<>(positiveBillList.size());
                // Each positive result is copied into a new sim_merge_bill, and the response's
                // bill list is replaced by these copies before splitCacheAllEBill sees it.
                for (DynamicObject bill : positiveBillList) {
                    mergeBills.add(createMergeBill(bill,operateBatch));
                }
                mergeResponse.setBills(mergeBills);
                positiveBill.putAll(splitCacheAllEBill(that, mergeResponse));
                // The invoice list from the split is dropped from the payload, and the tax
                // deviation map is removed at the next step, so neither travels to the control.
                positiveBill.remove("invoiceList");
                positiveBill.put("pageIndex",1);
                positiveBill.put("pageSize",10);
                positiveBill.put("total",positiveBillList.size());
                // Integer division gives the page count: 10 bills give (10-1)/10+1 = 1 page, 11
                // bills give (11-1)/10+1 = 2 pages, 1 bill gives 1.
                positiveBill.put("totalPage",(positiveBillList.size()-1)/10 + 1);
                // The rows shown are the first ten merge results themselves, not the
                // sim_merge_bill copies; their price values are turned into strings for display.
                List<Map<String, Object>> positiveBillMapList= getHandlerList(positiveBillList.stream().limit(10).collect(Collectors.toList()));
                PriceHelper.convertMapPrice2Str(positiveBillMapList);
                positiveBill.put("positiveBillList",positiveBillMapList);
                // Rows named in the tax deviation map removed from the payload are annotated by
                // handleTaxDeviation.
                this.handleTaxDeviation(positiveBillMapList
                        ,(Map)positiveBill.remove("taxDeviationBillMap"));

                this.putPageCache(that,"mergebillcountlabel",String.valueOf(positiveBillList.size()));
                // The amount label sums invoiceamount and rounds half up to two places: 10.005
                // plus 0.001 is 10.006, shown as 10.01.
                this.putPageCache(that,"mergetotalamountlabel",positiveBillList.stream()
                        .map(bill->bill.getBigDecimal("invoiceamount"))
                        .reduce(BigDecimal.ZERO,BigDecimal::add).setScale(2, RoundingMode.HALF_UP).toString());
                this.setMergeBillAmountLabel(that);
                this.setMergeBillCountLabel(that);
                // The positive bill ids are cached as one comma-joined string.
                this.putPageCache(that,"mergebillPks",positiveBillList.stream().map(bill->String.valueOf(bill.getLong("id"))).collect(Collectors.joining(",")));
            }
            if (CollectionUtils.isNotEmpty(negativeBillList)) {
                // When every result is negative, the negative tab becomes current and is shown at
                // step 1, since the positive tab has nothing to show.
                if (CollectionUtils.isEmpty(positiveBillList)){
                    this.putPageCache(that,"currentTab","negative");
                    this.setCurrentDisplay(that, false , 1);
                }
                createNegativeReturn(that, returnMap, negativeBillList);
            }
            // Each source bill id is tagged in the shared cache with the current user's id under
            // the key id + "workbench".
            String currentUserId = RequestContext.get().getUserId();
            for (String pk : pks) {
                CacheHelper.put(pk + "workbench", currentUserId);
            }
            // The payload holds a "positive" entry, a "negative" entry, both or neither, depending
            // on which lists are non-empty.
            updateCustomControl(that,returnMap, "bill/mergebill");
        } catch (Exception e) {
            LOGGER.error("进入单据处理页面失败", e);
            this.handleException(that,e);
            this.setCurrentDisplay(that, true, 0);
        }
    }

    /**
     * Builds the sim_merge_bill copy of a positive bill ready for issuing. originbillseq takes the
     * bill's own operatebatch when present, else the current batch plus "blue". Surplus amount and
     * tax start at the full invoice amount and tax. Each item's values are reset to its remaining
     * valid values with issued figures zeroed, and the net amount is derived: remainvalidamount
     * 113 and remainvalidtax 13 give amount 113 - 13 = 100.
     */
    private DynamicObject createMergeBill(DynamicObject bill, String operateBatch) {
        DynamicObject mergeBill = BusinessDataServiceHelper.newDynamicObject("sim_merge_bill");
        DynamicObjectUtil.copyDynamicObject(bill, mergeBill, true, true, true);
        String blueOperateBatch = bill.getString("operatebatch");
        if (StringUtils.isNotBlank(blueOperateBatch)){
            mergeBill.set("originbillseq",blueOperateBatch);
        }else {
            mergeBill.set("originbillseq",operateBatch + "blue");
        }
        mergeBill.set("surplusamount", mergeBill.get("invoiceamount"));
        mergeBill.set("surplustax", mergeBill.get("totaltax"));
        DynamicObjectCollection items = mergeBill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject item : items) {
            item.set("tax",item.get("remainvalidtax"));
            item.set("taxamount",item.get("remainvalidamount"));
            item.set("amount",item.getBigDecimal("taxamount").subtract(item.getBigDecimal("tax")));
            item.set("num",item.getBigDecimal("remainvalidnum"));
            item.set("issuedamount",BigDecimal.ZERO);
            item.set("issuedtax",BigDecimal.ZERO);
            item.set("issuedtotaltaxamount",BigDecimal.ZERO);
            item.set("issuednum",BigDecimal.ZERO);
        }
        // Every other entry collection is copied across; the item entry is excluded because its
        // rows were already copied and adjusted above.
        AbstractBillSplitServiceImpl.copyOtherEntry(bill,mergeBill,new HashSet<>(Collections.singletonList("sim_original_bill_item")));
        return mergeBill;
    }

    /**
     * Builds the negative-tab payload: paging for ten rows per page, the first ten rows, the
     * amount labels and the distinct bill ids. The list must be non-empty because its first
     * element decides whether it holds match bills or original bills.
     */
    public void createNegativeReturn(AbstractFormPlugin that, Map<String, Object> returnMap, List<DynamicObject> negativeBillList) {
        Map<String, Object> negativeBill = new HashMap<>(4);
        returnMap.put("negative", negativeBill);
        negativeBill.put("pageIndex",1);
        negativeBill.put("pageSize",10);
        negativeBill.put("total",negativeBillList.size());
        negativeBill.put("totalPage",(negativeBillList.size()-1)/10 + 1);
        // For original bills this call creates match bills and may match and save them, so it can
        // throw; the labels and cache keys below are then not written.
        List<Map<String,Object>> allNegativeMap = getNegativeList(that,negativeBillList);
        // secondPageReturn gives one row per match bill, so the first ten rows are the first ten
        // bills.
        List<Map<String,Object>> negativeBillListMap = allNegativeMap.stream().limit(10).collect(Collectors.toList());
        negativeBill.put("negativeBillList",negativeBillListMap);
        boolean isMatchBill = "sim_match_bill".equals(negativeBillList.get(0).getDataEntityType().getName());
        if (isMatchBill){
            // For match bills the total label sums applyamount, rounded half up to two places.
            this.putPageCache(that,"matchbillamountlabel",negativeBillList.stream()
                    .map(bill->bill.getBigDecimal("applyamount"))
                    .reduce(BigDecimal.ZERO,BigDecimal::add).setScale(2, RoundingMode.HALF_UP).toString());
        }else {
            // For original bills nothing is matched yet, so the matched label is 0.00 and the
            // unmatched label equals the invoiceamount total.
            BigDecimal totalAmount = negativeBillList.stream().map(bill -> bill.getBigDecimal("invoiceamount")).reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, RoundingMode.HALF_UP);
            this.putPageCache(that, "matchbillamountlabel", totalAmount.toString());
            this.putPageCache(that, "matchamountlabel", BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP).toString());
            this.putPageCache(that, "unmatchamountlabel", totalAmount.toString());
        }
        this.setMatchBillTotalAmount(that);
        this.setMatchBillMatchAmount(that);
        this.setMatchBillUnMatchAmount(that);
        // These ids are those of the bills passed in, deduplicated, and they replace whatever
        // "matchbillPks" held before.
        List<String> matchIds = negativeBillList.stream().map(bill -> String.valueOf(bill.getLong("id"))).distinct().collect(Collectors.toList());
        this.putPageCache(that, "matchbillPks", String.join(",", matchIds));
        negativeBill.put("pks", matchIds);
    }

    /**
     * Turns each negative bill into a match bill (original bills through MinusBillMatchHelper with
     * the batch plus "red", then an automatic match attempt) and collects its display row. Each
     * match bill is serialised, encoded and kept in the page cache under its own id.
     */
    private List<Map<String, Object>> getNegativeList(AbstractFormPlugin that, List<DynamicObject> negativeBillList) {
        List<Map<String, Object>> matchBillList = new ArrayList<>(negativeBillList.size());
        boolean isMatchBill = "sim_match_bill".equals(negativeBillList.get(0).getDataEntityType().getName());
        // Reads the batch id that mergeBill cached just before building the tabs.
        String operateBatch = this.getPageCacheVal(that, "operatebatch") + "red";
        Map<String, String> mergeCacheMap = new HashMap<>(negativeBillList.size());
        for (DynamicObject mergeBill : negativeBillList) {
            DynamicObject matchBill;
            if (isMatchBill) {
                matchBill = mergeBill;
            } else {
                matchBill = MinusBillMatchHelper.createMatchBillByOriginalBill(mergeBill, operateBatch);
                autoSpecifyMatchBill(that, mergeBill, matchBill );
            }
            matchBillList.addAll(handleMatchBill(matchBill,true));
            mergeCacheMap.put(String.valueOf(matchBill.getLong("id")), encodeVal(SerializationUtils.toJsonString(matchBill)));
        }
        // The cache is written once after the loop, so if any bill fails to match nothing from
        // this call is cached.
        that.getPageCache().put(mergeCacheMap);
        return matchBillList;
    }

    /**
     * A red confirmation number in infocode takes priority; only without one is a blue invoice
     * number tried, and with neither the match bill stays unmatched.
     */
    private void autoSpecifyMatchBill(AbstractFormPlugin that, DynamicObject mergeBill, DynamicObject matchBill) {
        String redConfirmBillNo = mergeBill.getString("infocode");
        if (StringUtils.isNotBlank(redConfirmBillNo)) {
            specifyRedConfirm(that, redConfirmBillNo, matchBill);
            return;
        }
        if (StringUtils.isNotBlank(mergeBill.getString("blueinvoiceno"))) {
            specifyOriInvoice(that, mergeBill, matchBill);
        }
    }

    /**
     * Matches the bill against the red confirmation bill with that number. Amount, tax and total
     * are compared with their signs after rounding half up to two places and must each be equal:
     * 100.004 and 100.00 both round to 100.00 and pass. On success the bill is marked matched to
     * the confirmation, every item gets a confirmation row, and the matched figures come from the
     * confirmation.
     */
    private void specifyRedConfirm(AbstractFormPlugin that, String redConfirmBillNo, DynamicObject matchBill) {
        DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", String.join(",",
                "number", "originalinvoicecode", "originalinvoiceno", "occupystatus", "invoiceamount", "totaltax", "totalamount"),
                new QFilter("number", "=", redConfirmBillNo).toArray());
        // A missing confirmation throws, which aborts the whole merge reply through mergeBill's
        // outer catch.
        if (redConfirm == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号:[%1$s]，对应的红字确认单不存在，红字确认单编号[%2$s]",
                    "AllEBillTabCustomEvent_4", "imc-sim-service"), matchBill.getString("billno"), redConfirmBillNo));
        }
        BigDecimal applyAmount = matchBill.getBigDecimal("applyamount").setScale(2, RoundingMode.HALF_UP);
        BigDecimal redConfirmAmount = redConfirm.getBigDecimal("invoiceamount").setScale(2, RoundingMode.HALF_UP);
        if (applyAmount.compareTo(redConfirmAmount) != 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("开票申请单和红字确认单金额不一致，单据编号:[%1$s]，单据金额:[%2$s]，红字确认单编号[%3$s]，红字确认单金额:[%4$s]",
                    "AllEBillTabCustomEvent_5", "imc-sim-service"),
                    matchBill.getString("billno"), applyAmount, redConfirmBillNo, redConfirmAmount));
        }
        BigDecimal applyTax = matchBill.getBigDecimal("applytax").setScale(2, RoundingMode.HALF_UP);
        BigDecimal redConfirmTax = redConfirm.getBigDecimal("totaltax").setScale(2, RoundingMode.HALF_UP);
        if (applyTax.compareTo(redConfirmTax) != 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("开票申请单和红字确认单税额不一致，单据编号:[%1$s]，单据税额:[%2$s]，红字确认单编号[%3$s]，红字确认单税额:[%4$s]",
                    "AllEBillTabCustomEvent_6", "imc-sim-service"),
                    matchBill.getString("billno"), applyTax, redConfirmBillNo, redConfirmTax));
        }
        BigDecimal applyTotalAmount = matchBill.getBigDecimal("applytotalamount").setScale(2, RoundingMode.HALF_UP);
        BigDecimal redConfirmTotalAmount = redConfirm.getBigDecimal("totalamount").setScale(2, RoundingMode.HALF_UP);
        if (applyTotalAmount.compareTo(redConfirmTotalAmount) != 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("开票申请单和红字确认单价税合计不一致，单据编号:[%1$s]，单据价税合计:[%2$s]，红字确认单编号[%3$s]，红字确认单价税合计:[%4$s]",
                    "AllEBillTabCustomEvent_7", "imc-sim-service"),
                    matchBill.getString("billno"), applyTotalAmount, redConfirmBillNo, redConfirmTotalAmount));
        }
        matchBill.set("matchtarget", "2");
        matchBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
        matchBill.set("matchtype", "0");
        matchBill.set("matchinvoicenum", 1);
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject item : items) {
            item.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
            DynamicObjectCollection redConfirmItems = item.getDynamicObjectCollection("confirmsubentryentity");
            // Every item row points at the same confirmation, by number, primary key and its
            // original invoice code and number.
            DynamicObject redConfirmItem = redConfirmItems.addNew();
            redConfirmItem.set("confirminfocode",redConfirm.getString("number"));
            redConfirmItem.set("redconfirmpk",redConfirm.getPkValue());
            redConfirmItem.set("confirmoriinvoicecode", redConfirm.getString("originalinvoicecode"));
            redConfirmItem.set("confirmoriinvoiceno", redConfirm.getString("originalinvoiceno"));
        }
        matchBill.set("matchamount", redConfirm.getBigDecimal("invoiceamount"));
        matchBill.set("matchtax", redConfirm.getBigDecimal("totaltax"));
        matchBill.set("matchtotalamount", redConfirm.getBigDecimal("totalamount"));
        // The confirmation is marked occupied, the match bill saved and its source bills updated
        // in one transaction scope. Any failure is shown, the scope is marked for rollback and the
        // failure rethrown.
        try (TXHandle tx = TX.required()) {
            try {
                redConfirm.set("occupystatus", "1");
                ImcSaveServiceHelper.update(redConfirm);
                ImcSaveServiceHelper.save(matchBill);
                // The saved match bill ids are cached deduplicated as "save_matchbillPks".
                List<String> saveIdList = AllEBillWorkbenchCacheHelper.getSavedMatchBillIdList(that);
                saveIdList.add(String.valueOf(matchBill.getLong("id")));
                this.putPageCache(that, "save_matchbillPks", saveIdList.stream().distinct().collect(Collectors.joining(",")));
                // true selects comprehensive status "37" for the source bills.
                this.setBillComprehensiveStatus(that, matchBill, true);
            } catch (Throwable e) {
                // Any failure is shown, the transaction is rolled back and the failure is rethrown,
                // so getNegativeList caches no match bill that was not saved.
                LOGGER.error("提交开票异常", e);
                that.getView().showErrorNotification(e.getMessage());
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Records a saved match bill against its source original bills. The match bill id is added to
     * "matchbillPks" if absent. The cached merge relations whose target id equals the match bill
     * id give the source ids; those bills are loaded, marked matched and confirmed, and have their
     * items' remaining values zeroed, and the relations are saved as sim_matchbill_relation
     * records carrying the match bill number.
     */
    private void setBillComprehensiveStatus(AbstractFormPlugin that, DynamicObject matchBill, boolean isRedConfirm) {
        List<String> matchBillIdList = AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(that);
        if (!matchBillIdList.contains(String.valueOf(matchBill.getLong("id")))) {
            matchBillIdList.add(String.valueOf(matchBill.getLong("id")));
            this.putPageCache(that, "matchbillPks", String.join(",", matchBillIdList));
        }
        List<BillRelationDTO> mergeRelations = AllEBillWorkbenchCacheHelper.getCacheMatchBillRelations(that);
        Set<BillRelationDTO> relations = mergeRelations.stream().filter(relation -> relation.gettBillId().equals(matchBill.getLong("id"))).collect(Collectors.toSet());
        DynamicObject[] originalBills = BusinessDataServiceHelper.load(relations.stream().map(BillRelationDTO::getsBillId).toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
        for (DynamicObject bill : originalBills) {
            bill.set("operatebatch", matchBill.getString("matchbatch"));
            bill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
            // The flag picks "37" for a red confirmation match and "33" for a blue invoice match.
            bill.set("comprehensivestatus", isRedConfirm ? "37" : "33");
            bill.set("confirmstate", "2");
            // hsbz "1" takes the confirmed amount from totalamount, any other value from
            // invoiceamount.
            bill.set("confirmamount", bill.get("1".equals(bill.getString("hsbz"))? "totalamount":"invoiceamount"));
            DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
            // Zeroed remaining values leave the source bill with nothing left to issue.
            for (DynamicObject item : items) {
                item.set("remainvalidamount", BigDecimal.ZERO);
                item.set("remainvalidtax", BigDecimal.ZERO);
                item.set("remainvalidnum", BigDecimal.ZERO);
            }
        }
        ImcSaveServiceHelper.save(originalBills);
        List<DynamicObject> relationList = new ArrayList<>(relations.size());
        for (BillRelationDTO relation : relations) {
            // Each relation is given the target bill number before it is turned into a persistent
            // record.
            relation.settBillNo(matchBill.getString("billno"));
            DynamicObject relationObj = BusinessDataServiceHelper.newDynamicObject("sim_matchbill_relation");
            DynamicObjectUtil.bean2DynamicObject(relation, relationObj);
            relationList.add(relationObj);
        }
        ImcSaveServiceHelper.save(relationList);
    }

    /**
     * Matches the bill against the blue invoice with the bill's blue code and number. Applied
     * values are negative, so their absolute values are compared with the invoice. Checks run in
     * order: amount within remainredamount, tax within canredtaxamount, then amount and tax equal
     * to the invoice's full amount and tax. With invoice 100.00 and tax 13.00 fully available,
     * -100.00 and -13.00 pass, while -50.00 fails the full-amount check.
     */
    private void specifyOriInvoice(AbstractFormPlugin that, DynamicObject mergeBill, DynamicObject matchBill) {
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", String.join(",",
                "invoicecode", "invoiceno", "occupystatus", "invoiceamount", "totaltax", "totalamount", "remainredamount", "canredtaxamount"),
                InvoiceQFilterUtil.getInvoiceByCodeAndNo(mergeBill.getString("blueinvoicecode"), mergeBill.getString("blueinvoiceno")).toArray());
        // A missing blue invoice throws before any comparison.
        if (invoice == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号:[%1$s]，对应的原蓝票不存在，原蓝票代码[%2$s]，原蓝票号码[%3$s]",
                    "AllEBillTabCustomEvent_8", "imc-sim-service"),
                    matchBill.getString("billno"), mergeBill.getString("blueinvoicecode"), mergeBill.getString("blueinvoiceno")));
        }
        BigDecimal applyAmount = matchBill.getBigDecimal("applyamount").setScale(2, RoundingMode.HALF_UP);
        BigDecimal invoiceAmount = invoice.getBigDecimal("invoiceamount").setScale(2, RoundingMode.HALF_UP);
        BigDecimal remainRedAmount = invoice.getBigDecimal("remainredamount").setScale(2, RoundingMode.HALF_UP);
        BigDecimal applyTax = matchBill.getBigDecimal("applytax").setScale(2, RoundingMode.HALF_UP);
        BigDecimal totalTax = invoice.getBigDecimal("totaltax").setScale(2, RoundingMode.HALF_UP);
        BigDecimal canRedTax = invoice.getBigDecimal("canredtaxamount").setScale(2, RoundingMode.HALF_UP);

        if (applyAmount.abs().compareTo(remainRedAmount) > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("暂不支持开票申请单金额大于蓝票金额，请重新选择蓝票，单据编号:[%1$s]，单据金额:[%2$s]，原蓝票代码:[%3$s]，原蓝票号码:[%4$s]，原蓝票金额:[%5$s]",
                    "AllEBillTabCustomEvent_9", "imc-sim-service"),
                    matchBill.getString("billno"), applyAmount, mergeBill.getString("blueinvoicecode"), mergeBill.getString("blueinvoiceno"), remainRedAmount));
        }
        if (applyTax.abs().compareTo(canRedTax) > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("暂不支持开票申请单税额大于蓝票税额，请重新选择蓝票，单据编号:[%1$s]，单据税额:[%2$s]，原蓝票代码:[%3$s]，原蓝票号码:[%4$s]，原蓝票税额:[%5$s]",
                    "AllEBillTabCustomEvent_10", "imc-sim-service"),
                    matchBill.getString("billno"), applyTax, mergeBill.getString("blueinvoicecode"), mergeBill.getString("blueinvoiceno"), canRedTax));
        }

        // Only full reversal passes: after this check the absolute amount and tax always equal the
        // invoice's own amount and tax.
        if (applyAmount.abs().compareTo(invoiceAmount) != 0 || applyTax.abs().compareTo(totalTax) != 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("暂不支持部分红冲，请重新选择蓝票，单据编号:[%1$s]，单据金额:[%2$s]，单据税额[%3$s]，原蓝票代码:[%4$s]，原蓝票号码:[%5$s]，原蓝票金额:[%6$s]，原蓝票税额[%7$s]",
                    "AllEBillTabCustomEvent_13", "imc-sim-service"),
                    matchBill.getString("billno"), applyAmount, applyTax, mergeBill.getString("blueinvoicecode"), mergeBill.getString("blueinvoiceno"),
                    invoiceAmount, totalTax));
        }

        // With the "invoice issued in error" reason, amount and tax must also equal the invoice's
        // remaining red amount and tax; the full-amount part repeats the earlier check, so in
        // practice this adds the remaining-value equality.
        if (RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode().equals(mergeBill.getString("redreason"))) {
            if ((applyAmount.abs().compareTo(invoiceAmount) != 0) || (applyAmount.abs().compareTo(remainRedAmount) != 0)) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "指定蓝票金额与开票申请单金额不匹配，红冲原因为开票有误时，仅支持蓝票全额红冲，请重新选择蓝票，单据编号:[%1$s]，" +
                                "单据金额:[%2$s]，原蓝票代码:[%3$s]，原蓝票号码:[%4$s]，原蓝票金额:[%5$s]",
                        "AllEBillTabCustomEvent_11", "imc-sim-service"),
                        matchBill.getString("billno"), applyAmount, mergeBill.getString("blueinvoicecode"), mergeBill.getString("blueinvoiceno"),applyAmount.compareTo(invoiceAmount) != 0 ?invoiceAmount:remainRedAmount));
            }

            if (applyTax.abs().compareTo(totalTax) != 0||applyTax.abs().compareTo(canRedTax) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "指定蓝票税额与开票申请单税额不匹配，红冲原因为开票有误时，仅支持蓝票全额红冲，请重新选择蓝票，单据编号:[%1$s]，" +
                                "单据税额:[%2$s]，原蓝票代码:[%3$s]，原蓝票号码:[%4$s]，原蓝票税额:[%5$s]",
                        "AllEBillTabCustomEvent_12", "imc-sim-service"),
                        matchBill.getString("billno"), applyTax, mergeBill.getString("blueinvoicecode"), mergeBill.getString("blueinvoiceno"),applyTax.compareTo(totalTax) != 0 ?totalTax:canRedTax));
            }
        }

        matchBill.set("matchtarget", "3");
        matchBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
        matchBill.set("matchtype", "0");
        matchBill.set("matchinvoicenum", 1);
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        // Every item gets one original-invoice row carrying the whole invoice amount and tax, item
        // sequence -1 and push status "-1"; secondPageReturn therefore reads the amount once for
        // target "3" instead of summing it.
        for (DynamicObject item : items) {
            item.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
            DynamicObjectCollection oriItems = item.getDynamicObjectCollection("subentryentity");
            DynamicObject oriItem = oriItems.addNew();
            oriItem.set("oriinvoiceid", invoice.getPkValue());
            oriItem.set("oriitemseq", -1);
            oriItem.set("oriinvoicecode", invoice.getString("invoicecode"));
            oriItem.set("oriinvoiceno", invoice.getString("invoiceno"));
            oriItem.set("pushstatus", "-1");
            oriItem.set("oriitemamount", invoice.getBigDecimal("invoiceamount"));
            oriItem.set("oriitemtax", invoice.getBigDecimal("totaltax"));
        }
        // The reversal reason is copied from the source bill, and the matched figures are taken
        // from the invoice.
        matchBill.set("redreason", mergeBill.getString("redreason"));
        matchBill.set("matchamount", invoice.getBigDecimal("invoiceamount"));
        matchBill.set("matchtax", invoice.getBigDecimal("totaltax"));
        matchBill.set("matchtotalamount", invoice.getBigDecimal("totalamount"));
        // Same transaction as the confirmation path: the invoice is marked occupied, the match
        // bill saved, the source bills updated with status "33", and any failure rolls back and
        // rethrows.
        try (TXHandle tx = TX.required()) {
            try {
                invoice.set("occupystatus", "1");
                ImcSaveServiceHelper.update(invoice);
                ImcSaveServiceHelper.save(matchBill);
                List<String> saveIdList = AllEBillWorkbenchCacheHelper.getSavedMatchBillIdList(that);
                saveIdList.add(String.valueOf(matchBill.getLong("id")));
                this.putPageCache(that, "save_matchbillPks", saveIdList.stream().distinct().collect(Collectors.joining(",")));
                this.setBillComprehensiveStatus(that, matchBill, false);
            } catch (Throwable e) {
                LOGGER.error("提交开票异常", e);
                that.getView().showErrorNotification(e.getMessage());
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Converts a match bill into display rows. The bill's fields, without items, form the base
     * map. For the second page secondPageReturn builds a single row. Otherwise one row is built
     * per distinct blue invoice (code and number) and per distinct confirmation number, each a
     * copy of the base map with invoice or confirmation details laid over it; confirmation lookups
     * are memoised in a local map.
     */
    public List<Map<String, Object>> handleMatchBill(DynamicObject matchBill, boolean isSecondPage) {
        Map<String, Object> matchBillMap = DynamicObjectUtil.dynamicObjectToMap(matchBill, true);
        matchBillMap.remove("sim_original_bill_item");
        if (isSecondPage) {
            return secondPageReturn(matchBill, matchBillMap);
        }
        Map<String, Map<String, Object>> redConfirmItemListMap = new HashMap<>(4);
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        Map<String, DynamicObject> redConfirmMap = new HashMap<>(items.size());
        for (DynamicObject item : items) {
            DynamicObjectCollection oriInvoiceItems = item.getDynamicObjectCollection("subentryentity");
            for (DynamicObject oriInvoiceItem : oriInvoiceItems) {
                String oriInvoiceCode = oriInvoiceItem.getString("oriinvoicecode");
                String oriInvoiceNo = oriInvoiceItem.getString("oriinvoiceno");
                // Code and number are joined with "●◆■" as the key, so one invoice referenced by
                // several items yields one row.
                if (redConfirmItemListMap.containsKey(oriInvoiceCode + "●◆■" + oriInvoiceNo)) {
                    continue;
                }
                Map<String, Object> redConfirmItemMap = new HashMap<>(4);
                matchBillMap.forEach(redConfirmItemMap::put);
                redConfirmItemMap.put("originalinvoicecode", oriInvoiceItem.getString("oriinvoicecode"));
                redConfirmItemMap.put("originalinvoiceno", oriInvoiceItem.getString("oriinvoiceno"));
                // The invoice type code is replaced by its description from the InvoiceType enum.
                redConfirmItemMap.put("invoicetype", InvoiceType.getDescription((String) redConfirmItemMap.get("invoicetype")));
                String number = oriInvoiceItem.getString("infocode");
                redConfirmItemMap.put("number",number);
                DynamicObject redConfirm = getRedConfirm(redConfirmMap, number);
                if (redConfirm != null) {
                    redConfirmItemMap.put("redreason", RedReasonEnum.getDescriptionByEleTypeCode(redConfirm.getString("redreason")));
                    redConfirmItemMap.put("invoiceamount", redConfirm.getString("invoiceamount"));
                    redConfirmItemMap.put("confirmstatus", redConfirm.getString("confirmstatus"));
                    redConfirmItemMap.put("enteridentity", redConfirm.getString("enteridentity"));
                    redConfirmItemMap.put("failreason", redConfirm.getString("failreason"));
                }
                redConfirmItemListMap.put(oriInvoiceCode + "●◆■" + oriInvoiceNo, redConfirmItemMap);
            }
            DynamicObjectCollection matchConfirmItems = item.getDynamicObjectCollection("confirmsubentryentity");
            for (DynamicObject matchConfirmItem : matchConfirmItems) {
                String number = matchConfirmItem.getString("confirminfocode");
                // Confirmation rows are keyed by number alone in the same map as the invoice keys;
                // a number already present is skipped.
                if (redConfirmItemListMap.containsKey(number)) {
                    continue;
                }
                Map<String, Object> redConfirmItemMap = new HashMap<>(4);
                matchBillMap.forEach(redConfirmItemMap::put);
                redConfirmItemMap.put("invoicetype", InvoiceType.getDescription((String) redConfirmItemMap.get("invoicetype")));
                redConfirmItemMap.put("number",number);
                DynamicObject redConfirm = getRedConfirm(redConfirmMap, number);
                if (redConfirm != null) {
                    redConfirmItemMap.put("originalinvoicecode", redConfirm.getString("originalinvoicecode"));
                    redConfirmItemMap.put("originalinvoiceno", redConfirm.getString("originalinvoiceno"));
                    redConfirmItemMap.put("redreason", RedReasonEnum.getDescriptionByEleTypeCode(redConfirm.getString("redreason")));
                    redConfirmItemMap.put("invoiceamount", redConfirm.getString("invoiceamount"));
                    redConfirmItemMap.put("confirmstatus", redConfirm.getString("confirmstatus"));
                    redConfirmItemMap.put("enteridentity", redConfirm.getString("enteridentity"));
                    redConfirmItemMap.put("failreason", redConfirm.getString("failreason"));
                }
                redConfirmItemListMap.put(number, redConfirmItemMap);
            }
        }
        // HashMap values come back in no defined order, so row order is not stable between calls.
        return new ArrayList<>(redConfirmItemListMap.values());
    }

    /**
     * Builds the single second-page row: the match percentage, the unmatched amount and a list of
     * one row per blue invoice or confirmation. The percentage is abs(matchamount) × 100 /
     * abs(applyamount) truncated to two places: -33.337 against -100 gives 33.33%. An applyamount
     * of zero makes the division throw ArithmeticException. The unmatched amount adds
     * abs(matchamount) to the negative applyamount: -100 and -60 give -40.00.
     */
    private List<Map<String, Object>> secondPageReturn(DynamicObject matchBill, Map<String, Object> matchBillMap) {
        matchBillMap.put("matchpercent", matchBill.getBigDecimal("matchamount").abs().multiply(new BigDecimal("100")).divide(matchBill.getBigDecimal("applyamount").abs(), 2, RoundingMode.DOWN).toString() + "%");
        matchBillMap.put("unmatchamount", matchBill.getBigDecimal("applyamount").add(matchBill.getBigDecimal("matchamount").abs()).setScale(2, RoundingMode.HALF_UP).toString());
        List<Map<String, Object>> invoiceOrRedConfirmList = new ArrayList<>(4);
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        Map<String, DynamicObject> blueInvoiceMap = new HashMap<>(items.size());
        Map<String, DynamicObject> redConfirmMap = new HashMap<>(items.size());
        String matchTarget = matchBill.getString("matchtarget");
        // matched amount per blue invoice, keyed by invoice code and number
        Map<String, BigDecimal> invoice2AmountMap = new HashMap<>(4);
        // Matched amounts are gathered only for targets "0" and "3". Target "0" sums the item
        // amounts per invoice. Target "3" keeps the first, since each item repeats the whole
        // invoice amount: three items of 100.00 give 300.00 under "0" and 100.00 under "3".
        if ("0".equals(matchTarget) || "3".equals(matchTarget)) {
            for (DynamicObject item : items) {
                DynamicObjectCollection oriInvoiceItems = item.getDynamicObjectCollection("subentryentity");
                for (DynamicObject oriInvoiceItem : oriInvoiceItems) {
                    String invoiceCode = oriInvoiceItem.getString("oriinvoicecode");
                    String invoiceNo = oriInvoiceItem.getString("oriinvoiceno");
                    BigDecimal amount = invoice2AmountMap.get(invoiceCode + "●◆■" + invoiceNo);
                    if (amount == null) {
                        invoice2AmountMap.put(invoiceCode + "●◆■" + invoiceNo, oriInvoiceItem.getBigDecimal("oriitemamount"));
                    } else if ("0".equals(matchTarget)) {
                        invoice2AmountMap.put(invoiceCode + "●◆■" + invoiceNo, amount.add(oriInvoiceItem.getBigDecimal("oriitemamount")));
                    }
                }
            }
        }
        for (DynamicObject item : items) {
            DynamicObjectCollection oriInvoiceItems = item.getDynamicObjectCollection("subentryentity");
            for (DynamicObject oriInvoiceItem : oriInvoiceItems) {
                String invoiceCode = oriInvoiceItem.getString("oriinvoicecode");
                String invoiceNo = oriInvoiceItem.getString("oriinvoiceno");
                // Deduplication relies on getInvoice storing the key; when both code and number
                // are blank nothing is stored, so each such row is emitted separately.
                if (blueInvoiceMap.containsKey(invoiceCode + "●◆■" + invoiceNo)) {
                    continue;
                }
                Map<String, Object> oriInvoiceItemMap = new HashMap<>(4);
                oriInvoiceItemMap.put("originalinvoicecode", invoiceCode);
                oriInvoiceItemMap.put("originalinvoiceno", invoiceNo);
                oriInvoiceItemMap.put("number", oriInvoiceItem.getString("infocode"));
                oriInvoiceItemMap.put("buyername", matchBill.getString("buyername"));
                DynamicObject invoice = getInvoice(invoiceCode, invoiceNo, blueInvoiceMap);
                if (invoice != null) {
                    BigDecimal matchAmount = invoice2AmountMap.get(invoiceCode + "●◆■" + invoiceNo);
                    // An invoice with no gathered amount shows a matched amount of zero.
                    matchAmount = matchAmount == null ? BigDecimal.ZERO : matchAmount;
                    oriInvoiceItemMap.put("oriinvoicetype", InvoiceType.getDescription(invoice.getString("invoicetype")));
                    oriInvoiceItemMap.put("matchamount", matchAmount);
                    oriInvoiceItemMap.put("totalamount", "");
                    // A row counts as fully reversed when the invoice amount equals the matched
                    // amount; compareTo ignores scale, so 100.0 equals 100.00.
                    oriInvoiceItemMap.put("isallred", invoice.getBigDecimal("invoiceamount").compareTo(matchAmount) == 0);
                }
                // Looking up the row's confirmation number also records it in redConfirmMap, so
                // the confirmation loop below skips that number.
                DynamicObject redConfirm = getRedConfirm(redConfirmMap, oriInvoiceItem.getString("infocode"));
                if (redConfirm != null) {
                    oriInvoiceItemMap.put("confirmstatus", redConfirm.getString("confirmstatus"));
                }
                invoiceOrRedConfirmList.add(oriInvoiceItemMap);
            }
            DynamicObjectCollection matchConfirmItems = item.getDynamicObjectCollection("confirmsubentryentity");
            for (DynamicObject matchConfirmItem : matchConfirmItems) {
                String infoCode = matchConfirmItem.getString("confirminfocode");
                if (redConfirmMap.containsKey(infoCode)) {
                    continue;
                }
                Map<String, Object> matchConfirmItemMap = new HashMap<>(4);
                String invoiceCode = matchConfirmItem.getString("confirmoriinvoicecode");
                String invoiceNo = matchConfirmItem.getString("confirmoriinvoiceno");
                matchConfirmItemMap.put("originalinvoicecode", invoiceCode);
                matchConfirmItemMap.put("originalinvoiceno", invoiceNo);
                matchConfirmItemMap.put("number", matchConfirmItem.getString("confirminfocode"));
                matchConfirmItemMap.put("buyername", matchBill.getString("buyername"));
                DynamicObject redConfirm = getRedConfirm(redConfirmMap, matchConfirmItem.getString("confirminfocode"));
                if (redConfirm != null) {
                    matchConfirmItemMap.put("confirmstatus", redConfirm.getString("confirmstatus"));
                    matchConfirmItemMap.put("matchamount", redConfirm.getBigDecimal("invoiceamount").setScale(2, RoundingMode.HALF_UP));
                    // For a confirmation, full reversal means the absolute confirmation amount
                    // equals its original invoice amount.
                    boolean isAllRed = redConfirm.getBigDecimal("invoiceamount").abs().compareTo(redConfirm.getBigDecimal("originalinvoiceamount")) == 0;
                    matchConfirmItemMap.put("isallred", isAllRed);
                }
                redConfirmMap.put(infoCode, redConfirm);
                DynamicObject invoice = getInvoice(invoiceCode, invoiceNo, blueInvoiceMap);
                if (invoice != null) {
                    matchConfirmItemMap.put("oriinvoicetype", InvoiceType.getDescription(invoice.getString("invoicetype")));
                    matchConfirmItemMap.put("totalamount", "");
                }
                invoiceOrRedConfirmList.add(matchConfirmItemMap);
            }
        }
        matchBillMap.put("invoiceOrRedConfirm", invoiceOrRedConfirmList);
        return Collections.singletonList(matchBillMap);
    }

    /**
     * Memoised lookup of a blue invoice by code and number, reading only type, remaining red
     * amount, status and amount. Both blank gives null without a query. A stored null looks the
     * same as an absent key, so an invoice that does not exist is queried again on each call.
     */
    private DynamicObject getInvoice(String invoiceCode, String invoiceNo, Map<String, DynamicObject> blueInvoiceMap) {
        DynamicObject invoice = null;
        if (StringUtils.isNotBlank(invoiceCode) || StringUtils.isNotBlank(invoiceNo)) {
            invoice = blueInvoiceMap.get(invoiceCode + "●◆■" + invoiceNo);
            if (invoice == null) {
                invoice = QueryServiceHelper.queryOne("sim_vatinvoice", String.join(",",
                        "invoicetype", "remainredamount", "invoicestatus", "invoiceamount"),
                        InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo).toArray());
            }
            blueInvoiceMap.put(invoiceCode + "●◆■" + invoiceNo, invoice);
        }
        return invoice;
    }

    /**
     * Memoised lookup of a confirmation bill by number with the same pattern: a blank number gives
     * null, and a stored null is queried again on the next call.
     */
    private DynamicObject getRedConfirm(Map<String, DynamicObject> redConfirmMap, String number) {
        DynamicObject redConfirm = null;
        if (StringUtils.isNotBlank(number)) {
            redConfirm = redConfirmMap.get(number);
            if (redConfirm == null) {
                redConfirm = QueryServiceHelper.queryOne("sim_red_confirm_bill", String.join(",", "redreason", "invoiceamount", "originalinvoiceamount",
                                "confirmstatus", "enteridentity", "failreason", "originalinvoicecode", "originalinvoiceno"),
                        new QFilter("number", "=", number).toArray());
            }
            redConfirmMap.put(number, redConfirm);
        }
        return redConfirm;
    }

    /**
     * Drops one bill from the selection and adjusts the labels by subtraction. The last remaining
     * bill cannot be removed. Any exception sends an error reply to the control with no message.
     */
    private void removeBill(AbstractFormPlugin that, String param){
        try {
            JSONObject json = JSONObject.parseObject(param);
            List<String> cacheBillIdList = AllEBillWorkbenchCacheHelper.getCacheBillIdList(that);
            if (cacheBillIdList.size() == 1) {
                that.getView().showTipNotification(ResManager.loadKDString("请至少保留一个开票申请单！",
                        "AllEBillTabCustomEvent_2", "imc-sim-service"));
                updateCustomControlError(that,null,"bill/removeBill");
                return;
            }
            // Every cached id equal to the argument's id is removed; an id not in the list leaves
            // it unchanged while the labels below are still reduced.
            this.putPageCache(that, "pks", cacheBillIdList.stream().filter(pk -> !pk.equals(json.getString("id"))).collect(Collectors.joining(",")));

            setBillCountLabel(that);
            // The cached total label minus the removed bill's total, rounded half up to two
            // places: 300.00 - 120.50 gives 179.50.
            BigDecimal totalAmount = new BigDecimal(getPageCacheVal(that,"totalamountlabel")).subtract(json.getBigDecimal("totalamount")).setScale(2, RoundingMode.HALF_UP);
            this.putPageCache(that,"totalamountlabel",totalAmount.toString());
            this.setTotalAmountLabel(that);
            int itemCount = json.getInteger("itemcount");
            // The item count label is reduced by the removed bill's item count; a non-numeric
            // cached label throws and ends in the catch.
            this.putPageCache(that,"itemcountlabel",String.valueOf(Integer.parseInt(getPageCacheVal(that,"itemcountlabel")) - itemCount));
            this.setItemCountLabel(that);
            updateCustomControl(that,null,"bill/removeBill");
        } catch (Exception e) {
            updateCustomControlError(that,null,"bill/removeBill");
        }
    }

    /**
     * Answers a paging or search request. The reply echoes the request fields plus total, page
     * count and the page's bills. "total" is the size of the whole cached selection, not the
     * number of rows that pass the name filters.
     */
    private void queryBill(AbstractFormPlugin that, String param){
        JSONObject json = JSONObject.parseObject(param);
        List<Long> pkList = AllEBillWorkbenchCacheHelper.getCacheBillIdList(that).stream().map(Long::parseLong).collect(Collectors.toList());
        // This call sits outside the try, so its failures are not turned into an error reply.
        List<Long> subIdList = getSubIdList(pkList, json);

        Map<String, Object> map = new HashMap<>(json);
        try (DataSet ds = queryBillDataSet(json, subIdList)) {
            DynamicObjectCollection bills = ORMUtil.toDynamicObjectCollection(ds, "sim_original_bill");
            map.put("total", pkList.size());
            // "pageSize" must be present and non-zero; a missing value or zero throws, the error
            // is shown and an error reply sent. With 25 bills and page size 10: (25-1)/10+1 = 3
            // pages.
            map.put("totalPage",(pkList.size()-1)/ json.getInteger("pageSize") + 1);
            map.put("bills", DynamicObjectUtil.dynamicObjects2ListMap(bills, true));
            updateCustomControl(that,map,"bill/queryBill");
        } catch (Exception e) {
            that.getView().showErrorNotification(e.getMessage());
            updateCustomControlError(that,map,"bill/queryBill");
        }
    }

    /**
     * Restricts the query to the page's ids and adds a contains match on bill number and buyer
     * name when given. It selects the first-page fields plus the merge rule name as
     * "mergerulename", in the same descending originbillseq order mergeBill uses.
     */
    private DataSet queryBillDataSet(JSONObject json, List<Long> subIdList) {
        ORM orm = ORM.create();
        QFilter qFilter = new QFilter("id", "in", subIdList);
        String billNo = json.getString("billno");
        if (StringUtils.isNotBlank(billNo)) {
            // The value is wrapped in "%" so the match finds the text anywhere in the bill number.
            qFilter.and("billno", "like", "%" + billNo + "%");
        }
        String buyerName = json.getString("buyername");
        if (StringUtils.isNotBlank(buyerName)) {
            qFilter.and("buyername", "like", "%" + buyerName + "%");
        }
        return orm.queryDataSet("AllEBillTabCustomEvent.queryBill", "sim_original_bill",
                String.join(",", FIRST_PAGE_SELECT_FIELD, "mergerule.name as mergerulename"),
                qFilter.toArray(), "originbillseq desc"
        );
    }

    /**
     * Opens one original bill read-only in a new main tab, with "source" = "workbench" as a custom
     * parameter. A blank id or an id with no sim_original_bill record gives the same "not found"
     * tip.
     */
    private void openOriginalBill(AbstractFormPlugin that, String pk) {
        if (StringUtils.isBlank(pk)) {
            that.getView().showTipNotification(ResManager.loadKDString("查无此单据。",
                    "AllEBillTabCustomEvent_3", "imc-sim-service"));
            return;
        }
        // Long.valueOf throws on a non-numeric id, and this method does not catch it.
        if (!QueryServiceHelper.exists("sim_original_bill",Long.valueOf(pk))) {
            that.getView().showTipNotification(ResManager.loadKDString("查无此单据。",
                    "AllEBillTabCustomEvent_3", "imc-sim-service"));
            return;
        }
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setPkId(pk);
        billShowParameter.setStatus(OperationStatus.VIEW);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setFormId("sim_original_bill");
        billShowParameter.setCustomParam("source","workbench");
        that.getView().showForm(billShowParameter);
    }

}
