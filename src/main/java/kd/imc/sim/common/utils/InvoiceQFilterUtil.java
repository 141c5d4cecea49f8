/*
 * Builds an invoice filter on the invoice number and adds the code condition only when the code is
 * not blank.
 */
package kd.imc.sim.common.utils;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;

/** Filters on invoices. */
public class InvoiceQFilterUtil {

    public static QFilter getInvoiceByCodeAndNo(String code, String no) {
        QFilter filter = new QFilter("invoiceno", "=", no);
        return StringUtils.isBlank(code) ? filter : filter.and("invoicecode", "=", code);
    }
}
