/*
 * Tests for ProfitSettlePriceHelper. The data-dependent tests load data.json through the shell,
 * then query settle price detail rows and link rows from Store. The first test finds downstream
 * bills for source ids, then replaces order references in the rows in place. The second test
 * resolves entry ids to downstream bills through link rows. The third covers splitting and
 * normalising bill-number text without any data.
 */
package kd.macc.pca.common.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.pca.ShellRun;
import standin.Store;

class ProfitSettlePriceHelperTest {
    /**
     * A shell command rather than a path: running it loads the JSON into Store, which
     * QueryServiceHelper then reads.
     */
    private static final String DATA = "load src/test/resources/pricelog/data.json";

    /**
     * Builds a HashSet so assertions compare ids as sets; order is ignored and duplicates
     * collapse.
     */
    private static Set<Long> ids(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /**
     * Formats one side of a detail row as "type number billid entryid". The supply side's entry
     * field is supplierentryid, not supplyentryid, hence the ternary; side(row, "demand") reads
     * demandtype, demandnum, demandbillid and demandentryid.
     */
    private static String side(DynamicObject row, String side) {
        return row.getString(side + "type") + " " + row.getString(side + "num") + " " + row.getLong(side + "billid") + " "
                + row.getLong("supply".equals(side) ? "supplierentryid" : "demandentryid");
    }

    @Test
    void onlyRowsOfTheGivenIdsWithALinkToAnAuditedBillAreReplaced() {
        new ShellRun().run(DATA);
        // Ordered by id, so rows.get(0) through rows.get(3) are details 9002, 9003, 9004 and 9005.
        DynamicObjectCollection rows = QueryServiceHelper.query("ism_settlepricedetail",
                "id,srcid,supplytype,supplynum,supplybillid,supplierentryid,demandtype,demandnum,demandbillid,demandentryid",
                new QFilter[]{new QFilter("id", "in", Arrays.asList(9002L, 9003L, 9004L, 9005L))}, "id");
        // 9003 (srcid 2002, demand PUR-01 with a link) is not among the ids asked for.
        Set<Long> srcIds = ids(2001L, 1002L);
        // The returned map is keyed by order entry id; only entry 40011 resolves to a downstream
        // bill here.
        Map<Long, Map<String, Object>> downstream = ProfitSettlePriceHelper.queryDownstreamBills(rows, srcIds, "srcid");
        assertEquals(ids(40011L), downstream.keySet());
        // Mutates the queried rows in place, using the map just built and the same srcIds filter.
        ProfitSettlePriceHelper.replaceOrderWithDownstream(rows, srcIds, downstream, "srcid");
        // Detail 9002's supply side now points to sale-out bill VSO-01 (bill 1101, entry 11011),
        // so it no longer asks for replacement.
        assertEquals("im_saloutbill VSO-01 1101 11011", side(rows.get(0), "supply"));
        assertFalse(ProfitSettlePriceHelper.needDownstreamReplace(rows.get(0)));
        assertEquals("pm_purorderbill PUR-01 5001 50011", side(rows.get(1), "demand"));
        // Details 9004 and 9005 keep their sales orders; 9005 still reports that it needs a
        // downstream replacement.
        assertEquals("sm_salorder SAL-02 4002 40021", side(rows.get(2), "supply"));
        assertEquals("sm_salorder SAL-03 4003 40031", side(rows.get(3), "supply"));
        assertTrue(ProfitSettlePriceHelper.needDownstreamReplace(rows.get(3)));
    }

    @Test
    void trackingTakesTheFirstLinkedRowOfTheTargetTypeOnAnAuditedVirtualBill() {
        new ShellRun().run(DATA);
        // Adds order SAL-04 and four link rows. Entry 40031 links first to a transfer-out bill,
        // then to VSO-01. Entry 40041 links to bill 1001, then to VSO-01.
        Store.loadData("{\"sm_salorder\": [{\"id\": 4004, \"billno\": \"SAL-04\", \"billentry\": [{\"id\": 40041}]}],"
                + " \"bos_linkrow\": ["
                + "{\"id\": 64, \"sourceentity\": \"sm_salorder\", \"sourcebill\": 4003, \"sourceentry\": 40031, \"targetentity\": \"im_transoutbill\", \"targetbill\": 3001, \"targetentry\": 30011},"
                + "{\"id\": 65, \"sourceentity\": \"sm_salorder\", \"sourcebill\": 4003, \"sourceentry\": 40031, \"targetentity\": \"im_saloutbill\", \"targetbill\": 1101, \"targetentry\": 11011},"
                + "{\"id\": 66, \"sourceentity\": \"sm_salorder\", \"sourcebill\": 4004, \"sourceentry\": 40041, \"targetentity\": \"im_saloutbill\", \"targetbill\": 1001, \"targetentry\": 10011},"
                + "{\"id\": 67, \"sourceentity\": \"sm_salorder\", \"sourcebill\": 4004, \"sourceentry\": 40041, \"targetentity\": \"im_saloutbill\", \"targetbill\": 1101, \"targetentry\": 11011}]}");
        // Keys are source bill ids and values are their entry ids, the shape queryDownstreamByBotp
        // reads.
        Map<Long, Set<Long>> orders = new HashMap<>();
        orders.put(4001L, ids(40011L));
        orders.put(4002L, ids(40021L));
        orders.put(4003L, ids(40031L));
        orders.put(4004L, ids(40041L));
        Map<Long, Map<String, Object>> result = new HashMap<>();
        // The result map is filled by the call rather than returned, with one entry per resolved
        // source entry id.
        ProfitSettlePriceHelper.queryDownstreamByBotp("sm_salorder", "billentry", "im_saloutbill", orders, result);
        // 40021 links only to an unaudited bill; 40041 first to a bill that is not virtual, then to VSO-01.
        assertEquals(ids(40011L, 40031L, 40041L), result.keySet());
        // Copying into a TreeMap sorts the keys so the printed form is stable.
        assertEquals("{billno=VSO-01, entityType=im_saloutbill, entryid=11011, id=1101}", new TreeMap<>(result.get(40031L)).toString());
        assertEquals(result.get(40031L), result.get(40041L));

        Map<Long, Map<String, Object>> none = new HashMap<>();
        // For entry 50019 nothing is added, so the caller's map stays empty.
        ProfitSettlePriceHelper.queryDownstreamByBotp("pm_purorderbill", "billentry", "im_purinbill",
                Collections.singletonMap(5001L, ids(50019L)), none);
        assertTrue(none.isEmpty());
    }

    @Test
    void billNumbersAreSplitTrimmedAndBlankLinesDropped() {
        assertArrayEquals(new String[]{"A1", "B2", "C3", "A1"}, ProfitSettlePriceHelper.parseBillNos(" A1, B2\n\nC3,A1"));
        assertNull(ProfitSettlePriceHelper.parseBillNos(" , \n"));
        assertNull(ProfitSettlePriceHelper.parseBillNos(null));
        assertEquals("A1\nB2", ProfitSettlePriceHelper.formatBillNos("  A1\r\n\r\n B2 \n", null));
        assertEquals("", ProfitSettlePriceHelper.formatBillNos("", null));
        char[] tooLong = new char[1000001];
        Arrays.fill(tooLong, 'A');
        assertNull(ProfitSettlePriceHelper.formatBillNos(new String(tooLong), null));
    }
}
