/*
 * Rewrites price and taxprice in each row map as plain decimal strings without trailing zeros, so
 * 12.500 becomes "12.5" and 1E+2 becomes "100". It then recurses into every list value as nested
 * rows.
 */
package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;

/** Formats prices for display. */
public class PriceHelper {

    @SuppressWarnings("unchecked")
    public static void convertMapPrice2Str(List<Map<String, Object>> rows) {
        for (Map<String, Object> row : rows) {
            for (String key : new String[]{"price", "taxprice"}) {
                Object price = row.get(key);
                // Null and blank prices are left as they are; any other text must parse as a
                // decimal.
                if (price != null && StringUtils.isNotBlank(price.toString())) {
                    row.put(key, new BigDecimal(price.toString()).stripTrailingZeros().toPlainString());
                }
            }
            for (Object value : row.values()) {
                // Any List value is treated as a list of row maps.
                if (value instanceof List) {
                    convertMapPrice2Str((List<Map<String, Object>>) value);
                }
            }
        }
    }
}
