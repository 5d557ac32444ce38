/*
 * Builds a deposit row from a query Row and splits its period into rate segments. The constructor
 * reads id, rate and float settings from the row and then calls initDateList, which turns the
 * reference-rate map into dateList entries of segment start, segment end and adjusted rate. key()
 * joins id, custom type and start date into one lookup string.
 */
package kd.tmc.fbp.common.model.tda.invest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 存款对象
 */
public class DepositRow {

    private Long id;

    private BigDecimal frate;

    private Date startDate;

    private Date endDate;

    private String customType;

    private String rateSign;

    private BigDecimal rateFloatPoint;

    private Map<Date, String> referRateDataMap;

    private List<Object[]> dateList;

    public DepositRow(Row row, Date startDate, Date endDate, String customType,
        Map<Date, String> referRateDataMap) {
        this.id = row.getLong("id");
        this.frate = row.getBigDecimal("frate");
        this.rateSign = row.getString("ratesign");
        this.rateFloatPoint = row.getBigDecimal("ratefloatpoint");
        this.startDate = startDate;
        this.endDate = endDate;
        this.customType = customType;
        this.referRateDataMap = referRateDataMap;
        initDateList();
    }

    /**
     * Leaves dateList null when the map is empty. Entries must run from latest date to earliest:
     * dates after endDate are skipped, every other date opens a segment that ends the day before
     * the previous one began, and the first date on or before startDate sets frate and stops the
     * loop. Example: start day 1, end day 100, dates 120, 60, 20, 1 give segments 60 to 100, 20 to
     * 59 and 1 to 19.
     */
    private void initDateList() {
        if (EmptyUtil.isEmpty(referRateDataMap)) {
            return;
        }
        dateList = new ArrayList<>(32);
        // 处理每段的开始、结束日期
        Date lastEndDate = endDate;
        for (Map.Entry<Date, String> entry : referRateDataMap.entrySet()) {
            Date date = entry.getKey();
            if (date.compareTo(endDate) > 0) {
                continue;
            }
            // The float is in hundredths: a base of 3.5 with add and a point of 25 gives 3.5 +
            // 0.25 = 3.75.
            BigDecimal rate = new BigDecimal(entry.getValue());
            if ("add".equals(rateSign) && rateFloatPoint != null) {
                rate = rate.add(rateFloatPoint.multiply(new BigDecimal("0.01")));
            } else if ("subtract".equals(rateSign) && rateFloatPoint != null) {
                rate = rate.subtract(rateFloatPoint.multiply(new BigDecimal("0.01")));
            }
            // 如果当前开始日期小于等于业务开始日，那么本段就不需要了
            if (date.compareTo(startDate) <= 0) {
                setFrate(rate);
                break;
            }
            // 处理其他日期
            Date lastStartDate = date;
            dateList.add(new Object[] {lastStartDate, lastEndDate, rate});
            lastEndDate = DateUtils.getNextDay(lastStartDate, -1);
        }
        // If no map date reached startDate, frate here is still the unadjusted value read from the
        // row.
        dateList.add(new Object[] {startDate, lastEndDate, getFrate()});
    }

    public String key() {
        return generateKey(this.id, this.customType, this.startDate);
    }

    public static String generateKey(Long id, String customType, Date bizDate) {
        return id.toString() + customType + DateUtils.formatString(bizDate, "yyyyMMdd");
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public BigDecimal getFrate() {
        return frate;
    }

    public void setFrate(BigDecimal frate) {
        this.frate = frate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public List<Object[]> getDateList() {
        return dateList;
    }

}
