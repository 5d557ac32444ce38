/*
 * Serializable carrier that keeps a snapshot scheme data object, a report data object and a trace
 * id string together. Its getters and setters only store and return the same references, without
 * checks.
 */
package kd.tmc.fbp.common.log.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 快照日志
 */
public class SnapLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private DynamicObject snapScheme;
    private DynamicObject report;
    private String traceid;

    public DynamicObject getSnapScheme() {
        return snapScheme;
    }

    public void setSnapScheme(DynamicObject snapScheme) {
        this.snapScheme = snapScheme;
    }

    public DynamicObject getReport() {
        return report;
    }

    public void setReport(DynamicObject report) {
        this.report = report;
    }

    public String getTraceid() {
        return traceid;
    }

    public void setTraceid(String traceid) {
        this.traceid = traceid;
    }
}
