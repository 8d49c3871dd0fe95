/*
 * Checks DatabaseHandler against rows that Host.queue writes the way the app does. get returns the
 * lowest remaining id, getById finds a row until delete removes it, and which patient name and
 * report type are read back depends on the job's type.
 */
package com.jalrerex.plugin.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    private static String nameAndType(PayloadModel payload) {
        return payload.getPatientName() + "/" + payload.getReportType();
    }

    @Test
    public void jobsAreReadWithTheNameAndReportTypeOfTheirTypeThenDeleted() throws Exception {
        for (String type : new String[] {"profile", "template", "chat", "report"})
            Host.queue("http://localhost/upload", "{\"dedupe\":\"d\"}",
                    "{\"type\":\"" + type + "\",\"patientName\":\"Asha\",\"reportType\":\"LAB\"}");
        DatabaseHandler handler = new DatabaseHandler(RuntimeEnvironment.getApplication());
        // Traced per type: profile reads both fields as null, template and chat as empty strings,
        // and only report keeps Asha and LAB from its value.
        String[] expected = {"null/null", "/", "/", "Asha/LAB"};

        for (int id = 1; id <= 4; id++) {
            PayloadModel next = handler.get();
            assertEquals(id, (int) next.getId());
            assertEquals(expected[id - 1], nameAndType(next));
            assertEquals(expected[id - 1], nameAndType(handler.getById(id)));
            assertTrue(handler.delete(id));
        }

        // A second delete of an id that is already gone reports false rather than throwing.
        assertFalse(handler.delete(1));
        assertNull(handler.getById(1));
        assertNull(handler.get());
    }
}
