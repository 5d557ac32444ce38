/*
 * Prices foreign-exchange options and their sensitivities from BigDecimal inputs, switching to
 * double wherever logarithms, powers, roots or the MathFormulaUtils normal distribution are
 * needed. The Black-style formulas all start from getD1 and getD2. binaryTreePricing builds a
 * recombining lattice whose early columns feed calculateTreeDelta and calculateTreeGamma.
 * americanCal and americanCal_ϕ chain the americanGet_* helpers into a closed-form American
 * approximation. getReferPremiumOption loads the option record, normalises quote direction and
 * currency side, and gathers volatility, rates and discount factors from the supplied rates or
 * from market data before choosing the European or American route. The class holds no state beyond
 * its logger.
 */
package kd.tmc.fbp.common.helper.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.bean.tc.PriceRuleInfo;
import kd.tmc.fbp.common.bean.tc.TreePriceInfo;
import kd.tmc.fbp.common.bean.tc.YieldCurveInfo;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.OptionsTradeTypeEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.enums.YieldTypeEnum;
import kd.tmc.fbp.common.formula.MathFormulaUtils;
import kd.tmc.fbp.common.helper.MarketDataHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;

/**
 * 外汇期权计算
 */
public class OptionsBizHelper{

	/**
	 * Shared by the methods that catch NumberFormatException and by the info traces in
	 * getReferPremiumOption.
	 */
	private static final Log logger = LogFactory.getLog(OptionsBizHelper.class);

	/**
	 * δ描述中的 d1参数
	 *
	 * @param f0
	 *            标的资产远期汇率
	 * @param K
	 *            期权行权汇率
	 * @param T
	 *            T=(终止日期-估值日期)/365.25
	 * @param volatility
	 *            波动率
	 * @return
	 */
	public static BigDecimal getD1(BigDecimal f0, BigDecimal K, BigDecimal T, BigDecimal volatility) {
		// Only NumberFormatException is caught, which BigDecimal.valueOf raises for NaN or
		// infinite doubles; a zero K or a zero σ·√T raises ArithmeticException from divide, which
		// reaches the caller.
		try {
			// The ratio is rounded to six places before the log. A ratio of zero gives negative
			// infinity, and the conversion below then throws into the catch.
			double ln_F_K = Math.log(f0.divide(K, 6, RoundingMode.HALF_UP).doubleValue());
			// Math.sqrt of a negative T yields NaN, which BigDecimal.valueOf rejects, so the
			// method then returns zero.
			BigDecimal σ_T = volatility.multiply(BigDecimal.valueOf(Math.sqrt(T.doubleValue())));
			// A negative ratio makes the log NaN, which is replaced by 0, so d1 reduces to σ·√T/2.
			// Example: f0=1.1, K=1, T=1, σ=0.1 gives ln 1.1 ≈ 0.095310, and dividing by 0.1 gives
			// 0.953102.
			BigDecimal addOne = BigDecimal.valueOf(Double.isNaN(ln_F_K) ? 0 : ln_F_K).divide(σ_T, 6, RoundingMode.HALF_UP);
			// With the example above this term is 0.05, so d1 = 1.003102.
			BigDecimal addTwo = σ_T.divide(BigDecimal.valueOf(2), 6, RoundingMode.HALF_UP);
			return addOne.add(addTwo);

		}catch (NumberFormatException e) {
			logger.error(e);
		}
		// Reached only after the catch; callers cannot tell this zero from a genuine d1 of zero.
		return Constants.ZERO;
	}

	/**
	 * δ描述中的 d2参数
	 *
	 * @param d1
	 *            d1参数
	 * @param volatility
	 * 			波动率
	 * @param T
	 *            T=(终止日期-估值日期)/365.25
	 * @return
	 */
	public static BigDecimal getD2(BigDecimal d1, BigDecimal volatility, BigDecimal T) {
		// σ·√T is recomputed here rather than passed in, and there is no catch, so a negative T
		// fails with NumberFormatException. With d1 = 1.003102, σ = 0.1 and T = 1 the result is
		// 0.903102.
		BigDecimal σ_T = volatility.multiply(BigDecimal.valueOf(Math.sqrt(T.doubleValue())));
		return d1.subtract(σ_T);
	}

	/**
	 * 计算欧式/美式外汇期权价格
	 *
	 * @param F
	 *            标的资产远期汇率
	 * @param K
	 *            期权行权汇率
	 * @param T
	 *            T=(终止日期-估值日期)/365.25
	 * @param σ
	 *            波动率
	 * @param Ao
	 *            期权本金/初始名义本金
	 * @param Zq
	 *            标的货币折现因子
	 * @param D_k
	 *            期权类型看涨为1，看跌为-1
	 * @return BSM价格
	 */
	public static BigDecimal calculateOptionPV(BigDecimal F, BigDecimal K, BigDecimal T, BigDecimal σ, BigDecimal Ao,
			BigDecimal Zq, BigDecimal D_k) {
		// The catch covers getD2 and the double conversions here; getD1 already handles its own
		// failures and returns zero.
		try {
			// 计算d1和d2参数
			BigDecimal d1 = getD1(F, K, T, σ);
			BigDecimal d2 = getD2(d1, σ, T);
			// 标准正态分布的累积概率
			double Nd1 = MathFormulaUtils.cumulativeProbability(D_k.multiply(d1).doubleValue());
			// The flag multiplies d1 and d2 before the lookup, so for a flag of 1 the bracket is
			// F·N(d1) − K·N(d2). getReferPremiumOption multiplies this result by the same flag
			// afterwards.
			double Nd2 = MathFormulaUtils.cumulativeProbability(D_k.multiply(d2).doubleValue());
			// Ao*Zq*(F*N(D_k*d1)-K*N(D_k*d2))
			BigDecimal formula1 = F.multiply(BigDecimal.valueOf(Nd1)).subtract(K.multiply(BigDecimal.valueOf(Nd2)));
			// Example with flag 1: F=1.1, K=1, T=1, σ=0.1, Ao=Zq=1 gives N(1.003102) ≈ 0.8421 and
			// N(0.903102) ≈ 0.8168, so 1.1·0.8421 − 0.8168 ≈ 0.1095.
			return Ao.multiply(Zq).multiply(formula1);
		} catch (NumberFormatException e) {
			logger.error(e);
		}
		return Constants.ZERO;
	}

	/**
	 * 计算欧式/美式BSM公式下的Delta值
	 *
	 * @param Ao
	 *            期权本金/初始名义本金
	 * @param Zq
	 *            标的货币折现因子
	 * @param D_k
	 *            期权类型看涨为1，看跌为-1
	 * @param F
	 *            标的资产远期汇率
	 * @param T
	 *            T=(终止日期-估值日期)/365.25
	 * @param K
	 *            期权行权汇率
	 * @param V
	 *            波动率
	 * @return δ值
	 */
	public static BigDecimal calculateBsmDelta(BigDecimal Ao, BigDecimal Zq, BigDecimal D_k, BigDecimal F,
			BigDecimal T, BigDecimal K, BigDecimal V) {
		// Unlike calculateOptionPV, d1 is not multiplied by the flag; the put case is handled
		// after the lookup instead.
		BigDecimal d = getD1(F, K, T, V);
		double Nd = MathFormulaUtils.cumulativeProbability(d.doubleValue());

		// _ONE is the flag getFlagByTradeType returns for a put. Shifting N(d1) down by one moves
		// the value from [0,1] into [−1,0]. Any other flag value, including ONE, keeps the call
		// form.
		if (Constants._ONE.compareTo(D_k) == 0) {
			Nd -= 1;
		}
		// No rounding is applied, so the scale follows the product of the inputs.
		return Ao.multiply(Zq).multiply(BigDecimal.valueOf(Nd));
	}

	/**
	 * 计算对冲比例
	 *
	 * @param F
	 *            标的资产远期汇率
	 * @param T
	 *            T=(终止日期-估值日期)/365.25
	 * @param K
	 *            期权行权汇率
	 * @param σ
	 *            波动率
	 * @param D_k
	 *            期权类型看涨为1，看跌为-1
	 * @return 对冲比例
	 */
	public static BigDecimal calculateHedgeRatio(BigDecimal F, BigDecimal K, BigDecimal T, BigDecimal σ,
			BigDecimal D_k) {
		// 计算d1参数
		BigDecimal d1 = getD1(F, K, T, σ);
		// 计算对冲比例
		BigDecimal hedgeRatio = BigDecimal.valueOf(MathFormulaUtils.cumulativeProbability(d1.doubleValue()));
		// This is the same put adjustment as in calculateBsmDelta, without the Ao·Zq scaling. For
		// F=1.1, K=1, T=1, σ=0.1 a call gives about 0.8421 and a put about −0.1579.
		if (Constants._ONE.compareTo(D_k) == 0) {
			hedgeRatio = hedgeRatio.subtract(Constants.ONE);
		}
		return hedgeRatio;
	}

	/**
	 * 计算欧式期权BSM公式下的Gamma值
	 *
	 * @param Ao
	 *            期权本金/初始名义本金
	 * @param Zq
	 *            标的货币折现因子
	 * @param F
	 *            标的资产远期汇率
	 * @param T
	 *            T=(终止日期-估值日期)/365.25
	 * @param K
	 *            期权行权汇率
	 * @param σ
	 *            波动率
	 * @return Gamma值
	 */
	public static BigDecimal calculateEuroBsmGamma(BigDecimal Ao, BigDecimal Zq, BigDecimal F, BigDecimal T,
			BigDecimal K, BigDecimal σ) {
		BigDecimal d1 = getD1(F, K, T, σ);

		// getN_d returns the density N'(d1), not the cumulative probability.
		BigDecimal Nd1 = getN_d(d1);

		// F·√T·σ is zero when T or σ is zero, and the divide below then throws
		// ArithmeticException.
		BigDecimal formula = F.multiply(BigDecimal.valueOf(Math.sqrt(T.doubleValue()))).multiply(σ);

		// The result is rounded to six places, unlike the unrounded vega.
		return Ao.multiply(Zq).multiply(Nd1).divide(formula, 6, RoundingMode.HALF_UP);
	}

	/**
	 * 标准正态分布概率密度 N'(d)
	 *
	 * @param d
	 * @return
	 */
	public static BigDecimal getN_d(BigDecimal d) {
		// Computes e^(−d²/2)/√(2π) in double. At d = 0 this is about 0.398942, and it falls toward
		// zero symmetrically as |d| grows.
		return BigDecimal.valueOf(Math.pow(Math.E, Math.pow(d.doubleValue(), 2) / -2) / Math.sqrt(2 * Math.PI));
	}

	/**
	 * 计算欧式或美式期权BSM公式下的Vega值
	 *
	 * @param Ao
	 *            期权本金/初始名义本金
	 * @param Zq
	 *            标的货币折现因子
	 * @param F
	 *            标的资产远期汇率
	 * @param T
	 *            T=(终止日期-估值日期)/365.25
	 * @param K
	 *            期权行权汇率
	 * @param σ
	 *            波动率
	 * @return Vega值
	 */
	public static BigDecimal calculateEuroBsmVega(BigDecimal Ao, BigDecimal Zq, BigDecimal F, BigDecimal T,
			BigDecimal K, BigDecimal σ) {
		try {
			BigDecimal d1 = getD1(F, K, T, σ);
			BigDecimal Nd = getN_d(d1);
			// No rescaling is applied, so the figure is per whole unit of σ taken as a decimal
			// fraction, where 0.1 means ten percent.
			BigDecimal formula = BigDecimal.valueOf(Math.sqrt(T.doubleValue()));
			return Ao.multiply(Zq).multiply(F).multiply(Nd).multiply(formula);

		} catch (NumberFormatException e) {
			logger.error(e);
		}
		return Constants.ZERO;
	}

	/**
	 * 计算欧式期权BSM公式下的Theta值
	 *
	 * @param Ao
	 *            期权本金/初始名义本金
	 * @param Zq
	 *            标的货币折现因子
	 * @param F
	 *            标的资产远期汇率
	 * @param T
	 *            T=(终止日期-估值日期)/365.25
	 * @param K
	 *            期权行权汇率
	 * @param σ
	 *            波动率
	 * @param D_K
	 *            期权类型看涨为1，看跌为-1
	 * @param r
	 *            标的货币利率
	 * @param r_f
	 *            报价货币利率
	 * @return Theta值
	 */
	public static BigDecimal calculateEuroBsmTheta(BigDecimal Ao, BigDecimal Zq, BigDecimal F, BigDecimal T,
			BigDecimal K, BigDecimal σ, BigDecimal D_K, BigDecimal r, BigDecimal r_f) {
		// 计算d1和d2参数
		BigDecimal d1 = getD1(F, K, T, σ);
		// The sign flag D_K enters both the cumulative lookups and the rate terms. formula1 uses
		// the density N'(d1) divided by 2√T, so T must be positive.
		BigDecimal d2 = getD2(d1, σ, T);

		BigDecimal Nd1 = getN_d(d1);
		// (-1*F*Nd1*σ)/(2*sqrt(T)
		BigDecimal formula1 = Constants._ONE.multiply(F).multiply(Nd1).multiply(σ).divide(
				BigDecimal.valueOf(2).multiply(BigDecimal.valueOf(Math.sqrt(T.doubleValue()))), 6,
						RoundingMode.HALF_UP);
		// These are cumulative values of the flagged d1 and d2, unlike Nd1 above, which is the
		// density.
		double nd1 = MathFormulaUtils.cumulativeProbability(D_K.multiply(d1).doubleValue());
		// The sum of formula1, formula2 and _ONE times formula3 is scaled by Ao·Zq and divided by
		// 365.25 at ten places, turning the annual figure into a per-calendar-day one.
		double nd2 = MathFormulaUtils.cumulativeProbability(D_K.multiply(d2).doubleValue());
		//D_K*r_f*F*Nd1
		BigDecimal formula2 = D_K.multiply(r_f).multiply(F).multiply(BigDecimal.valueOf(nd1));
		//D_K*r*K*Nd2
		BigDecimal formula3 = D_K.multiply(r).multiply(K).multiply(BigDecimal.valueOf(nd2));

		//(formula1+formula2+-1*formula3)
		return Ao.multiply(Zq).multiply(formula1.add(formula2).add(Constants._ONE.multiply(formula3)))
				.divide(BigDecimal.valueOf(365.25), 10, RoundingMode.HALF_UP);
	}

	/**
	 * 美式外汇期权二叉树定价
	 *
	 * @param N
	 *            钟点个数
	 * @param Ao
	 *            预期剩余本金
	 * @param K
	 *            行权汇率
	 * @param tradeType
	 *            call/put
	 * @param optionType
	 *            european/american
	 * @param settleStep
	 *            结算日当日利率因子
	 * @param yieldStep
	 *            收益日的利率因子
	 * @return
	 */
	public static TreePriceInfo[][] binaryTreePricing(BigDecimal dt, BigDecimal u, BigDecimal F, BigDecimal Ao,
			BigDecimal K, int N, String tradeType, String optionType, BigDecimal settleStep, BigDecimal yieldStep) {
		// Fills only cells with i ≤ j, where j is the time column and i the number of up moves. d
		// is 1/u rounded to six places, so u must not be 1; otherwise u − d is zero and the
		// probability division throws.
		BigDecimal d = Constants.ONE.divide(u, 6, RoundingMode.HALF_UP);
		//风险中性概率
		BigDecimal p = Constants.ONE.subtract(d).divide(u.subtract(d), 6, RoundingMode.HALF_UP);
		// p = (1 − d)/(u − d) and q = 1 − p. Example: u = 1.1 gives d = 0.909091, p =
		// 0.090909/0.190909 = 0.476190 and q = 0.523810.
		BigDecimal q = Constants.ONE.subtract(p);
		// Cells with i > j stay null. calculateTreeDelta needs N of at least 2, and
		// calculateTreeGamma needs at least 3.
		TreePriceInfo[][] treePriceInfos = new TreePriceInfo[N][N];
		// Columns are filled from the last backwards because each inner node reads the expected
		// prices of nodes i and i+1 in column j+1.
		for (int j = N - 1; j >= 0; j--) {
			for (int i = 0; i <= j; i++) {
				TreePriceInfo info = new TreePriceInfo();
				// The node rate is F·u^i·d^(j−i), scaled by settleStep/yieldStep raised to the
				// number of remaining columns, N − j; at the last column the exponent is 1.
				BigDecimal interestPrice = F.multiply(BigDecimal.valueOf(Math.pow(u.doubleValue(), i)))
						.multiply(BigDecimal.valueOf(Math.pow(d.doubleValue(), j - i))).multiply(
								BigDecimal.valueOf(Math.pow(settleStep.divide(yieldStep, 6, RoundingMode.HALF_UP).doubleValue(), N - j)));
				//Fi,j之期权标的物市场价格
				info.setInterestPrice(interestPrice);

				// The immediate exercise value depends on tradeType; a value other than "call" or
				// "put" leaves it unset.
				if ("call".equals(tradeType)) {
					//CFi,j= Ao*MAX(Fi,j-K,0)
					info.setExercisePrice(Ao.multiply(
							BigDecimal.valueOf(Math.max(info.getInterestPrice().subtract(K).doubleValue(), 0))));

				} else if ("put".equals(tradeType)) {
					//CFi,j= Ao*MAX(K- Fi,j,0)
					info.setExercisePrice(Ao.multiply(
							BigDecimal.valueOf(Math.max(K.subtract(info.getInterestPrice()).doubleValue(), 0))));
				}

				// The last column takes its payoff from F·u^i·d^(N−1−i) directly, without the
				// settleStep/yieldStep factor used for interestPrice.
				if (j == N - 1) {

					if ("call".equals(tradeType)) {
						// Am*MAX(i*(S*uN-iSdN-K,0)
						BigDecimal formula = (Ao.multiply(((F.multiply(BigDecimal.valueOf(Math.pow(u.doubleValue(), i)))
								.multiply(BigDecimal.valueOf(Math.pow(d.doubleValue(), N - 1 - i)))).subtract(K))
										.max(Constants.ZERO)));
						info.setExpectPrice(formula);

					} else if ("put".equals(tradeType)) {
						// Am*i*K-S(ui*(dN))MAX(0)
						BigDecimal formula = (Ao.multiply(((K.subtract(
								(F.multiply(BigDecimal.valueOf(Math.pow(u.doubleValue(), i)))).multiply(BigDecimal.valueOf(Math.pow(d.doubleValue(), N - 1 - i))))))
										.max(Constants.ZERO)));
						info.setExpectPrice(formula);
					}
				} else {
					//期望价格EP=
					//q*Ft,i-1,k+p*Ft,i,k
					BigDecimal EP = settleStep.multiply(p.multiply(treePriceInfos[j + 1][i + 1].getExpectPrice())
							.add(q.multiply(treePriceInfos[j + 1][i].getExpectPrice())));
					// The expectation is settleStep·(p·up node + q·down node) from column j+1.
					// Only "american" then compares it with the exercise value; any other
					// optionType keeps the discounted expectation.
					if ("american".equals(optionType)) {
						// EP=MAX(行权收益,期望回报)
						EP = info.getExercisePrice().max(EP);
					}
					info.setExpectPrice(EP);
				}
				// pv mirrors expectPrice at every node, so the option value is
				// treePriceInfos[0][0].getPv().
				info.setPv(info.getExpectPrice());
				treePriceInfos[j][i] = info;
			}
		}
		return treePriceInfos;
	}

	/**
	 * 计算对冲金额
	 *
	 * @param isRight
	 *            是否正向（true：右货币为计算货币，false左货币为计算货币）
	 *
	 *            正向直截式： 对冲金额=δ*即期汇率*万元（计算货币/标的货币） 反向直截式： 对冲金额=1/（δ*即期汇率）*万元（计算货币/标的货币）
	 *
	 * @param S
	 *            即期汇率
	 * @param delta
	 *            对冲比例
	 * @param Zsq
	 *            即期日折现因子
	 */
	public static BigDecimal calculateHedgeAmount(boolean isRight, BigDecimal S, BigDecimal delta, BigDecimal Zsq) {
		// For the right-hand currency the result is S·delta/Zsq·TEN_THOUSAND; e.g. S = 7, delta =
		// 0.5, Zsq = 1 gives 3.5 times TEN_THOUSAND. Otherwise it is
		// _ONE·delta/(Zsq·S)·TEN_THOUSAND, and a zero Zsq or S throws ArithmeticException.
		if (isRight) {
			//S*(delta/Zsq)*10000
			return S.multiply(delta.divide(Zsq, 10, RoundingMode.HALF_UP)).multiply(Constants.TEN_THOUSAND);
		} else {
			//-1*(delta/(Zsq*S))*10000
			return Constants._ONE.multiply(delta.divide(Zsq.multiply(S), 10, RoundingMode.HALF_UP))
					.multiply(Constants.TEN_THOUSAND);
		}
	}

	/**
	 * Finite-difference delta from the two column-1 nodes of a tree built by binaryTreePricing:
	 * (pv[1][1] − pv[1][0])/(F[1][1] − F[1][0]), rounded to six places. Equal node rates make the
	 * divide throw.
	 */
	public static BigDecimal calculateTreeDelta(TreePriceInfo[][] euroTreePrices) {
		// (f11-f10)/(F11-F10)
		BigDecimal formula1 = euroTreePrices[1][1].getPv().subtract(euroTreePrices[1][0].getPv());
		BigDecimal formula2 = euroTreePrices[1][1].getInterestPrice().subtract(
				euroTreePrices[1][0].getInterestPrice());
		return formula1.divide(formula2, 6, RoundingMode.HALF_UP);
	}

	/**
	 * Takes the slope between nodes 2 and 1 of column 2, subtracts the slope between nodes 1 and
	 * 0, doubles it and divides by F[2][2] − F[2][0]. Each step rounds to six places.
	 */
	public static BigDecimal calculateTreeGamma(TreePriceInfo[][] treePrices) {
		BigDecimal formula1 = treePrices[2][2].getPv().subtract(treePrices[2][1].getPv())
				.divide(treePrices[2][2].getInterestPrice().subtract(treePrices[2][1].getInterestPrice()), 6,
						RoundingMode.HALF_UP);
		BigDecimal formula2 = treePrices[2][1].getPv().subtract(treePrices[2][0].getPv())
				.divide(treePrices[2][1].getInterestPrice().subtract(treePrices[2][0].getInterestPrice()), 6,
						RoundingMode.HALF_UP);
		BigDecimal formula3 = treePrices[2][2].getInterestPrice().subtract(
				treePrices[2][0].getInterestPrice());
		return BigDecimal.valueOf(2).multiply(formula1.subtract(formula2)).divide(formula3, 6,
				RoundingMode.HALF_UP);
	}

	public static BigDecimal getFlagByTradeType(String tradeType) {
		// Only the put value maps to _ONE; "call", null and any other string map to ONE, so
		// unknown trade types are priced as calls.
		return OptionsTradeTypeEnum.put.getValue().equals(tradeType) ? Constants._ONE : Constants.ONE;
	}

	/**
	 * @param I    临界资产价格
	 * @param K    期权行权汇率K
	 * @param β    β(根据β=(1/2-((b/σ^2))+sqrt(pow((b/σ^2-1/2),2)+(2r/σ^2))获得)
	 * @return α(根据α=（I-K）*（I^(-β)）获得)
	 */
	public static BigDecimal americanGet_α(BigDecimal I, BigDecimal K, BigDecimal β) {
		return I.subtract(K).multiply(BigDecimal.valueOf(Math.pow(I.doubleValue(), Constants._ONE.multiply(β).doubleValue())));
	}

	public static BigDecimal americanGet_β(BigDecimal b, BigDecimal σ, BigDecimal r) {
		// One half is built as a ten-place decimal; all divisions in the American helpers use ten
		// places.
		BigDecimal half = Constants.ONE.divide(new BigDecimal(2), 10, RoundingMode.HALF_UP);
		BigDecimal div = b.divide(BigDecimal.valueOf(Math.pow(σ.doubleValue(),2)), 10, RoundingMode.HALF_UP);
		BigDecimal divide = new BigDecimal(2).multiply(r).divide(BigDecimal.valueOf(Math.pow(σ.doubleValue(), 2)), 10, RoundingMode.HALF_UP);
		// Example with b = −0.04, σ = 0.35, r = 0.04: σ² = 0.1225, b/σ² ≈ −0.326531 and 2r/σ² ≈
		// 0.653061, so β ≈ 0.826531 + √(0.683153 + 0.653061) ≈ 1.982478. A zero σ makes the
		// divisions throw.
		return half.subtract(div).add(BigDecimal.valueOf(Math.sqrt(BigDecimal.valueOf(Math.pow(div.subtract(half).doubleValue(),2))
				.add(divide).doubleValue())));
	}

	public static BigDecimal americanGet_hT(BigDecimal b, BigDecimal σ, BigDecimal T, BigDecimal B0, BigDecimal B8) {
		BigDecimal mult = b.multiply(T).add(new BigDecimal(2).multiply(σ).multiply(BigDecimal.valueOf(Math.sqrt(T.doubleValue()))));
		// Returns _ONE·(b·T + 2σ√T)·B0/(B8 − B0); a B8 equal to B0 makes the divide throw.
		return Constants._ONE.multiply(mult).multiply(B0.divide(B8.subtract(B0), 10, RoundingMode.HALF_UP));
	}

	/**
	 * @param β     β(根据β=(1/2-((b/σ^2))+sqrt(pow((b/σ^2-1/2),2)+(2r/σ^2))获得)
	 * @param K     期权行权汇率K
	 * @return
	 */
	public static BigDecimal americanGet_B8(BigDecimal β, BigDecimal K) {
		// With β ≈ 1.982478 and K = 40 this is about 80.713; a β of exactly 1 makes the divide
		// throw.
		return β.divide(β.subtract(new BigDecimal(1)), 10, RoundingMode.HALF_UP).multiply(K);
	}

	public static BigDecimal americanGet_B0(BigDecimal K, BigDecimal r, BigDecimal b) {
		// Picks the larger of K and r/(r − b)·K through doubles. With r = 0.04, b = −0.04 and K =
		// 40 the second is 20, so B0 = 40; equal r and b make the divide throw.
		return BigDecimal.valueOf(Math.max(K.doubleValue(),r.divide(r.subtract(b), 10, RoundingMode.HALF_UP).multiply(K).doubleValue()));
	}

	public static BigDecimal americanGet_I(BigDecimal B0, BigDecimal B8, BigDecimal hT) {
		return B0.add(B8.subtract(B0).multiply(Constants.ONE.subtract(BigDecimal.valueOf(Math.pow(Math.E, hT.doubleValue())))));
	}

	public static BigDecimal americanGet_k(BigDecimal b, BigDecimal σ, BigDecimal γ) {
		// k = 2b/σ² + 2γ − 1; with γ = 1 and the sample b and σ above this is −0.653061 + 1 =
		// 0.346939.
		return new BigDecimal(2).multiply(b).divide(BigDecimal.valueOf(Math.pow(σ.doubleValue(),2)), 10, RoundingMode.HALF_UP).add(new BigDecimal(2).multiply(γ).subtract(Constants.ONE));
	}

	public static BigDecimal americanGet_d(BigDecimal S, BigDecimal H, BigDecimal b, BigDecimal γ, BigDecimal σ, BigDecimal T) {
		BigDecimal log = BigDecimal.valueOf(Math.log(S.divide(H, 10, RoundingMode.HALF_UP).doubleValue()));
		BigDecimal mult = b.add(γ.subtract(Constants.ONE.divide(new BigDecimal(2), 10, RoundingMode.HALF_UP)).multiply(BigDecimal.valueOf(Math.pow(σ.doubleValue(),2)))).multiply(T);
		// Returns _ONE·(ln(S/H) + (b + (γ − ½)σ²)·T)/(σ√T). S/H is rounded to ten places before
		// the log, and a non-positive ratio fails in BigDecimal.valueOf.
		return Constants._ONE.multiply(log.add(mult).divide(σ.multiply(BigDecimal.valueOf(Math.sqrt(T.doubleValue()))), 10, RoundingMode.HALF_UP));
	}

	public static BigDecimal americanGet_λ(BigDecimal r, BigDecimal γ, BigDecimal b, BigDecimal σ, BigDecimal T) {
		BigDecimal mult = Constants.ONE.divide(new BigDecimal(2), 10, RoundingMode.HALF_UP).multiply(γ).multiply(γ.subtract(Constants.ONE)).multiply(BigDecimal.valueOf(Math.pow(σ.doubleValue() ,2)));
		// The whole sum _ONE·r + γ·b + ½·γ·(γ − 1)·σ² is multiplied by T; for γ = 0 the last two
		// terms vanish, leaving _ONE·r·T.
		return Constants._ONE.multiply(r).add(γ.multiply(b)).add(mult).multiply(T);
	}

	public static BigDecimal americanGet_ϕ(BigDecimal λ, BigDecimal S, BigDecimal γ, BigDecimal d, BigDecimal I, BigDecimal k, BigDecimal σ, BigDecimal T) {
		BigDecimal mult = BigDecimal.valueOf(Math.pow(Math.E, λ.doubleValue())).multiply(BigDecimal.valueOf(Math.pow(S.doubleValue(), γ.doubleValue())));
		BigDecimal Nd = BigDecimal.valueOf(MathFormulaUtils.cumulativeProbability(d.doubleValue()));
		BigDecimal div = BigDecimal.valueOf(Math.pow(I.divide(S, 10, RoundingMode.HALF_UP).doubleValue(),k.doubleValue()));
		BigDecimal subtract = d.subtract(new BigDecimal(2).multiply(BigDecimal.valueOf(Math.log(I.divide(S, 10, RoundingMode.HALF_UP).doubleValue())))
				.divide(σ.multiply(BigDecimal.valueOf(Math.sqrt(T.doubleValue()))), 10, RoundingMode.HALF_UP));
		BigDecimal Ns = BigDecimal.valueOf(MathFormulaUtils.cumulativeProbability(subtract.doubleValue()));
		// ϕ = e^λ·S^γ·(N(d) − (I/S)^k·N(d − 2·ln(I/S)/(σ√T))). The logs and powers go through
		// double, and σ√T must be non-zero.
		return mult.multiply(Nd.subtract(div.multiply(Ns)));
	}

	/**
	 * 美式期权近似定价
	 *
	 * @param Ao           预期剩余本金
	 * @param Zd           折现因子
	 * @param K            期权行权汇率K
	 * @param S            即期汇率S
	 * @param T            T=(终止日期-估值日期)/365.25
	 * @param r            标的货币利率（本币）
	 * @param b            持有成本
	 * @param σ            波动率
	 * @return
	 */
	public static BigDecimal americanCal(BigDecimal Ao, BigDecimal Zd, BigDecimal K, BigDecimal S, BigDecimal T, BigDecimal r, BigDecimal b, BigDecimal σ) {
		//β=(1/2-((b/σ^2))+sqrt(pow((b/σ^2-1/2),2)+(2r/σ^2))
		BigDecimal β = americanGet_β(b, σ, r);
		//B0=max(K,(r/(r-b))*K)
		BigDecimal B0 = americanGet_B0(K, r, b);
		//B8= (β/(β-1))*K
		BigDecimal B8 = americanGet_B8(β, K);
		//hT=-(b*T+2*σ*sqrt(T))*(B0/(B8-B0))
		BigDecimal hT = americanGet_hT(b, σ, T, B0, B8);
		//I=B0+(B8-B0)*(1-exp(hT))
		BigDecimal I = americanGet_I(B0, B8, hT);
		//α=（I-K）*（I^(-β)）
		BigDecimal α = americanGet_α(I, K, β);

		//γ=β  H=I
		BigDecimal β_I = americanCal_ϕ(r, β, I, b, σ, T, S, I);
		//γ=1  H=I
		BigDecimal one_I = americanCal_ϕ(r, Constants.ONE, I, b, σ, T, S, I);
		//γ=1  H=K
		BigDecimal one_K = americanCal_ϕ(r, Constants.ONE, K, b, σ, T, S, I);
		//γ=0  H=I
		BigDecimal zero_I = americanCal_ϕ(r, Constants.ZERO, I, b, σ, T, S, I);
		//γ=0  H=K
		BigDecimal zero_K = americanCal_ϕ(r, Constants.ZERO, K, b, σ, T, S, I);
		//Ao*Zd*(α*(S^β)-α*(ϕ(β,I))+ϕ(1,I)-ϕ(1,K)-K*ϕ(0,I)+K*ϕ(0,K))
		return Ao.multiply(Zd).multiply(α.multiply(BigDecimal.valueOf(Math.pow(S.doubleValue(),β.doubleValue())))
				.subtract(α.multiply(β_I)).add(one_I).subtract(one_K).subtract(K.multiply(zero_I)).add(K.multiply(zero_K)));
	}

	public static BigDecimal americanCal_ϕ(BigDecimal r, BigDecimal γ, BigDecimal H, BigDecimal b, BigDecimal σ, BigDecimal T, BigDecimal S, BigDecimal I) {
		BigDecimal λ = americanGet_λ(r, γ, b, σ, T);
		BigDecimal d = americanGet_d(S, H, b, γ, σ, T);
		BigDecimal k = americanGet_k(b, σ, γ);
		return americanGet_ϕ(λ, S, γ, d, I, k, σ, T);
	}

	/**
	 * @desc    : 计算外汇期权参考价格（现值）
	 * @param tradeBill
	 * @return
	 */
	public static BigDecimal getReferPremiumOption(ModelAgent tradeBill, BigDecimal exRate, DynamicObject plInfo, BigDecimal... rates) {
		// Loads the tm_forex_options record for the bill's id. plInfo supplies the remaining
		// principal (bizrestamt), the valuation date (updatedate) and plcurrency.
		DynamicObject forexOptions = TmcDataServiceHelper.loadSingle(tradeBill.getValue("id"), "tm_forex_options");
		BigDecimal pv = Constants.ZERO;
		// Without plInfo there is no principal or valuation date, so the method returns zero.
		if (plInfo == null) {
			return pv;
		}
		String optionType = forexOptions.getString("optiontype");
		Date lastExerDate = forexOptions.getDate("adjexpiredate");

		// Falls back to the current date when the valuation record has no updatedate.
		Date referDate = plInfo.getDate("updatedate") != null ?
				plInfo.getDate("updatedate") : TcDateUtils.getCurrentDate();

		Date bizDate = forexOptions.getDate("bizdate");

		String forexTradeType = forexOptions.getString("tradetype");
		BigDecimal Ao = plInfo.getBigDecimal("bizrestamt");
		BigDecimal K = forexOptions.getBigDecimal("exchangerate");
		// 结算天数
		int settleDelay = forexOptions.getInt("settledelay");
		Date adjustSettleDate = forexOptions.getDate("adjustsettledate");
		String pair = forexOptions.getString("pair");

		String fxquote = forexOptions.getString("fxquote");

		// 校验空值
		if (EmptyUtil.isAnyoneEmpty(optionType, lastExerDate, forexTradeType, K, referDate,
				pair, bizDate, adjustSettleDate, exRate)) {
			// Any empty field in this list ends the pricing with zero.
			return pv;
		}

		//pair方向和fxquote方向不一致时，需要做反方向。
		if(!pair.equals(fxquote)){
			// When the pair direction differs from fxquote, the spot rate and strike are inverted
			// at ten places; e.g. 7.2 becomes 0.1388888889.
			exRate = Constants.ONE.divide(exRate, 10, RoundingMode.HALF_UP);
			K = Constants.ONE.divide(K, 10, RoundingMode.HALF_UP);
		}

		DynamicObject calCurrency =
				(plInfo == null) ? forexOptions.getDynamicObject("calculatecurrency") : plInfo.getDynamicObject("plcurrency");
		DynamicObject termCurrency = forexOptions.getDynamicObject("sellcurrency");

		boolean isRight = true;

		// Currencies are compared by id; a calculation currency other than the sell currency
		// switches to the reverse form, which also swaps call and put below.
		if (!EmptyUtil.isAnyoneEmpty(calCurrency, termCurrency) && calCurrency.getLong("id") != termCurrency.getLong("id")) {
			isRight = false;
			// 反向直截式特殊处理 传入的汇率、隐含波动率、行权汇率、标的金额均为反向
			exRate = Constants.ONE.divide(exRate, 10, RoundingMode.HALF_UP);
			// Ao is multiplied by K before K is inverted, so the principal is restated with the
			// strike, and reordering these two lines changes the result. Example: Ao = 1,000,000
			// and K = 7.2 give 7,200,000 and a strike of 0.1388888889.
			Ao = Ao.multiply(K);
			K = Constants.ONE.divide(K, 10, RoundingMode.HALF_UP);
			// 1 看涨 正向直截式case-1
			forexTradeType = OptionsTradeTypeEnum.call.getValue().equals(forexTradeType) ?
					OptionsTradeTypeEnum.put.getValue() : OptionsTradeTypeEnum.call.getValue();
		}

		//隐含波动率
		BigDecimal volatility = EmptyUtil.isNoEmpty(rates) ? rates[0] : forexOptions.getBigDecimal("volatility");
		// When any rates are passed, rates[0] is the volatility. The array must then hold at least
		// three entries, because rates[1] and rates[2] are read later.
		if(EmptyUtil.isEmpty(volatility)){
			return pv;
		}
		// Percentages become fractions at six places, so 12.5 becomes 0.125.
		BigDecimal σ = volatility.divide(Constants.ONE_HUNDRED, 6, RoundingMode.HALF_UP);
		// T runs from the later of the valuation and business dates to the adjusted expiry, in
		// days over 365.25. The T ≤ 0 check comes only after the rate lookups below.
		BigDecimal T = BigDecimal.valueOf((TcDateUtils.getDiffDays(getMaxDate(referDate, bizDate), lastExerDate)) / 365.25);

		// 基准日和起息日取最大值
		Date maxRefBizDate = getMaxDate(referDate, bizDate);
		// 收益日
		Date maxRefBizSetDate = TradeBusinessHelper.callSettleDelayDate(null, maxRefBizDate, settleDelay);

		//是否指定利率
		boolean isSpecRate = EmptyUtil.isNoEmpty(rates) ? true : forexOptions.getBoolean("isspecrate");

		// Either branch sets all four values. Zq feeds the European formula and Zd the American
		// one.
		BigDecimal r, r_f, Zq, Zd;

		// Passing rates forces this branch regardless of the record's isspecrate flag.
		if (isSpecRate) {
			//标的货币利率
			r = EmptyUtil.isNoEmpty(rates) ? rates[2] : forexOptions.getBigDecimal("sellcurrencyrate");
			//报价货币利率
			r_f = EmptyUtil.isNoEmpty(rates) ? rates[1] : forexOptions.getBigDecimal("currencyrate");

			// This check comes before the swap below, so both stored rates must be present in
			// either form.
			if (EmptyUtil.isAnyoneEmpty(r, r_f)) {
				return BigDecimal.ZERO;
			}

			// In the reverse form the two rates trade places, matching the inverted quote.
			if (!isRight) {
				r = EmptyUtil.isNoEmpty(rates) ? rates[1] : forexOptions.getBigDecimal("currencyrate");
				r_f = EmptyUtil.isNoEmpty(rates) ? rates[2] : forexOptions.getBigDecimal("sellcurrencyrate");
			}

			r = r.divide(Constants.ONE_HUNDRED, 6, RoundingMode.HALF_UP);
			r_f = r_f.divide(Constants.ONE_HUNDRED, 6, RoundingMode.HALF_UP);
			//Ts=(结算日-估值日期)/365.25
			BigDecimal Ts = BigDecimal.valueOf((TcDateUtils.getDiffDays(maxRefBizDate, adjustSettleDate)) / 365.25);
			// Zq = e^(_ONE·r·Ts) and Zd = e^(_ONE·r·days(lastExerDate, adjustSettleDate)/365.25),
			// both compounded continuously on r.
			logger.info("Ts={}", Ts);
			// 折现因子
			Zq = BigDecimal.valueOf(Math.pow(Math.E,
					Constants._ONE.multiply(r).multiply(Ts).doubleValue()));

			//标的ZD
			Zd = BigDecimal.valueOf(Math.pow(Math.E,
					Constants._ONE.multiply(r)
							.multiply(BigDecimal
									.valueOf(TcDateUtils.getDiffDays(lastExerDate,
											adjustSettleDate))).doubleValue()
							/ 365.25));

		}else {
			// 定价参数
			DynamicObject priceRule = forexOptions.getDynamicObject("pricerule");
			// The base and term markets swap with isRight, mirroring the rate swap in the
			// specified-rate branch.
			DynamicObject baseMarket = forexOptions.getDynamicObject(isRight ? "buymarket" : "sellmarket");
			DynamicObject termMarket = forexOptions.getDynamicObject(isRight ? "sellmarket" : "buymarket");

			if(EmptyUtil.isAnyoneEmpty(priceRule, baseMarket, termMarket)){
				return BigDecimal.ZERO;
			}
			//查询折现因子和利率的日期
			Date[] queryList = new Date[]{adjustSettleDate,maxRefBizSetDate};
			//获取估值日期和定价参数对应的报价货币折现因子
			PriceRuleInfo termPrInfo = MarketDataHelper.getDiscfactor(null, maxRefBizDate, priceRule, new Long[]{termMarket.getLong("id")},queryList);
			// Zq is the term-market discount factor from the curve as of maxRefBizDate, read at
			// adjustSettleDate. A missing point gives zero through getDfMapValue, and the European
			// price is then zero.
			Zq = getDfMapValue(termPrInfo.getYieldCurve()[0], adjustSettleDate);

			//获取估值日期和定价参数对应的报价货币收益率曲线
			r = MarketDataHelper.getRateByYieldCurve(null, YieldTypeEnum.ref, priceRule, termMarket.getLong("id"), maxRefBizDate, new Date[]{maxRefBizSetDate}).get(maxRefBizSetDate);
			// r comes from the term market and r_f from the base market, both read on the ref
			// yield curve at maxRefBizSetDate.
			r_f = MarketDataHelper.getRateByYieldCurve(null, YieldTypeEnum.ref, priceRule, baseMarket.getLong("id"), maxRefBizDate, new Date[]{maxRefBizSetDate}).get(maxRefBizSetDate);

			r = r.divide(Constants.ONE_HUNDRED, 6, RoundingMode.HALF_UP);
			r_f = r_f.divide(Constants.ONE_HUNDRED, 6, RoundingMode.HALF_UP);

			//标的货币折现因子
			PriceRuleInfo zdPrInfo = MarketDataHelper.getDiscfactor(null, lastExerDate, priceRule, new Long[]{termMarket.getLong("id")},queryList);
			// Runs the same curve query as Zq, but valued as of lastExerDate instead of the
			// valuation date.
			Zd = getDfMapValue(zdPrInfo.getYieldCurve()[0], adjustSettleDate);
		}
		// A valuation date on or after the adjusted expiry gives zero.
		if (T.compareTo(Constants.ZERO) <= 0) {
			return BigDecimal.ZERO;
		}
		BigDecimal D_k = getFlagByTradeType(forexTradeType);

		if ("european".equals(optionType)) {
			// calculateOptionPV already applies the flag inside N(·), and this multiplication
			// applies it once more. For a call, where the flag is ONE, the value passes through
			// unchanged.
			pv = calculateOptionPV(exRate, K, T, σ, Ao, Zq, D_k).multiply(D_k);
		} else if ("american".equals(optionType)) {
			// 计算持有成本
			// 标的货币利率r 报价货币利率r_f 持有成本b
			//如：指定利率，交易类型为卖出看涨，则b=r2-r1
			BigDecimal b= r.subtract(r_f);
			// The carry b is r − r_f, and calls use americanCal directly with spot exRate and
			// strike K.
			BigDecimal normal = americanCal(Ao, Zd, K, exRate, T, r, b, σ);
			// Any other trade type is priced by calling americanCal with exRate and K swapped,
			// rate r − b and carry _ONE·b, keeping the same principal and Zd.
			if (OptionsTradeTypeEnum.call.getValue().equals(forexTradeType)) {
				// 正向直截式-0 反向直截式-1
				pv = normal;
			} else {
				// 正向直截式-1 反向直截式-0
				pv = americanCal(Ao, Zd, exRate, K, T, r.subtract(b), Constants._ONE.multiply(b) , σ);
			}
		}
		logger.info("T={},Zq={}",T,Zq);
		return pv;
	}

	private static BigDecimal getFLagByTradeDirect(ModelAgent tradeBill) {
		//买入为1，卖出为-1
		String tradedirect = (String) tradeBill.getValue("tradedirect");
		// Only the sell value maps to _ONE; buy, null and any other value map to ONE.
		return TradeDirectionEnum.sell.getValue().equals(tradedirect) ? Constants._ONE : Constants.ONE;
	}

	/**
	 * 获取最大日期
	 * @param date1
	 * @param date2
	 * @return
	 */
	public static Date getMaxDate(Date date1, Date date2) {
		// Ties return date1; both dates must be non-null.
		if(date2.after(date1)) {
			return date2;
		}
		return date1;
	}

	/**
	 * 获取折现因子
	 * @return
	 */
	public static BigDecimal getDfMapValue(YieldCurveInfo yieldCurveInfo, Date date) {
		// The lookup uses an exact Date key, so the date must equal a key in the curve's map. A
		// missing curve, map or entry yields zero rather than an exception.
		if(EmptyUtil.isEmpty(yieldCurveInfo) || EmptyUtil.isEmpty(yieldCurveInfo.getDfMap()) ||
				EmptyUtil.isEmpty(yieldCurveInfo.getDfMap().get(date))) {
			return Constants.ZERO;
		}
		return yieldCurveInfo.getDfMap().get(date);
	}

	/**
	 * Runs americanCal once on fixed sample inputs, the same b, σ, r and K used in the examples
	 * above, and prints the result to standard output.
	 */
	public static void main(String[] args) {
		BigDecimal result = americanCal(Constants.ONE, Constants.ONE, new BigDecimal(40), new BigDecimal(42), new BigDecimal("0.747262"), new BigDecimal("0.04"), new BigDecimal("-0.04"), new BigDecimal("0.35"));
		System.out.println(result);
	}
}
