/*
 * Runs the mapping list script and checks that both key columns show display names on the first
 * and second page.
 */
package kd.macc.pca.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.macc.pca.ShellRun;

class ProfitMappingListPluginTest {
    @Test
    void listShowsKeysAsDisplayNamesOnEveryPage() throws Exception {
        List<String> out = new ShellRun().script("src/test/resources/mapping/mapping-list.txt");
        assertTrue(out.contains("  page 1, 3 rows"), out.toString());
        // Index 4 is the first row line of page 1, given the lines the script prints before it.
        assertTrue(out.get(4).startsWith("  [0] id=11 ") && out.get(4).contains(" profitcenterkey=利润中心 cpprofitcenterkey=物料明细.分录利润中心 "));
        assertTrue(out.get(5).endsWith(" profitcenterkey=物料明细.分录利润中心"), out.get(5));
        assertTrue(out.contains("  page 2, 1 rows"));
        // The last printed line is the only row of page 2, whose two key columns are the reverse
        // of row 11's.
        assertTrue(out.get(out.size() - 1).startsWith("  [0] id=14 ")
                && out.get(out.size() - 1).endsWith(" profitcenterkey=物料明细.分录利润中心 cpprofitcenterkey=利润中心"));
    }
}
