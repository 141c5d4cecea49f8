/*
 * Collects a merge's output: the resulting bills in group order, one relation per source bill, and
 * the source bill numbers listed under each resulting bill's number. Relations and the map are
 * final and filled in place through their getters; only the bill list can be replaced.
 */
package kd.imc.bdm.common.dto.merge;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.BillRelationDTO;

/** The resulting bills, their relations to the source bills and the billno map. */
public class MergeResponseDTO {

    private List<DynamicObject> bills = new ArrayList<>();

    private final List<BillRelationDTO> relations = new ArrayList<>();

    private final Map<String, List<String>> billNoMap = new LinkedHashMap<>();

    public List<DynamicObject> getBills() {
        return bills;
    }

    public void setBills(List<DynamicObject> bills) {
        this.bills = bills;
    }

    public List<BillRelationDTO> getRelations() {
        return relations;
    }

    public Map<String, List<String>> getBillNoMap() {
        return billNoMap;
    }
}
