/*
 * Holds one log entry for report fetching and snapshot scheduling: a type, the org view, org,
 * schedule and report as DynamicObject references, a snapitem and a traceid. Serializing an
 * instance also serializes the four DynamicObject fields, so it fails unless those objects are
 * serializable too.
 */
package kd.tmc.fbp.common.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 报表取数与快照调度日志
 */
public class TdaLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    /**
     * These references are stored as given, not copied, so later changes to the objects show in
     * the log entry.
     */
    private DynamicObject orgView;
    private DynamicObject org;
    private DynamicObject schedule;
    private DynamicObject report;
    private String snapitem;
    private String traceid;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public DynamicObject getOrgView() {
        return orgView;
    }

    public void setOrgView(DynamicObject orgView) {
        this.orgView = orgView;
    }

    public DynamicObject getOrg() {
        return org;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public DynamicObject getSchedule() {
        return schedule;
    }

    public void setSchedule(DynamicObject schedule) {
        this.schedule = schedule;
    }

    public DynamicObject getReport() {
        return report;
    }

    public void setReport(DynamicObject report) {
        this.report = report;
    }

    public String getSnapitem() {
        return snapitem;
    }

    public void setSnapitem(String snapitem) {
        this.snapitem = snapitem;
    }

    public String getTraceid() {
        return traceid;
    }

    public void setTraceid(String traceid) {
        this.traceid = traceid;
    }
}
