/*
 * Tests of the settle price log form. Each script is replayed line by line, and every command's
 * output is kept with the command so an assertion can pick the n-th run of a command. The tests
 * cover querying, the quote log panel and opening the log from a settle price row.
 */
package kd.macc.pca.formplugin.price;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.macc.pca.ShellRun;

class ProfitSettlePriceLogFormPluginTest {
    private static final String DIR = "src/test/resources/pricelog/";

    /** Runs a script of the shell and returns, for each command, the command and what it printed. */
    private static List<List<String>> transcript(String script) throws IOException {
        ShellRun shell = new ShellRun();
        List<List<String>> steps = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(DIR + script), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                List<String> step = new ArrayList<>();
                step.add(line);
                step.addAll(shell.run(line));
                steps.add(step);
            }
        }
        return steps;
    }

    /** What the n-th run of a command printed. */
    private static List<String> printed(List<List<String>> steps, String command, int n) {
        for (List<String> step : steps) {
            // Post-decrement makes n count matches from zero: n=0 returns the first run, n=1 the
            // second.
            if (step.get(0).equals(command) && n-- == 0) {
                // A subList view without the command line, so index 0 is the first printed line.
                return step.subList(1, step.size());
            }
        }
        throw new AssertionError("no run " + n + " of " + command);
    }

    @Test
    void queryShowsDetailsWithOrdersReplacedByDownstreamBills() throws Exception {
        List<List<String>> t = transcript("query.txt");
        assertEquals("  billtypebiz =  items [im_saloutbill=销售出库单, im_purinbill=采购入库单]", printed(t, "show billtypebiz", 0).get(1));
        // The first two queries stop with a tip for the missing bill type and then the missing
        // bill number; the third prints nothing.
        assertEquals(Collections.singletonList("tip: 请选择“取价单据名称”。"), printed(t, "op queryap", 0));
        assertEquals(Collections.singletonList("tip: 请输入“取价单据编号”。"), printed(t, "op queryap", 1));
        assertEquals("  billno = SO-001,SO-002,PUR-01,SAL-01", printed(t, "show billno", 0).get(1));
        assertEquals(Collections.emptyList(), printed(t, "op queryap", 2));

        List<String> rows = printed(t, "show entryentity", 0);
        // Rows are ordered by book date descending, so PI-002 of 2024-05-12 comes before the
        // 2024-05-10 bills.
        assertEquals("  entryentity: 4 rows", rows.get(1));
        String pi2 = rows.get(2);
        assertTrue(pi2.startsWith("    [0] sourcetype=im_purinbill 采购入库单 sourcenum=PI-002 bookdate=2024-05-12 result=S"), pi2);
        // PI-002's demand side shows VPI-01, not the bill recorded on the detail.
        assertTrue(pi2.contains(" demandtype=im_purinbill 采购入库单 demandnum=VPI-01 material=501 螺丝 auxpty=9 "), pi2);
        assertTrue(pi2.contains(" demandbillid=2101 demandentryid=21011"), pi2);
        assertTrue(rows.get(3).startsWith("    [1] sourcetype=im_saloutbill 销售出库单 sourcenum=SO-002 bookdate=2024-05-10 "), rows.get(3));
        assertTrue(rows.get(4).startsWith("    [2] sourcetype=im_saloutbill 销售出库单 sourcenum=SO-001 bookdate=2024-05-10 "), rows.get(4));
        String pi1 = rows.get(5);
        // The failed row carries a short reason and a longer tag.
        assertTrue(pi1.startsWith("    [3] sourcetype=im_purinbill 采购入库单 sourcenum=PI-001 bookdate=2024-05-10 result=F "
                + "failreason=未找到价格 failreason_tag=未找到价格：供需双方无结算规则 "), pi1);
        assertTrue(pi1.contains(" supplytype=im_saloutbill 销售出库单 supplynum=VSO-01 "), pi1);
        assertTrue(pi1.contains(" supplybillid=1101 supplierentryid=11011 "), pi1);

        // The second display holds two rows, header included in the four lines.
        List<String> byMaterial = printed(t, "show entryentity", 1);
        assertEquals(4, byMaterial.size());
        assertTrue(byMaterial.get(2).startsWith("    [0] sourcetype=im_purinbill 采购入库单 sourcenum=PI-002 "));
        assertTrue(byMaterial.get(3).startsWith("    [1] sourcetype=im_saloutbill 销售出库单 sourcenum=SO-001 "));

        // The fourth and fifth queries find no data and only tip.
        assertEquals(Collections.singletonList("tip: 未查询到数据。"), printed(t, "op queryap", 3));
        assertEquals(Collections.singletonList("tip: 未查询到数据。"), printed(t, "op queryap", 4));
    }

    @Test
    void clickingAPriceListRowShowsTheQuoteLogOfItsSupplyOrg() throws Exception {
        List<List<String>> t = transcript("details.txt");
        // The log panel first prints without "visible", so it starts hidden.
        assertEquals("  [logdetails_flex]", printed(t, "show logdetails_flex", 0).get(1));
        // Clicking a row fills the log text from the quote log of that row's supply org.
        assertEquals("  [logdetails] text \"### 价格目录取价：命中价目表 PL-01，单价 10\"", printed(t, "show logdetails", 0).get(1));
        assertEquals("  [logdetails_flex] visible", printed(t, "show logdetails_flex", 1).get(1));
        assertEquals("  [logdetails] text \"\"", printed(t, "show logdetails", 1).get(1));
        // A row of another org shows that org's log, and the last click clears the text.
        assertEquals("  [logdetails] text \"### 其他组织的日志\"", printed(t, "show logdetails", 2).get(1));
        assertEquals("  [logdetails] text \"\"", printed(t, "show logdetails", 3).get(1));
    }

    @Test
    void viewingTheLogOfASettlePriceRowOpensOneLinkedRow() throws Exception {
        List<List<String>> t = transcript("link.txt");
        // The log form opens in a new tab with fromLink and the row data in its params.
        assertTrue(printed(t, "op querylog", 0).get(0).startsWith(
                "opened pca_profitpricelog \"利润中心结算取价日志\" MainNewTabPage params {\"fromLink\":true,\"rowData\":"));
        List<String> manual = printed(t, "show", 0);
        // A linked open shows only the passed row and hides the filter panel and refresh button.
        assertTrue(manual.containsAll(Arrays.asList("  entryentity: 1 rows", "  [filterpanel] hidden", "  [dorefresh] hidden")), manual.toString());
        String row = manual.get(6);
        assertTrue(row.startsWith("    [0] sourcetype=im_saloutbill 销售出库单 sourcenum=SO-001 pricemode=1 result=S supply=301 华东利润中心 "), row);
        assertTrue(row.contains(" material=501 螺丝 auxpty=7 settlepricesrc=manual settleprice=12.5 settletaxprice=12.5 srcid=1001 "), row);
        assertTrue(row.contains(" operator=1 张三 operatedate="), row);

        String failed = printed(t, "show entryentity", 0).get(2);
        assertTrue(failed.contains(" result=F failreason=未找到供需双方利润中心适用的结算规则。 failreason_tag=未找到供需双方利润中心适用的结算规则。 "), failed);

        // A row with no price carries no result, price or operator fields at all.
        String unpriced = printed(t, "show entryentity", 1).get(2);
        assertEquals("    [0] sourcetype=im_purinbill 采购入库单 sourcenum=PI-002 supply=301 华东利润中心 demand=302 华南利润中心 "
                + "supplytype=im_saloutbill 销售出库单 supplynum=SO-009 demandtype=im_purinbill 采购入库单 demandnum=PI-002 "
                + "material=501 螺丝 auxpty=9 srcid=2002 srcentryid=20021", unpriced);

        // The fourth querylog prints nothing.
        assertEquals(Collections.emptyList(), printed(t, "op querylog", 3));
    }
}
