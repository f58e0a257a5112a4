package kd.macc.pca.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.pca.ShellRun;
import standin.Store;

class ProfitMappingOpPluginTest {
    private static final String CLASH = "不能同时启用多条“单据对象”相同的数据。";

    @Test
    void saveAndEnableLeaveOneEnabledMappingPerBill() throws Exception {
        List<String> out = new ShellRun().script("src/test/resources/mapping/save-enable.txt");
        // After saving PM-02 enabled: PM-01 (same bill) is disabled, PM-04 (other bill) stays enabled.
        assertFalse(out.get(out.indexOf("operation save succeeded") + 1).contains("enable=1"), out.toString());
        assertTrue(out.get(out.indexOf("operation save succeeded") + 4).contains("enable=1"));
        assertTrue(out.contains("operation enable failed: 11: " + CLASH + "; 12: " + CLASH));
        assertTrue(out.contains("operation enable succeeded"));
        // A new mapping is refused without its bill, then saved enabled, disabling PM-03 of the same bill.
        assertTrue(out.contains("operation save failed: 请填写“单据对象”。"));
        // A mapping saved disabled leaves the enabled one of its bill alone.
        assertEquals("{11=1, 12=0, 13=0, 14=0, 100000001=1, 100000002=0}", enables().toString());
    }

    @Test
    void aClashingEnableChangesNothing() {
        ShellRun shell = new ShellRun();
        shell.run("load src/test/resources/mapping/mappings.json", "list pca_profitmapping", "select 0,1,2");
        assertEquals("operation enable failed: 11: " + CLASH + "; 12: " + CLASH, shell.run("op enable").get(0));
        assertEquals("{11=1, 12=0, 13=0, 14=1}", enables().toString());
    }

    private static Map<Object, String> enables() {
        Map<Object, String> enables = new TreeMap<>();
        for (DynamicObject m : Store.load("pca_profitmapping", null)) {
            enables.put(m.getPkValue(), m.getString("enable"));
        }
        return enables;
    }
}
