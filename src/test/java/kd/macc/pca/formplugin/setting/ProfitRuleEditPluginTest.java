/*
 * Replays the settle rule edit script and checks the printed grid rows. The custom plug-in, price
 * and tax rate cells must be enabled or disabled by each row's sources, and disabled cells must
 * lose their values. Each profit centre picker must leave out the centre chosen on the other side.
 */
package kd.macc.pca.formplugin.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.macc.pca.ShellRun;

class ProfitRuleEditPluginTest {
    /** Every printed line of a grid row, in print order. */
    private static List<String> rows(List<String> out, int row) {
        List<String> lines = new ArrayList<>();
        for (String line : out) {
            if (line.startsWith("    [" + row + "] ")) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static void assertStates(String line, String... states) {
        for (String state : states) {
            assertTrue(line.contains(state), state + " in " + line);
        }
    }

    @Test
    void dependentFieldsFollowTheirSourcesAndPickersExcludeEachOther() throws Exception {
        List<String> out = new ShellRun().script("src/test/resources/settlerule/edit.txt");
        // opened: states rebuilt from the saved sources
        assertTrue(out.contains("  currency = 1 人民币 visible"), out.toString());
        assertStates(rows(out, 0).get(0), "customplugin enabled", "price enabled", "taxrate enabled");
        assertStates(rows(out, 1).get(0), "customplugin disabled", "price disabled", "taxrate disabled");
        // changed sources: disabled fields are cleared at once
        String row0 = rows(out, 0).get(1);
        // With source ,6, the price stays enabled and holds 10. The plug-in and tax rate cells are
        // disabled and no longer printed with a value.
        assertStates(row0, "settlesource=,6, price=10 taxsource=1 ", "customplugin disabled", "price enabled", "taxrate disabled");
        assertFalse(row0.contains("customplugin=") || row0.contains("taxrate="), row0);
        assertStates(rows(out, 1).get(1), "customplugin disabled", "price enabled", "taxrate enabled");
        assertTrue(out.contains("  currency = null hidden"));
        assertTrue(out.contains("  currency = null visible"));
        // the new row
        assertStates(rows(out, 2).get(0), "customplugin disabled", "price disabled", "taxrate disabled");
        // pickers
        int supplier = out.indexOf("picker bd_profitcenter filters [id != 12]");
        assertEquals(Arrays.asList("  11 华东工厂", "  13 华南销售"), out.subList(supplier + 1, supplier + 3));
        int demand = out.indexOf("picker bd_profitcenter filters [id != 11]");
        assertEquals(Arrays.asList("  12 华东销售", "  13 华南销售"), out.subList(demand + 1, demand + 3));
        int open = out.indexOf("picker bd_profitcenter filters []");
        // The unfiltered picker must be the fourth line from the end, with its three listed lines
        // after it.
        assertEquals(out.size() - 4, open, out.toString());
    }
}
