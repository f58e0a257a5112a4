/*
 * Tests the settle rule save operation through the shell. A save is refused while an entry whose
 * source includes the custom plug-in has no plug-in set. A save that succeeds enables the
 * im_bizgroupsetting record when any entry uses acp and that record exists. bizGroupEnabled reads
 * the record back from the Store after each run.
 */
package kd.macc.pca.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.macc.pca.ShellRun;
import standin.Store;

class ProfitSettleRuleSavePluginTest {
    private static final String DATA = "load src/test/resources/settlerule/rules.json";
    /**
     * Loaded after DATA so that the biz group record starts disabled, which the no-acp checks rely
     * on.
     */
    private static final String BIZGROUP_OFF = "load src/test/resources/settlerule/bizgroup-off.json";
    private static final String NO_PLUGIN = "结算价来源为“自定义插件”，请配置自定义取价来源。";

    private static boolean bizGroupEnabled() {
        return Store.resolve("im_bizgroupsetting", 2276807781145259008L).getBoolean("enable");
    }

    @Test
    void savesTheRuleAfterThePluginsAreFilledAndEnablesTheAcpPriceRule() throws Exception {
        List<String> out = new ShellRun().script("src/test/resources/settlerule/save.txt");
        // The refused save reports the message twice under key 0. The next line must list only
        // rule 501, so nothing was stored for the new rule.
        int failed = out.indexOf("operation save failed: 0: " + NO_PLUGIN + "; 0: " + NO_PLUGIN);
        assertTrue(failed > 0, out.toString());
        assertTrue(out.get(failed + 1).startsWith("id=501 "), "only rule 501 after the failed save");
        assertEquals("operation save succeeded", out.get(failed + 2));
        List<DynamicObject> saved = Store.load("pca_settlerule", new QFilter("number", "=", "SR-02").toArray());
        assertEquals(1, saved.size());
        DynamicObject rule = saved.get(0);
        assertEquals("1", rule.getString("enable"));
        assertEquals(11L, rule.getDynamicObject("profitcenter").getPkValue());
        assertEquals(13L, rule.getDynamicObject("cprofitcenter").getPkValue());
        assertEquals("6", rule.getString("currencysrc"));
        assertEquals(1L, rule.getDynamicObject("currency").getPkValue());
        DynamicObjectCollection entries = rule.getDynamicObjectCollection("entryentity");
        // Sources are stored as a comma-wrapped list, here the sources 5 and 6.
        assertEquals(",5,6,", entries.get(1).getString("settlesource"));
        assertEquals(0, new BigDecimal("12.5").compareTo(entries.get(1).getBigDecimal("price")));
        assertEquals("6", entries.get(1).getString("taxsource"));
        assertEquals(3L, entries.get(1).getDynamicObject("taxrate").getPkValue());
        assertTrue(bizGroupEnabled());
    }

    @Test
    void validatorCountsOnlyRowsWithCustomPluginSourceAndABlankPlugin() {
        ShellRun shell = new ShellRun();
        // row 0 (",5,6,") gets a blank plug-in; row 1 (",acp,") has none but needs none
        List<String> out = shell.run(DATA, BIZGROUP_OFF, "edit pca_settlerule 501", "set customplugin[0] \"  \"", "op save");
        // Two spaces count as blank. The failure is keyed by rule id 501, and the stored rule
        // keeps its earlier plug-in.
        assertTrue(out.contains("operation save failed: 501: " + NO_PLUGIN), out.toString());
        assertEquals("kd.demo.PricePlugin", Store.resolve("pca_settlerule", 501L)
                .getDynamicObjectCollection("entryentity").get(0).getString("customplugin"));
        assertFalse(bizGroupEnabled(), "a stopped save enables nothing");
    }

    @Test
    void acpPriceRuleIsEnabledOnlyWhenARowUsesAcpAndTheRecordExists() {
        ShellRun shell = new ShellRun();
        // no row uses "acp": the record stays disabled
        assertTrue(shell.run(DATA, BIZGROUP_OFF, "edit pca_settlerule 501", "set settlesource[1] ,pl,", "op save")
                .contains("operation save succeeded"));
        assertFalse(bizGroupEnabled());
        // "acp" only in the second row still counts
        shell.run("reset", DATA, BIZGROUP_OFF, "edit pca_settlerule 501", "op save");
        // reset followed by the same loads restores row 1's acp source, so saving the rule
        // unchanged enables the record.
        assertTrue(bizGroupEnabled());
        // without the record the save goes through and nothing else is stored
        List<String> out = shell.run("reset", DATA, "edit pca_settlerule 501", "op save", "print im_bizgroupsetting");
        // Printing the absent record adds no line, so the save message stays last.
        assertEquals("operation save succeeded", out.get(out.size() - 1), out.toString());
    }
}
