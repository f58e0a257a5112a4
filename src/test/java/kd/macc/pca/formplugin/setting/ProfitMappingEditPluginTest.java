/*
 * Tests the profit mapping edit form. It checks how choosing a bill enables the profit centre
 * fields and the filter grid, what the column tree picker offers, and how bad picker returns are
 * refused. The first test replays a script and sorts its printed lines; the second drives the
 * shell step by step. nodes and collect read a picker's tree back out of its printed open line.
 */
package kd.macc.pca.formplugin.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.macc.pca.ShellRun;
import standin.Store;

class ProfitMappingEditPluginTest {
    /**
     * Prefix of the printed line for each opening of the column tree picker.
     */
    private static final String PICKER = "opened mscommon_colstree_select ";

    @Test
    void newMappingPicksFieldsSavesFilterAndReopensUnchanged() throws Exception {
        ShellRun shell = new ShellRun();
        List<String> out = shell.script("src/test/resources/mapping/edit-mapping.txt");
        // Before a bill is chosen, the profit centre field and the filter grid, which has no
        // entity yet, are both disabled.
        assertTrue(out.contains("  profitcenter =  disabled"), out.toString());
        assertTrue(out.contains("  [filtergridap] entity null columns [] condition {\"filterRow\":[]} disabled"));
        List<String> pickers = new ArrayList<>();
        String grid = null;
        String reopened = null;
        // Keeps every picker line and the first grid line for im_saloutbill, since the null check
        // stops later ones. For form lines it keeps the last one, since each one overwrites
        // reopened.
        for (String line : out) {
            if (line.startsWith(PICKER)) {
                pickers.add(line);
            } else if (grid == null && line.startsWith("  [filtergridap] entity im_saloutbill")) {
                grid = line;
            } else if (line.startsWith("form ")) {
                reopened = line;
            }
        }
        assertTrue(grid.endsWith("customer.createorg] condition {\"filterRow\":[]} enabled"), grid);
        assertTrue(pickers.get(0).startsWith(PICKER + "\"请选择供应方利润中心\" Modal"));
        // The trees are compared depth first. The first picker holds the header centre and the
        // entry centre field; the second lacks the entry branch.
        assertEquals("[im_saloutbill, profitcenter, billentry, billentry.entryprofitcenter]", nodes(pickers.get(0)).toString());
        assertEquals("[im_saloutbill, profitcenter]", nodes(pickers.get(1)).toString());

        // 100000001 is the id the new mapping is saved under; its filter JSON is read straight
        // from the Store.
        String saved = Store.resolve("pca_profitmapping", 100000001L).getString("billfilterstr_tag");
        assertEquals("{\"filterRow\":[{\"compareType\":\"67\",\"fieldName\":\"billno\",\"value\":[\"SO-001\"]}]}", saved);
        assertEquals("form pca_profitmapping \"利润中心映射关系\"", reopened);
        assertTrue(out.contains("  profitcenter = 利润中心 enabled"));
        assertTrue(out.contains("  cpprofitcenter = 物料明细.分录利润中心 enabled"));
        assertTrue(out.get(out.size() - 1).contains("condition {\"filterRow\":[{\"compareType\":\"67\",\"fieldName\":\"billstatus\",\"value\":[\"C\"]}]} enabled"));
    }

    @Test
    void pickerPrunesTheOtherSideAndRejectsBadReturns() {
        ShellRun shell = new ShellRun();
        shell.run("open pca_profitmapping");
        assertTrue(shell.run("click profitcenter").isEmpty(), "no picker without a bill");
        shell.run("set bill im_saloutbill", "click cpprofitcenter", "close [{\"id\":\"profitcenter\",\"text\":\"利润中心\"}]");
        List<String> out = shell.run("click profitcenter");
        // Once cpprofitcenter holds the header profitcenter, that node is pruned from the
        // profitcenter picker's tree.
        assertEquals("[im_saloutbill, billentry, billentry.entryprofitcenter]", nodes(out.get(0)).toString());

        out = shell.run("close [{\"id\":\"billentry.material\",\"text\":\"物料明细.物料\"}]");
        // A field that is not a profit centre is refused with a tip, and its key stays empty.
        assertTrue(out.contains("tip: 选定的字段类型不符合要求。"), out.toString());
        assertTrue(isEmpty(shell.model().getValue("profitcenterkey")));
        shell.run("click profitcenter");
        out = shell.run("close \"abc\"");
        // A return that is not JSON gives a parse error whose text ends with the raw value.
        assertTrue(out.get(1).startsWith("error: 返回的数据解析失败：") && out.get(1).endsWith(" 参数：abc"), out.toString());

        shell.run("set cpprofitcenter null");
        assertTrue(isEmpty(shell.model().getValue("cpprofitcenterkey")));
        shell.run("click cpprofitcenter", "close [{\"id\":\"profitcenter\",\"text\":\"利润中心\"}]",
                "filter filtergridap {\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"67\",\"value\":[\"S\"]}]}");
        // Changing the bill clears both fields and their keys. It also rebuilds the filter grid
        // for the new entity with an empty condition.
        out = shell.run("set bill im_purinbill", "show");
        for (String key : new String[]{"profitcenter", "profitcenterkey", "cpprofitcenter", "cpprofitcenterkey"}) {
            assertTrue(isEmpty(shell.model().getValue(key)), key);
        }
        assertTrue(out.get(out.size() - 1).startsWith("  [filtergridap] entity im_purinbill columns [billno,"));
        assertTrue(out.get(out.size() - 1).endsWith("condition {\"filterRow\":[]} enabled"));
        out = shell.run("set bill null", "show filtergridap", "show cpprofitcenter");
        assertTrue(out.get(1).endsWith(" disabled") && out.get(3).endsWith(" disabled"), out.toString());
    }

    /**
     * A model value can come back as null or as an empty string, and both count as empty here.
     */
    private static boolean isEmpty(Object value) {
        return value == null || "".equals(value);
    }

    /** The ids of the picker's tree, depth first. */
    private static List<String> nodes(String opened) {
        // 8 is the length of " params ", so the substring starts at the JSON. jsonTree is itself a
        // JSON string and is parsed a second time.
        JSONObject params = JSON.parseObject(opened.substring(opened.indexOf(" params ") + 8));
        List<String> ids = new ArrayList<>();
        collect(JSON.parseObject(params.getString("jsonTree")), ids);
        return ids;
    }

    /**
     * Adds ids in pre-order. Every node, leaves included, needs a children array, because
     * getJSONArray gives null for a missing one and the loop would then fail.
     */
    private static void collect(JSONObject node, List<String> ids) {
        ids.add(node.getString("id"));
        for (Object child : node.getJSONArray("children")) {
            collect((JSONObject) child, ids);
        }
    }
}
