/*
 * Holds one upload job as read from the database: its id, target URL, request headers and value
 * JSON, plus patient name and report type. The last two are null for profile jobs and empty for
 * template and chat jobs. All fields are set once in the constructor and have no setters.
 */
package com.jalrerex.plugin.upload;

import org.json.JSONObject;

public class PayloadModel{
    private String url;
    private String patientName;
    private String reportType;
    private JSONObject headers;
    private JSONObject payload;
    private Integer id;

    public String getUrl() {
        return url;
    }

    public JSONObject getHeaders() {
        return headers;
    }

    public PayloadModel(Integer id, String url, String patientName, String reportType, JSONObject headers, JSONObject payload){
        this.id = id;
        this.url = url;
        this.patientName = patientName;
        this.reportType = reportType;
        this.headers = headers;
        this.payload = payload;
    }

    public String getReportType() {
        return reportType;
    }
    public Integer getId() {
        return id;
    }

    public String getPatientName() {
        return patientName;
    }

    public JSONObject getPayload() {
        return payload;
    }
}
