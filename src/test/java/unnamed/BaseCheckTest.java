/*
 * Exercises the error handling and keyed byte format that SecurityChecker and the other checks
 * share: work run through evaluate and publishResult, and values round-tripped through the encode
 * and decode helpers. Both tests use one CheckLogger, so the count and order of its entries show
 * exactly which steps reported an error.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseCheckTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CheckLogger logger = new CheckLogger();
    private final SecurityChecker check = new SecurityChecker(new CheckConfig(true), logger,
            new CheckOptions(new CheckSettings(1)), new PackageStore(app));

    @Test
    public void workThatThrowsIsReportedAndPublishesNoResult() {
        // evaluate catches what the work throws, logs one "error" entry holding the exception's
        // class name and message, and gives null instead of a result.
        CheckResult result = check.evaluate(() -> {
            throw new IllegalStateException("broken");
        });
        // Publishing a null result leaves the latest result unset, as the asserts below check.
        check.publishResult(result);

        assertNull(result);
        assertNull(check.getLatestResult());
        List<CheckLogger.Entry> entries = logger.getEntries();
        assertEquals(1, entries.size());
        assertEquals("error", entries.get(0).kind);
        assertEquals("java.lang.IllegalStateException", entries.get(0).name);
        assertEquals("broken", entries.get(0).value);
    }

    @Test
    public void nativeDataDecodesOnlyWhenKeyedForItsCall() {
        String[] values = {"a", "b"};
        // Both key bytes are part of the format: decoding succeeds only with the same pair that
        // encoded the data.
        byte[] data = check.encodeStringArray(values, (byte) 7, (byte) 9);
        assertArrayEquals(values, check.decodeStringArray(data, (byte) 7, (byte) 9, "label"));
        // Null data decodes to null without logging, which is why the logger is still empty after
        // this block.
        assertNull(check.decodeStringArray(null, (byte) 7, (byte) 9, "label"));
        assertEquals(0, logger.getEntries().size());

        // Each of these four calls returns null and logs one error entry whose name is the label
        // passed in, in call order: a different second key, data one byte short, and the
        // string-array data read as a boolean and as an int array.
        assertNull(check.decodeStringArray(data, (byte) 7, (byte) 8, "other keys"));
        assertNull(check.decodeStringArray(Arrays.copyOf(data, data.length - 1), (byte) 7, (byte) 9, "cut short"));
        assertNull(check.decodeBoolean(data, (byte) 7, (byte) 9, "left over"));
        assertNull(check.decodeIntArray(data, (byte) 7, (byte) 9, "wrong type"));

        List<CheckLogger.Entry> entries = logger.getEntries();
        assertEquals(4, entries.size());
        String[] labels = {"other keys", "cut short", "left over", "wrong type"};
        for (int i = 0; i < labels.length; i++) {
            assertEquals("error", entries.get(i).kind);
            assertEquals(labels[i], entries.get(i).name);
        }
    }
}
