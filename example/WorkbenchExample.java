/*
 * Loads a JSON data file of entity names mapped to row arrays into the store. It then reads
 * commands from standard input and drives a form view with them, echoing each command and printing
 * whatever the view reports as shown after it. "user" sets the request's user id. "open" builds a
 * new view of sim_allebill_workbench with the comma-separated ids as its pks parameter. "click"
 * passes a control key. Any other first word is sent as a custom event of customcontrolap, with
 * the rest of the line as its argument. All data is saved before the first command is read.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * The host's part: loads the data file (argument 1) into the store, opens the workbench form as the
 * platform would and passes on one action per line of standard input, printing what the view shows.
 */
public class WorkbenchExample {

    public static void main(String[] args) throws Exception {
        // args[0] is the data file path, read as UTF-8; each top-level key names an entity and
        // maps to an array of row objects.
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        for (String entity : data.keySet()) {
            JSONArray rows = data.getJSONArray(entity);
            DynamicObject[] objs = new DynamicObject[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                objs[i] = fill(entity, rows.getJSONObject(i));
            }
            // Each entity's rows are saved as one batch, in the key order the parser yields.
            SaveServiceHelper.save(objs);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        FormView view = null;
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            // Blank lines and lines starting with # are skipped without being echoed.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Splits at the first space only, so "click btnnext" gives command "click" and
            // argument "btnnext", and an argument may itself contain spaces.
            String[] parts = line.trim().split(" ", 2);
            String arg = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                case "user":
                    RequestContext.get().setUserId(arg);
                    break;
                case "open":
                    FormShowParameter param = new FormShowParameter();
                    param.setFormId("sim_allebill_workbench");
                    // An empty argument gives an empty pks list; "1,2" gives the strings "1" and
                    // "2", not numbers.
                    param.setCustomParam("pks", arg.isEmpty() ? Collections.emptyList() : Arrays.asList(arg.split(",")));
                    view = new FormView(param);
                    break;
                case "click":
                    view.click(arg);
                    break;
                default:
                    view.customEvent("customcontrolap", parts[0], arg);
                    break;
            }
            // Shown output is printed, indented under the echoed command, once a view exists.
            if (view != null) {
                view.takeShown().forEach(shown -> System.out.println("  " + shown));
            }
        }
    }

    /**
     * Builds an object of the named entity from one JSON row, recursing for nested values. An
     * array fills the entry collection of that key, using the key as the entry entity name. A
     * nested object becomes a reference object of the entity named by the key.
     */
    private static DynamicObject fill(String entity, JSONObject row) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof JSONArray) {
                DynamicObjectCollection entries = obj.getDynamicObjectCollection(entry.getKey());
                for (Object entryRow : (JSONArray) value) {
                    entries.add(fill(entry.getKey(), (JSONObject) entryRow));
                }
            } else if (value instanceof JSONObject) {
                obj.set(entry.getKey(), fill(entry.getKey(), (JSONObject) value));
            } else {
                // Ids are longs on the platform.
                obj.set(entry.getKey(), value instanceof Integer ? Long.valueOf((Integer) value) : value);
            }
        }
        return obj;
    }
}
