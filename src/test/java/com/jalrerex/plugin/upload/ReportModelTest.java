/*
 * getShortHandReportType gives PRE only for the upper-case PRESCRIPTION, and gives LAB for
 * lower-case prescription, so the match is case-sensitive.
 */
package com.jalrerex.plugin.upload;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReportModelTest {

    @Test
    public void onlyPrescriptionIsShortenedToPre() {
        assertEquals("PRE", new ReportModel(1, "PRESCRIPTION", "7", 0, null).getShortHandReportType());
        assertEquals("LAB", new ReportModel(2, "prescription", "7", 0, null).getShortHandReportType());
    }
}
