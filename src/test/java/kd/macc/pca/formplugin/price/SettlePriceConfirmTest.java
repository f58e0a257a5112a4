/*
 * Confirm flow tests for settle prices. Most tests replay confirm.txt up to a chosen command on
 * one shell, then act on Store, Locks and the forms by hand. Confirming writes prices to details,
 * cost records and the settle price table. It takes bill locks and records a task log whose status
 * is checked after "wait", and it shows a progress form and then a result form.
 */
package kd.macc.pca.formplugin.price;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.macc.pca.ShellRun;
import kd.macc.pca.common.helper.UpdatePcaPriceHelper;
import kd.macc.pca.common.model.PcaCoupleInfo;
import kd.macc.pca.common.model.PcaSettlePriceRowInfo;
import kd.macc.pca.common.model.RePriceResult;
import kd.macc.pca.common.utils.PcaMutexLock;
import standin.Locks;
import standin.Store;

class SettlePriceConfirmTest {
    /**
     * JUnit 5 creates an instance per test by default, so each test gets its own shell.
     */
    private final ShellRun shell = new ShellRun();

    /** Runs the confirm script up to (not including) the given command. */
    private List<String> scriptUntil(String stop) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("src/test/resources/confirm/confirm.txt"));
        return shell.run(lines.subList(0, stop == null ? lines.size() : lines.indexOf(stop)).toArray(new String[0]));
    }

    private static DynamicObject detail(long id) {
        return Store.resolve("ism_settlepricedetail", id);
    }

    /**
     * Takes the first task log row; tests that create several still read this one.
     */
    private static DynamicObject taskLog() {
        return Store.load("ism_tasklog", null).get(0);
    }

    /**
     * A null tag reads as "", so an empty result means no failure tag on that row.
     */
    private String tag(int row) {
        return Objects.toString(shell.model().getValue("priceinfo_tag", row), "");
    }

    @Test
    void confirmWritesPricesCostRecordsAndShowsTheResult() throws Exception {
        List<String> out = scriptUntil(null);
        assertTrue(out.contains("  [progressbar] 0% running"), out.toString());
        assertTrue(out.containsAll(Arrays.asList("    [0] successno=SO-001 status=1", "    [1] successno=PI-001 status=1",
                "  [totallabel] text \"2\"", "  [faillabel] text \"1\"", "  [entryfailnum] text \"1\"",
                "    [0] entrysrcno=SO-001 entryrowno=SO-001行2 entryrowno_tag=SO-001行2 entryfailcause=手工取价时结算币别不可为空 entryfailcause_tag=手工取价时结算币别不可为空")), out.toString());
        // Detail 9001 gets tax price 22.6 and price 20, with rule 301 and operator 1.
        assertEquals(0, new BigDecimal("22.6").compareTo(detail(9001).getBigDecimal("settletaxprice")));
        assertEquals(0, BigDecimal.valueOf(20).compareTo(detail(9001).getBigDecimal("settleprice")));
        assertEquals(301L, detail(9001).getDynamicObject("pricerule").getPkValue());
        assertEquals(1L, detail(9001).getDynamicObject("operator").getPkValue());
        assertEquals("6", detail(9010).getString("settlepricesrc"));
        assertEquals(0, new BigDecimal("11.3").compareTo(detail(9002).getBigDecimal("settletaxprice")));
        assertEquals("C", taskLog().getString("taskstatus"));
        assertEquals("成功2张，失败0张。", taskLog().getString("taskexecuteinfo"));
        assertTrue(Locks.all().isEmpty());
        // Bill 7002's row was not modified; rows 7001 and 8001 were.
        assertEquals(Arrays.asList("fsourceid=7001 done=true", "fsourceid=7002 done=false", "fsourceid=8001 done=true"),
                shell.run("sql select fsourceid, fmodifydate is not null as done from t_ism_settleprice order by fsourceid"));
        // One cost record per bill, with only the purchase-in bill flagged as demand.
        assertEquals(Arrays.asList("im_purinbill 8001 true", "im_saloutbill 7001 false", "im_saloutbill 7002 false"), costRecords());
        // After the progress form closes, rows 5 and 2 lose their failure tags and row 6 keeps its
        // own.
        shell.run("close");
        assertEquals("", tag(5));
        assertEquals("", tag(2));
        assertFalse(tag(6).isEmpty());
    }

    /**
     * Sorted "billtype billid isdemand" strings, so the comparison ignores Store order.
     */
    private static List<String> costRecords() {
        List<String> records = new ArrayList<>();
        for (DynamicObject r : Store.load("cal_costrecord", null)) {
            records.add(r.getString("billtype") + " " + r.getLong("billid") + " " + r.getBoolean("isdemand"));
        }
        Collections.sort(records);
        return records;
    }

    /**
     * The first line of the opened progress form, or null if it was not opened.
     */
    private String opened(List<String> out) {
        for (String line : out) {
            if (line.startsWith("opened pca_confirmprogress")) {
                return line;
            }
        }
        return null;
    }

    @Test
    void confirmRefusesUnpricedRowsAndGoesOnPastBillsLockedByOthers() throws Exception {
        scriptUntil("op batchprice");
        // Confirming before batch pricing is refused with a tip.
        assertEquals(Collections.singletonList("tip: 取价成功的数据才可确认，请检查所选分录的取价结果。"), shell.run("op confirm"));
        // User 2 locks bill 7001 first, so SO-001 is reported as busy and left out of the task.
        String progress = opened(shell.run("op batchprice", "lock im_saloutbill 7001 2", "op confirm"));
        assertTrue(progress.contains("当前有其他用户正在操作，请稍后重试。：SO-001"), progress);
        String param = taskLog().getString("taskparam_tag");
        assertTrue(param.contains("PI-001") && !param.contains("SO-001"), param);
        // The confirm leaves the other user's lock in place.
        assertEquals(Long.valueOf(2), Locks.holder(Locks.key("im_saloutbill", "7001", "default_netctrl")));
    }

    @Test
    void priceAndConfirmConfirmsWhatPricedAndKeepsFailures() throws Exception {
        scriptUntil("op batchprice");
        // Rows 2 and 4 are priced and confirmed together; row 4's failure is passed to the
        // progress form.
        String progress = opened(shell.run("select entryentity 2,4", "op priceconfirm"));
        assertTrue(progress.contains("\\\"srcNo\\\":\\\"SO-002\\\",\\\"failCause\\\":\\\"未找到供需双方利润中心适用的结算规则。"), progress);
        shell.run("wait", "poll", "close");
        assertEquals("S", shell.model().getValue("result", 2));
        assertEquals("", tag(2));
        assertEquals("F", shell.model().getValue("result", 4));
        assertFalse(tag(4).isEmpty());
        assertEquals(0, BigDecimal.valueOf(15).compareTo(detail(9010).getBigDecimal("settleprice")));
        // With no rows selected, price-and-confirm asks before processing all data.
        assertEquals(Collections.singletonList("confirm: 当前操作将对所有数据进行取价并确认，是否执行？ [OKCancel]"), shell.run("select entryentity", "op priceconfirm"));
        assertTrue(shell.run("answer cancel").isEmpty());
        assertTrue(opened(shell.run("op priceconfirm", "answer ok")) != null);
        // Three task logs were created, one per confirm run in this test.
        assertEquals(3, Store.load("ism_tasklog", null).size());
    }

    @Test
    void progressAsksBeforeClosingWhileItsTaskIsPending() throws Exception {
        scriptUntil("show");
        // Closing the progress form while its task runs asks first; cancel leaves it running.
        assertEquals(Collections.singletonList("confirm: 当前操作还未执行完成，关闭进度条后，操作会转入后台执行，是否继续？ [OKCancel]"), shell.run("close"));
        shell.run("answer cancel");
        assertTrue(shell.run("show progressbar").contains("  [progressbar] 0% running"));
        shell.run("close");
        assertEquals(Collections.singletonList("closed pca_confirmprogress"), shell.run("answer ok"));
        shell.run("wait");
        assertEquals("C", taskLog().getString("taskstatus"));
        // Reopening the progress form with a finished batch id goes straight to the result form.
        List<String> out = shell.run("open pca_confirmprogress {\"batchid\":\"42\"}");
        assertTrue(out.get(1).startsWith("opened pca_settleconfirmresult"), out.toString());
    }

    @Test
    void closingWithUnconfirmedPricesAsksUnlessAConfirmRan() throws Exception {
        scriptUntil("select entryentity");
        String ask = "confirm: 当前页面的取价结果未确认，退出后本次取价数据将不被保存，是否确定退出？ [OKCancel]";
        // The first close happens before any confirm, so it asks; after the confirm below, close
        // goes through without asking.
        assertEquals(Collections.singletonList(ask), shell.run("close"));
        assertTrue(shell.run("answer cancel").isEmpty());
        shell.run("close");
        assertEquals(Collections.singletonList("closed pca_profitsettleprice"), shell.run("answer ok"));
        scriptUntil("show");
        shell.run("wait", "poll", "close");
        assertEquals(Collections.singletonList("closed pca_profitsettleprice"), shell.run("close"));
    }

    @Test
    void completionMarksPartialAndFailedTasks() throws Exception {
        scriptUntil("wait");
        // Deleting PI-001's bill before completion makes it fail, so the task is partial, and
        // detail 9010's price stays zero.
        Store.delete("im_purinbill", 8001L);
        shell.run("wait");
        assertEquals("P", taskLog().getString("taskstatus"));
        assertEquals("成功1张，失败1张。", taskLog().getString("taskexecuteinfo"));
        assertTrue(taskLog().getString("taskexecuteinfo_tag").contains("{\"failCause\":\"单据不存在\",\"srcNo\":\"PI-001\"}"));
        assertEquals(0, detail(9010).getBigDecimal("settleprice").signum());
        assertTrue(Locks.all().isEmpty());
        shell.run("close", "select entryentity 5", "op batchprice", "op confirm");
        // The next confirm, of SO-001 alone, fails on a deleted bill, giving a failed task.
        Store.delete("im_saloutbill", 7001L);
        shell.run("wait");
        assertEquals("F", Store.load("ism_tasklog", new QFilter("taskstatus", "=", "F").toArray()).get(0).getString("taskstatus"));
    }

    @Test
    void priceTableSkipsUnchangedPricesRewritesZerosAndCarriesTransferIns() throws Exception {
        shell.run("load src/test/resources/query/query.json", "load src/test/resources/pricing/pricing.json");
        // 9002 carries the prices it already has, 9001 has zero prices with an operator, and 9020
        // holds new prices.
        RePriceResult unchanged = new RePriceResult(9002);
        unchanged.setSettlePrice(BigDecimal.TEN);
        unchanged.setSettleTaxPrice(new BigDecimal("11.30"));
        RePriceResult zeros = new RePriceResult(9001);
        zeros.setOperatorId(1);
        RePriceResult transOut = new RePriceResult(9020);
        transOut.setSettlePrice(BigDecimal.ONE);
        transOut.setSettleTaxPrice(BigDecimal.ONE);
        transOut.setSuccess(true);
        List<RePriceResult> changed = UpdatePcaPriceHelper.updatePriceTable(Arrays.asList(unchanged, zeros, transOut));
        // Only changed results are returned, in input order; 9002 is left untouched, including its
        // operator.
        assertEquals(Arrays.asList(zeros, transOut), changed);
        assertEquals(0L, detail(9002).getLong("operator"));
        assertEquals(1L, detail(9001).getDynamicObject("operator").getPkValue());
        // Detail 9021 is written with 9020's price and success.
        assertTrue(detail(9021).getBoolean("result"));
        assertEquals(0, BigDecimal.ONE.compareTo(detail(9021).getBigDecimal("settleprice")));
    }

    @Test
    void mutexLockKeepsPassedBillsAndNamesTheHolderOfRefusedOnes() throws Exception {
        shell.run("load src/test/resources/query/query.json", "load src/test/resources/pricing/pricing.json", "user 1", "lock im_saloutbill 7002 2");
        PcaCoupleInfo a = couple(7001, "SO-001");
        PcaCoupleInfo b = couple(8001, "PI-001");
        PcaMutexLock lock = new PcaMutexLock();
        // Both bills lock. Releasing by success keeps 7001's lock and frees 8001's, leaving 7001
        // plus user 2's lock on 7002.
        assertTrue(lock.lockBills(Arrays.asList(a, b)));
        lock.releaseLockBySuccess(Collections.singletonList(a));
        assertEquals(Collections.singleton(7001L), lock.getLockSuccessInfos().keySet());
        assertEquals(2, Locks.all().size());
        assertFalse(lock.lockBills(Collections.singletonList(couple(7002, "SO-002"))));
        // The refusal for 7002 names its holder and is keyed by bill id.
        assertEquals("SO-002:李四正在PC端编辑该记录，请稍后再试或联系管理员。", lock.getLockFailInfos().get(7002L));
        // Only this lock's own bills are freed; user 2's lock remains.
        lock.releaseLock();
        assertEquals(1, Locks.all().size());
    }

    /**
     * The entry id is billId*10+1, so bill 7001 gets entry 70011. Ids above 8000 are purchase-in
     * bills and the rest are sale-out bills.
     */
    private static PcaCoupleInfo couple(long billId, String billNo) {
        PcaCoupleInfo couple = new PcaCoupleInfo(new PcaSettlePriceRowInfo(0, null));
        couple.addSupply(billId, billId * 10 + 1, billId > 8000 ? "im_purinbill" : "im_saloutbill", billNo);
        return couple;
    }
}
