/*
 * Checks the SQL fragment and the argument list that GroupFilter produces for a table alias. A
 * positive group id adds an enabled check and an id match. The special values replace the id match
 * with a null check, drop it, or switch the Disabled argument from "0" to "1".
 */
package com.service.common;

import static org.junit.Assert.assertEquals;

import com.service.common.CommonHelper.GroupFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The group clause that list queries append, and the arguments that fill its placeholders. */
public class GroupFilterTest {

    /**
     * Runs both halves in the order a query uses them, so the placeholders in the returned text
     * line up with the arguments added to args. The tests clear args between cases so that each
     * assertion sees only one filter's arguments.
     */
    private static String clause(GroupFilter filter, List<String> args) {
        StringBuilder sql = new StringBuilder();
        filter.appendSelection(sql, "c");
        filter.addSelectionArgs(args);
        return sql.toString();
    }

    @Test
    public void regularGroupFiltersByIdAndEnabled() {
        List<String> args = new ArrayList<>();
        // Arguments follow the placeholder order: the Disabled value "0" (enabled rows) first,
        // then the id 5. The second constructor argument appears in neither the text nor the
        // arguments.
        assertEquals(" AND c.Disabled=? AND c.idGroup=?", clause(new GroupFilter(5, "North"), args));
        assertEquals(Arrays.asList("0", "5"), args);
    }

    @Test
    public void specialGroups() {
        List<String> args = new ArrayList<>();
        // Default group: rows without a group.
        assertEquals(" AND c.Disabled=? AND c.idGroup Is Null", clause(new GroupFilter(0), args));
        assertEquals(Arrays.asList("0"), args);
        // All groups: no group clause.
        args.clear();
        assertEquals(" AND c.Disabled=?", clause(new GroupFilter(-2), args));
        assertEquals(Arrays.asList("0"), args);
        // No-group filter (-3) lists the disabled rows.
        args.clear();
        assertEquals(" AND c.Disabled=?", clause(new GroupFilter(-3), args));
        assertEquals(Arrays.asList("1"), args);
    }
}
