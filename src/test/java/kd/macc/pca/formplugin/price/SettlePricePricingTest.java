/*
 * Tests batch and manual settle pricing on the settle price query grid. It feeds commands to a
 * ShellRun and reads the resulting entry rows back from the shell's model. Before each test the
 * query script is replayed only up to its query operation, so each test starts from a filled but
 * unpriced grid. Pricing details are read by parsing the JSON kept in priceinfo_tag. The last test
 * calls the static list builders of ProfitSettlePriceHelper directly, without the shell.
 */
package kd.macc.pca.formplugin.price;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.pca.ShellRun;
import kd.macc.pca.common.helper.ProfitSettlePriceHelper;

class SettlePricePricingTest {
    private final ShellRun shell = new ShellRun();

    @BeforeEach
    void query() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("src/test/resources/pricing/pricing.txt"));
        // The +1 keeps the "op queryap" line itself and drops every later line of the script. If
        // that line were missing, indexOf would give -1 and subList(0, 0) would run nothing.
        shell.run(lines.subList(0, lines.indexOf("op queryap") + 1).toArray(new String[0]));
    }

    private DynamicObject row(int i) {
        return shell.model().getEntryRowEntity("entryentity", i);
    }

    private JSONObject priceInfo(int i) {
        return JSON.parseObject(row(i).getString("priceinfo_tag"));
    }

    @Test
    void batchPricingFillsPassedRowsAndListsFailedBills() {
        // Seven rows are selected but the dialog reports a totalCount of 5. The successlabel value
        // 2 and the faillabel value 3 add up to it, and the three failures are the two bill
        // entries and the one row entry asserted below.
        List<String> out = shell.run("select entryentity 0,1,2,3,4,5,6", "op batchprice", "show");
        assertTrue(out.get(0).startsWith("opened pca_settleinfo \"取价结果\" Modal params {\"totalCount\":5,\"failCount\":3"), out.get(0));
        assertTrue(out.containsAll(Arrays.asList("    [0] billsrcno=TO-002 billfailcause=单据未审核：TI-001 billfailcause_tag=单据未审核：TI-001 billopadvice=请审核单据后再操作。",
                "    [1] billsrcno=SO-006 billfailcause=单据未审核：SO-006 billfailcause_tag=单据未审核：SO-006 billopadvice=请审核单据后再操作。",
                "    [0] entrysrcno=PI-001 entryrowno=SO-002行1 entryrowno_tag=SO-002行1 entryfailcause=单据行不存在 entryfailcause_tag=单据行不存在 entryopadvice=请检查单据行是否已删除。",
                "  [totallabel] text \"5\"", "  [successlabel] text \"2\"", "  [faillabel] text \"3\"")), out.toString());
        shell.run("close");
        assertEquals("S", row(5).getString("result"));
        assertEquals(0, new BigDecimal("22.6").compareTo(row(5).getBigDecimal("settleprice")));
        assertEquals(701L, row(5).getDynamicObject("settlecurrency").getPkValue());
        assertEquals(301L, row(5).getDynamicObject("pricerule").getPkValue());
        assertEquals("6", row(5).getString("settlepricesrc"));
        assertEquals("0", row(5).getString("pricemode"));
        assertEquals(3011L, priceInfo(5).getLongValue("priceRuleEntryId"));
        assertEquals(row(5).getString("priceinfo"), row(5).getString("priceinfo_tag"));
        assertEquals(0, new BigDecimal("15").compareTo(row(2).getBigDecimal("settleprice")));
        assertEquals("F", row(4).getString("result"));
        assertEquals("未找到供需双方利润中心适用的结算规则。", priceInfo(4).getString("failReason"));
        // Rows of failing bills or missing bill rows are skipped outright: their result and tag
        // stay empty strings, unlike row 4, which is marked F.
        for (int failed : new int[]{0, 1, 3}) {
            assertEquals("", row(failed).getString("result"));
            assertEquals("", row(failed).getString("priceinfo_tag"));
        }
        List<String> grid = shell.run("show entryentity");
        // Only the F row gets the querylog link: the fifth printed grid line ends with it and the
        // fourth does not mention it.
        assertTrue(grid.get(4).endsWith("pricelog:querylog") && !grid.get(3).contains("querylog"), grid.toString());
    }

    @Test
    void aRuleSavedInItsFormPricesTheDetailsOfItsProfitCenters() {
        shell.run("open pca_settlerule", "set number R-09", "set profitcenter 1002", "set cprofitcenter 2001",
                "item advcontoolbarap newentry", "set settlesource[0] 6", "set price[0] 7", "op save", "close");
        shell.run("select entryentity 4", "op batchprice");
        assertEquals("S", row(4).getString("result"));
        assertEquals(0, BigDecimal.valueOf(7).compareTo(row(4).getBigDecimal("settleprice")));
    }

    @Test
    void pricingWithoutFailuresNotifiesAndNoSelectionIsRefused() {
        // With no selection pricing only shows a tip. Rows 2 and 5 both succeed, so they give a
        // success message and no result dialog.
        assertEquals(Collections.singletonList("tip: 请选择要执行的数据。"), shell.run("op batchprice"));
        assertEquals(Collections.singletonList("success: 取价完成，取价结果详情可操作“查看”联查取价日志。"),
                shell.run("select entryentity 2,5", "op batchprice"));
    }

    @Test
    void typedPriceRepricesTheRowByHandUnlessItsBillFails() {
        // Typing a price reprices the row by hand. Mode becomes "1" (batch gives "0"), the source
        // becomes "manual", and both settleTaxPrice and settlePrice in the JSON take the typed 30.
        assertEquals(Collections.singletonList("success: 手工取价完成，取价结果详情可操作“查看”联查取价日志。"), shell.run("set settleprice[5] 30"));
        assertEquals("S", row(5).getString("result"));
        assertEquals("1", row(5).getString("pricemode"));
        assertEquals("manual", row(5).getString("settlepricesrc"));
        assertEquals(0, new BigDecimal("30").compareTo(priceInfo(5).getBigDecimal("settleTaxPrice")));
        assertEquals(0, new BigDecimal("30").compareTo(priceInfo(5).getBigDecimal("settlePrice")));
        // Row 1 is bill SO-006, which is listed as failing, so typing a price opens the result
        // dialog instead and the row's result stays empty.
        assertTrue(shell.run("set settleprice[1] 5", "close").get(0).startsWith("opened pca_settleinfo"));
        assertEquals("", row(1).getString("result"));
    }

    @Test
    void currencyChangeRewritesOnlyAPricedRowsJson() {
        // Row 5 is priced first and row 7 never is. After both switch to currency 702, only row
        // 5's JSON is rewritten, with settlePrice now 20; row 7's tag stays empty.
        shell.run("select entryentity 5", "op batchprice", "set settlecurrency[5] 702", "set settlecurrency[7] 702");
        assertEquals(702L, priceInfo(5).getLongValue("settleCurrencyId"));
        assertEquals(0, new BigDecimal("20").compareTo(priceInfo(5).getBigDecimal("settlePrice")));
        assertEquals(row(5).getString("priceinfo"), row(5).getString("priceinfo_tag"));
        assertEquals("", row(7).getString("priceinfo_tag"));
    }

    @Test
    void failureListsGroupBillsAndRowRanges() {
        // The set's order does not matter. The numbers are sorted, runs of consecutive ones
        // collapse to first-last, and the parts are joined with a full-width comma, so
        // {9,1,2,3,5,7,8} gives 1-3，5，7-9.
        assertEquals("1-3，5，7-9", ProfitSettlePriceHelper.formatSeqRange(new HashSet<>(Arrays.asList(9, 1, 2, 3, 5, 7, 8))));
        Map<String, Map<String, Set<String>>> bills = new LinkedHashMap<>();
        bills.put("E1", Collections.singletonMap("SO-1", new LinkedHashSet<>(Arrays.asList("B1", "B2"))));
        bills.put("E2", Collections.singletonMap("SO-2", Collections.singleton("B3")));
        // Only E1 has a cause, so E2 is dropped. The cause is followed by a full-width colon and
        // the bill numbers joined with 、 in set order, and the null advice map gives an empty
        // opAdvice.
        List<Map<String, String>> billList = ProfitSettlePriceHelper.buildBillFailList(bills, Collections.singletonMap("E1", "未审核"), null);
        assertEquals(1, billList.size());
        assertEquals("未审核：B1、B2", billList.get(0).get("failCause"));
        assertEquals("", billList.get(0).get("opAdvice"));
        Map<String, Map<String, Set<Integer>>> rows = new LinkedHashMap<>();
        rows.put("SO-1", new LinkedHashMap<>());
        rows.get("SO-1").put("B1", new HashSet<>(Arrays.asList(1, 2)));
        rows.get("SO-1").put("B2", Collections.singleton(4));
        rows.put("SO-2", new HashMap<>());
        // Each bill is written as its number, 行 and its row range, one bill per line. SO-2 has no
        // rows and adds nothing, which leaves a single entry for E1.
        List<Map<String, String>> entryList = ProfitSettlePriceHelper.buildEntryFailList(Collections.singletonMap("E1", rows),
                Collections.singletonMap("E1", "行不存在"), Collections.singletonMap("E1", "检查"));
        assertEquals(1, entryList.size());
        assertEquals("B1行1-2\nB2行4", entryList.get(0).get("rowNo"));
    }
}
