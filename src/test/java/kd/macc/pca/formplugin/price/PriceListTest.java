/*
 * Scripted shell tests for the price list, apply and adjust forms and their tree lists, plus
 * direct checks of OrgPermissionHelper. Each test runs a resource script in a fresh ShellRun and
 * looks for ordered runs of printed lines.
 */
package kd.macc.pca.formplugin.price;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.macc.pca.ShellRun;

class PriceListTest {
    private static final String DIR = "src/test/resources/pricelist/";
    /**
     * The error line printed when org 200 lacks the add permission on the price list form.
     */
    private static final String NO_PERM = "error: 业务组织“华南公司”无“利润中心结算价目表”的“新增”权限，请联系管理员。";

    /**
     * Passes only when the lines appear consecutively and in order; on failure the whole output is
     * shown.
     */
    private static void assertLines(List<String> out, String... lines) {
        assertTrue(Collections.indexOfSubList(out, Arrays.asList(lines)) >= 0, String.join("\n", out));
    }

    @Test
    void editPriceListOffersMappedCentersAndFillsNewRows() throws Exception {
        List<String> out = new ShellRun().script(DIR + "edit-pricelist.txt");
        // The first picker offers only the mapped centers 501 and 503. Picking the counter center
        // before the center gives the tip twice. The second picker leaves out the chosen center
        // 501.
        assertLines(out, "picker bd_profitcenter filters [id in [501, 503]]", "  501 华东一部", "  503 华东二部",
                "tip: 请先选择“利润中心”。", "tip: 请先选择“利润中心”。", "picker bd_profitcenter filters [id != 501]",
                "  502 华南一部", "  503 华东二部", "  504 未对应中心");
        // Both new rows are filled with the header center 501.
        assertLines(out, "  org = 100 华东公司", "  entryentity: 2 rows", "    [0] profitcenter=501 华东一部", "    [1] profitcenter=501 华东一部");
    }

    @Test
    void changingTheHeaderProfitCenterWithRowsAsksFirst() throws Exception {
        List<String> out = new ShellRun().script(DIR + "header-change.txt");
        String confirm = "confirm: 利润中心切换，将清除单据信息，是否确认切换？ [YesNo]";
        String form = "form pca_pricelist \"利润中心结算价目表\" (changed)";
        // After confirming, the header moves to 501 and the row keeps its counter center 502.
        assertLines(out, confirm, form, "  number = ", "  name = ", "  headprofitcenter = 501 华东一部", "  dimension = 1 物料维度",
                "  org = 100 华东公司", "  entryentity: 1 rows", "    [0] profitcenter=501 华东一部 cprofitcenter=502 华南一部");
        assertLines(out, confirm, form, "  number = ", "  name = ", "  headprofitcenter = 503 华东二部", "  dimension = 1 物料维度",
                "  org = 100 华东公司", "  entryentity: 1 rows", "    [0] profitcenter=503 华东二部");
        // A switch to an org without add permission prints the error and leaves the header center
        // and org empty with no rows.
        assertLines(out, confirm, NO_PERM, form, "  number = ", "  name = ", "  headprofitcenter = null", "  dimension = 1 物料维度",
                "  org = null", "  entryentity: 0 rows");
        // With zero rows, changing to center 504 redraws the form directly, with no confirm before
        // it.
        assertLines(out, "  entryentity: 0 rows", "  [toolbarap]", "  [advcontoolbarap]", form, "  number = ", "  name = ",
                "  headprofitcenter = 504 未对应中心", "  dimension = 1 物料维度", "  org = null", "  entryentity: 0 rows");
        // Exactly three confirms, one per change made while rows existed.
        assertEquals(3, Collections.frequency(out, confirm));
    }

    @Test
    void applyBillCopiesTheHeaderCenterOnSaveAndLocksIt() throws Exception {
        List<String> out = new ShellRun().script(DIR + "apply.txt");
        assertLines(out, "  org = null", "  entryentity: 0 rows");
        // The save failure is the third line after the empty-entry display.
        assertTrue(out.get(out.indexOf("  entryentity: 0 rows") + 3).equals("operation save failed: 请填写“利润中心”。"), out.toString());
        assertLines(out, "form pca_priceapply \"利润中心结算价目表申请单\"", "  headprofitcenter = null");
        assertLines(out, "operation save succeeded", "form pca_priceapply \"利润中心结算价目表申请单\"", "  billno = ",
                "  headprofitcenter = 501 华东一部 disabled", "  dimension = 1 物料维度", "  org = 100 华东公司");
        // The saved record shows header and rows with the ids that Store assigned, each row
        // carrying center 501.
        assertTrue(out.contains("id=100000006 headprofitcenter=501 华东一部 dimension=1 物料维度 org=100 华东公司 entryentity=["
                + "{id=100000007 seq=1 profitcenter=501 华东一部}, {id=100000008 seq=2 profitcenter=501 华东一部}]"), out.toString());
        // The center stays disabled to the very end of the output.
        assertEquals("  headprofitcenter = 501 华东一部 disabled", out.get(out.size() - 1));
    }

    @Test
    void adjustBillTakesTheFirstPriceListsCenterLockedAndUnchanged() throws Exception {
        List<String> out = new ShellRun().script(DIR + "adjust.txt");
        assertLines(out, "form pca_priceadjust \"利润中心结算价目表调整单\"", "  billno = ", "  headprofitcenter = 501 华东一部 disabled");
    }

    @Test
    void treeListsCheckTheAddPermissionOfOneOrgAndSearch() throws Exception {
        List<String> out = new ShellRun().script(DIR + "tree-lists.txt");
        String opened = "opened pca_pricelist \"利润中心结算价目表\" MainNewTabPage";
        // Org 200 is refused first. The form then opens with org 100 passed as SELECT_ORG_ID, and
        // later opens without params.
        assertLines(out, NO_PERM, opened + " params {\"SELECT_ORG_ID\":\"100\"}", "closed pca_pricelist", opened,
                "closed pca_pricelist", opened, "closed pca_pricelist");
        // Searching narrows the adjust list from two rows to ADJ-02 only.
        assertLines(out, "  page 1, 2 rows", "  [0] id=901 billno=ADJ-01 headprofitcenter=501 华东一部 org=100 华东公司",
                "  [1] id=902 billno=ADJ-02 headprofitcenter=502 华南一部 org=200 华南公司", "list pca_priceadjust \"利润中心结算价目表调整单\"",
                "  page 1, 1 rows", "  [0] id=902 billno=ADJ-02 headprofitcenter=502 华南一部 org=200 华南公司");
    }
    @Test
    void addPermissionNeedsAGrantOfTheFormAndItemForTheOrgOrAllOrgs() {
        // User 1 holds the grants checked below; user 2 is checked last and holds none for this
        // case.
        new ShellRun().run("load " + DIR + "pricelist.json", "user 1");
        assertTrue(OrgPermissionHelper.isExistNewPermission("15", "pca", "pca_pricelist", 100L));
        // Org 200 is granted another permission item only.
        assertFalse(OrgPermissionHelper.isExistNewPermission("15", "pca", "pca_pricelist", 200L));
        // Without an org, a per-org grant does not pass.
        assertFalse(OrgPermissionHelper.isExistNewPermission("15", "pca", "pca_pricelist", null));
        // An all-org grant passes any org, even none.
        assertTrue(OrgPermissionHelper.isExistNewPermission("15", "pca", "pca_priceapply", null));
        assertFalse(OrgPermissionHelper.isExistNewPermission("15", "pca", "pca_priceadjust", 100L));
        new ShellRun().run("load " + DIR + "pricelist.json", "user 2");
        assertFalse(OrgPermissionHelper.isExistNewPermission("15", "pca", "pca_pricelist", 100L));
    }
}
