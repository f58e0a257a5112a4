/*
 * Tests FilterGridUtils against a bare FilterGrid: which columns it builds for a bill entity, and
 * how condition JSON text is stored and read back.
 */
package kd.macc.pca.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.FilterGrid;

class FilterGridUtilsTest {
    @Test
    void columnsDropThreeLevelFieldsAndBaseDataEntryFields() {
        FilterGrid grid = new FilterGrid();
        FilterGridUtils.setFilterControlType(grid, "im_saloutbill");
        List<Object> names = new ArrayList<>();
        // Collects only the fieldName of each column map so membership can be checked by name.
        for (Map<String, Object> column : grid.getFilterColumns()) {
            names.add(column.get("fieldName"));
        }
        assertEquals("im_saloutbill", grid.getEntityNumber());
        assertTrue(names.containsAll(Arrays.asList("billno", "org.name", "customer", "customer.number", "customer.createorg")), names.toString());
        // A three-level path, base-data entry fields and a bill entry field must all be absent,
        // while two-level base-data paths such as customer.createorg stay.
        for (String dropped : new String[]{"customer.createorg.number", "customer.bankaccount", "customer.seq", "entryprofitcenter"}) {
            assertFalse(names.contains(dropped), dropped);
        }
    }

    @Test
    void conditionTextRoundTripsAndEmptyTextClears() {
        FilterGrid grid = new FilterGrid();
        // Text is compared exactly after the round trip, so key order and spacing must match what
        // getFilterTextByControl produces.
        String text = "{\"filterRow\":[{\"compareType\":\"67\",\"fieldName\":\"billno\",\"value\":[\"SO-1\",\"SO-2\"]}]}";
        FilterGridUtils.setFilterControlValue(grid, text);
        assertEquals(text, FilterGridUtils.getFilterTextByControl(grid));
        // Empty text leaves an empty filterRow array rather than the previous condition.
        FilterGridUtils.setFilterControlValue(grid, "");
        assertEquals("{\"filterRow\":[]}", FilterGridUtils.getFilterTextByControl(grid));
    }
}
