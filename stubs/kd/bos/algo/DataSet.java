// Plain stand-in of the platform's DataSet: the rows of a query, each a map of the selected columns.
package kd.bos.algo;

import java.util.List;
import java.util.Map;

public class DataSet implements AutoCloseable {
    private final List<Map<String, Object>> rows;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    @Override
    public void close() {
    }
}
