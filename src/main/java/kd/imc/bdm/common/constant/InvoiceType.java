/*
 * Maps six invoice type codes to localized names through two parallel arrays: a code's index picks
 * both its name and its resource key, and an unknown code gives an empty string.
 */
package kd.imc.bdm.common.constant;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

/** Invoice type codes and their names. */
public class InvoiceType {

    private static final String[] CODES = {"004", "007", "026", "028", "081", "082"};

    private static final String[] NAMES = {"增值税专用发票", "增值税普通发票", "增值税电子普通发票",
            "增值税电子专用发票", "电子发票（增值税专用发票）", "电子发票（普通发票）"};

    public static String getDescription(String code) {
        int i = Arrays.asList(CODES).indexOf(code);
        return i < 0 ? "" : ResManager.loadKDString(NAMES[i], "InvoiceType_" + i, "imc-bdm-common");
    }
}
