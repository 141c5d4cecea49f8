package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.dto.BillRelationDTO;

/**
 * Reads the workbench's id lists and merge relations back from the page cache.
 */
public class AllEBillWorkbenchCacheHelper {

    /** The chosen source bill ids (page cache pks). */
    public static List<String> getCacheBillIdList(AbstractFormPlugin that) {
        return getIdList(that, "pks");
    }

    /** The match bill ids shown on the negative tab (page cache matchbillPks). */
    public static List<String> getCacheMatchBillIdList(AbstractFormPlugin that) {
        return getIdList(that, "matchbillPks");
    }

    /** The match bill ids already saved (page cache save_matchbillPks). */
    public static List<String> getSavedMatchBillIdList(AbstractFormPlugin that) {
        return getIdList(that, "save_matchbillPks");
    }

    /** The relations of the last merge, source bill to resulting bill. */
    public static List<BillRelationDTO> getCacheMatchBillRelations(AbstractFormPlugin that) {
        String val = that.getPageCache().get("mergeRelations");
        return StringUtils.isBlank(val) ? new ArrayList<>() : JSON.parseArray(val, BillRelationDTO.class);
    }

    private static List<String> getIdList(AbstractFormPlugin that, String key) {
        String val = that.getPageCache().get(key);
        return StringUtils.isBlank(val) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(val.split(",")));
    }
}
