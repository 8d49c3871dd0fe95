/*
 * Holds one report: its id, type, patient id, creation time and value JSON, all set by the
 * constructor. getShortHandReportType maps the exact, case-sensitive type "PRESCRIPTION" to "PRE"
 * and every other type to "LAB", so "prescription" also gives "LAB".
 */
package com.jalrerex.plugin.upload;

import org.json.JSONObject;

public class ReportModel {
    private int reportId;
    private String reportType;
    private String patientId;
    private long createdAt;
    private JSONObject value;


    public ReportModel(int reportId, String reportType, String patientId, long createdAt, JSONObject value) {
        this.reportId = reportId;
        this.reportType = reportType;
        this.patientId = patientId;
        this.createdAt = createdAt;
        this.value = value;
    }

    public int getReportId() {
        return reportId;
    }

    public String getReportType() {
        return reportType;
    }

    public String getShortHandReportType() {

        if(getReportType().equals("PRESCRIPTION"))
            return "PRE";
        else
            return "LAB";
    }


    public String getPatientId() {
        return patientId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public JSONObject getValue() {
        return value;
    }
}
