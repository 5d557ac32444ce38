// Stand-in for the platform's kd.bos.entity.report.AbstractReportColumn: a column of a report.
package kd.bos.entity.report;

import java.io.Serializable;

public abstract class AbstractReportColumn implements Serializable {

    private static final long serialVersionUID = 1L;
}
