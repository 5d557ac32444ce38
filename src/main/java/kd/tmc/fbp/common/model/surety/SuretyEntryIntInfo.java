/*
 * Serializable holder that pairs a suretyBillId with an endDate and a repayAmt, set and read only
 * through plain accessors.
 */
package kd.tmc.fbp.common.model.surety;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 保证金明细利息信息实体
 *
 */
public class SuretyEntryIntInfo implements Serializable{

	/**
	 * The fixed serialVersionUID keeps serialized forms readable across builds while the fields
	 * stay compatible; changing it makes older serialized forms fail to deserialize.
	 */
	private static final long serialVersionUID = 4955595460303421262L;
	/**
	 * 保证金开户信息Id
	 */
	private Long suretyBillId;
	
	/**
	 * 计息结束日期
	 */
	private Date endDate;
	
	/**
	 * 当前余额
	 */
	private BigDecimal repayAmt;

	public Long getSuretyBillId() {
		return suretyBillId;
	}

	public void setSuretyBillId(Long suretyBillId) {
		this.suretyBillId = suretyBillId;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public BigDecimal getRepayAmt() {
		return repayAmt;
	}

	public void setRepayAmt(BigDecimal repayAmt) {
		this.repayAmt = repayAmt;
	}
	
}
