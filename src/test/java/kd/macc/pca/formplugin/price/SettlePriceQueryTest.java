/*
 * Tests the settle price detail query. Setup replays the whole query script, so each test starts
 * from a grid already filled by a query. The tests change filter fields, rerun the query and
 * compare the grid's detail ids in order. They also check the refusal messages, the bill number
 * dialog and the org and profit centre pickers.
 */
package kd.macc.pca.formplugin.price;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.pca.ShellRun;

class SettlePriceQueryTest {
    private final ShellRun shell = new ShellRun();
    private List<String> out;

    @BeforeEach
    void query() throws Exception {
        out = shell.script("src/test/resources/query/query.txt");
    }

    /**
     * Collects the id of each grid row in display order, so the list assertions check order as
     * well as content.
     */
    private List<Long> ids() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : shell.model().getEntryEntity("entryentity")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    @Test
    void keepsDetailsPassingEveryFilterNewestSourceDateFirst() {
        assertEquals(Arrays.asList(9010L, 9003L, 9001L, 9002L), ids());
        DynamicObject row = shell.model().getEntryRowEntity("entryentity", 3);
        // The last row, 9002, keeps its earlier price 11.3 and its source pl in the _old fields,
        // while the settlepricesrc still to be filled starts empty.
        assertEquals(0, new BigDecimal("11.3").compareTo(row.getBigDecimal("settleprice_old")));
        assertEquals("pl", row.getString("settlepricesrc_old"));
        assertEquals("", row.getString("settlepricesrc"));
        row = shell.model().getEntryRowEntity("entryentity", 2);
        assertEquals(501L, row.getDynamicObject("material").getPkValue());
        assertEquals(41L, row.getLong("auxpty"));
        assertEquals(0, BigDecimal.TEN.compareTo(row.getBigDecimal("qty")));
        assertEquals(601L, row.getDynamicObject("unit").getPkValue());
        assertEquals("G1", row.getString("groupnumber"));
        assertEquals("2026-12-05", new SimpleDateFormat("yyyy-MM-dd").format(row.getDate("biztime")));
        // entryseq is the detail's own row number, 2, not its grid position 3.
        assertEquals(2, shell.model().getEntryRowEntity("entryentity", 3).getInt("entryseq"));
    }

    @Test
    void emptyPriceSourceAndDemandFiltersNarrowTheQuery() {
        // Filters stay set between runs, so each step first undoes the last one. Only-empty-price
        // drops 9002, the one row with an old price; source pl then keeps just 9002; demand centre
        // 2002 keeps 9010 and 9002.
        shell.run("set onlyemptysettleprice true", "op queryap");
        assertEquals(Arrays.asList(9010L, 9003L, 9001L), ids());
        shell.run("set onlyemptysettleprice false", "set pricesrc_q pl", "op dorefresh");
        assertEquals(Arrays.asList(9002L), ids());
        shell.run("set pricesrc_q null", "set demprofit_q 2002", "op queryap");
        assertEquals(Arrays.asList(9010L, 9002L), ids());
    }

    @Test
    void checkedMistakesShowTheirMessageAndLeaveAnEmptyGrid() {
        // A bill number that matches nothing gives a tip and leaves the grid empty.
        assertTrue(shell.run("set billno XX-1", "op queryap").contains("tip: 未查询到数据。"));
        assertEquals(0, ids().size());
        shell.run("set billno null", "op queryap");
        // A business object without a settle bill mapping is refused with an error, which also
        // leaves the grid empty.
        assertTrue(shell.run("set billtypebiz im_transoutbill", "op queryap")
                .contains("error: 单据“分步调出单”未配置结算单据映射，请检查结算单据映射配置。"));
        assertEquals(0, ids().size());
        // An end date that stretches the range past 31 days is warned about on the change itself
        // and again on the query.
        List<String> wide = shell.run("set billtypebiz im_saloutbill", "set daterange_enddate 2027-01-01");
        assertTrue(wide.contains("tip: 日期范围不允许超过31天，请调整日期范围。"));
        assertTrue(shell.run("op queryap").contains("tip: 日期范围不允许超过31天，请调整日期范围。"));
        assertTrue(shell.run("set billtypebiz null", "op queryap").contains("tip: 请选择“业务对象”。"));
        assertTrue(shell.run("set supprofit_q null", "op queryap").contains("tip: 请选择“供应方利润中心”。"));
    }

    @Test
    void billNumberDialogSetsTheNumbersTheQueryKeeps() {
        assertTrue(shell.run("click billno").contains("opened bos_multitext \"单据编号\" Modal params {\"params\":[]}"));
        // The returned text is split on line breaks, blank lines are dropped and each number is
        // trimmed, then the numbers are joined with commas.
        shell.run("close \"  SO-002\\r\\n\\r\\n PI-001 \\n\"");
        assertEquals("SO-002,PI-001", shell.model().getValue("billno"));
        shell.run("op queryap");
        assertEquals(Arrays.asList(9010L, 9003L), ids());
        // Reopening the dialog passes the kept numbers back; closing it with empty text clears the
        // field to an empty string.
        assertTrue(shell.run("click billno").get(0).endsWith("params {\"params\":[\"SO-002\",\"PI-001\"]}"));
        shell.run("close \"\"");
        assertEquals("", shell.model().getValue("billno"));
    }

    @Test
    void pickersOfferPermittedOrgsAndTheirProfitCentersLessTheOtherSide() {
        // The opposite-org picker offers only org 200 here, and once 200 is chosen the balance-org
        // picker offers only 100.
        assertEquals(Arrays.asList("picker bos_org filters [id in [200]]", "  200 华南公司"), shell.run("f7 oppositeorg_q"));
        shell.run("set oppositeorg_q 200");
        assertEquals(Arrays.asList("picker bos_org filters [id in [100]]", "  100 华东公司"), shell.run("f7 balanceorg_q"));
        shell.run("set demprofit_q 2001");
        assertTrue(shell.run("f7 supprofit_q").containsAll(Arrays.asList("  1001 华东一部", "  1002 华东二部")));
        shell.run("set supprofit_q 1001");
        // The demand picker lists the opposite org's centres, less the supplier centre 1001 that
        // was just chosen.
        assertEquals(Arrays.asList("picker bd_profitcenter filters [id in [2001, 2002], id not in [1001]]", "  2001 华南一部", "  2002 华南二部"),
                shell.run("f7 demprofit_q"));
        // Clearing the balance org empties the supplier centres, and changing the opposite org
        // empties the demand centres.
        shell.run("set balanceorg_q null");
        assertEquals(0, ((List<?>) shell.model().getValue("supprofit_q")).size());
        shell.run("set oppositeorg_q 100");
        assertEquals(0, ((List<?>) shell.model().getValue("demprofit_q")).size());
        assertTrue(shell.run("f7 supprofit_q").containsAll(Arrays.asList("  1001 华东一部", "  1002 华东二部")));
    }
}
