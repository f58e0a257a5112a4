/*
 * Opens the settle price form through the shell and checks the bill-type items, the default org
 * and the default date range.
 */
package kd.macc.pca.formplugin.price;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.macc.pca.ShellRun;

class ProfitSettlePriceFormPluginTest {
    /**
     * One day in milliseconds, used for the 30-day range.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    void openingOffersEachEnabledBillOnceAndDefaultsTheFilters() throws Exception {
        ShellRun shell = new ShellRun();
        List<String> out = shell.script("example/open-settleprice.txt");
        assertTrue(out.contains("  billtypebiz =  items [im_saloutbill=销售出库单, im_purinbill=采购入库单]"), out.toString());
        assertTrue(out.contains("  balanceorg_q = [100 华东公司]"));
        assertTrue(out.contains("  entryentity: 0 rows"));
        Date start = (Date) shell.model().getValue("daterange_startdate");
        Date end = (Date) shell.model().getValue("daterange_enddate");
        // The range must be 30 days, within two hours either way.
        assertEquals(30 * DAY, end.getTime() - start.getTime(), 2 * 60 * 60 * 1000L);
        // The end date is taken as the time of opening, within one minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - end.getTime()) < 60_000L);
    }

    @Test
    void opensWithNoItemsWhenNoMappingIsEnabled() {
        ShellRun shell = new ShellRun();
        // Without a loaded enabled mapping, the combo prints with no items.
        List<String> out = shell.run("org 100", "open pca_profitsettleprice", "show billtypebiz");
        assertTrue(out.contains("  billtypebiz = "), out.toString());
    }
}
