/*
 * Records one period of an interest frequency schedule, with its unadjusted start and end and its
 * adjusted start and end. Instances are made only through of(), and no setters exist afterwards.
 * toString prints both ranges as yyyy-MM-dd.
 */
package kd.tmc.fbp.common.bean.tc;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 付息频率下的一期：调整前与调整后的起止日
 */
public class FreqPeriodBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date startDate;
    private Date endDate;
    private Date adjStartDate;
    private Date adjEndDate;

    /**
     * Takes the dates as given, with no check on their order or on nulls.
     */
    public static FreqPeriodBean of(Date startDate, Date endDate, Date adjStartDate, Date adjEndDate) {
        FreqPeriodBean bean = new FreqPeriodBean();
        bean.startDate = startDate;
        bean.endDate = endDate;
        bean.adjStartDate = adjStartDate;
        bean.adjEndDate = adjEndDate;
        return bean;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getAdjStartDate() {
        return adjStartDate;
    }

    public Date getAdjEndDate() {
        return adjEndDate;
    }

    @Override
    public String toString() {
        // All four dates must be non-null here, because formatting a null Date throws.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return "[" + format.format(startDate) + "~" + format.format(endDate) + ", adjusted "
                + format.format(adjStartDate) + "~" + format.format(adjEndDate) + "]";
    }
}
