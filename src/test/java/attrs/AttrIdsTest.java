package attrs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AttrIdsTest {

    /** Android's attribute lookups search these tables, so each must be strictly ascending. */
    @Test
    public void everyTableIsStrictlyAscending() throws Exception {
        for (int n = 1; n <= 134; n++) {
            int[] ids = (int[]) AttrIds.class.getField("attrIds" + n).get(null);
            for (int i = 1; i < ids.length; i++) {
                assertTrue("attrIds" + n + " at " + i, ids[i - 1] < ids[i]);
            }
        }
    }
}
