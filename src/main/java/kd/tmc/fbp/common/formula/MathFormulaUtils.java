/*
 * Interpolates values at integer points with a natural cubic spline, and computes the standard
 * normal distribution function. getDataMapByMethod sorts the known points, solves the spline's
 * second derivatives once, then evaluates each requested point, extrapolating linearly beyond the
 * end knots.
 */
package kd.tmc.fbp.common.formula;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 数学公式：插值与正态分布
 */
public class MathFormulaUtils {

    /** 三次样条插值 */
    private static final String TRIPLE_SAMP = "tripleSamp";

    /**
     * 按插值方法求各点的值
     *
     * @param method 插值方法，"tripleSamp"：自然三次样条，已知点之外按端点切线外推
     * @param xs 要求值的点
     * @param knownPoints 已知点
     * @return 每个要求点的值
     */
    public static Map<Integer, BigDecimal> getDataMapByMethod(String method, Integer[] xs, Map<Integer, BigDecimal> knownPoints) {
        // Any method other than tripleSamp, null included, throws IllegalArgumentException.
        if (!TRIPLE_SAMP.equals(method)) {
            throw new IllegalArgumentException("unknown interpolation method: " + method);
        }
        // Sorting by key gives the ascending knots that the segment search needs; map keys are
        // distinct, so no segment width is zero.
        TreeMap<Integer, BigDecimal> sorted = new TreeMap<>(knownPoints);
        int n = sorted.size();
        double[] x = new double[n];
        double[] y = new double[n];
        int k = 0;
        for (Map.Entry<Integer, BigDecimal> entry : sorted.entrySet()) {
            x[k] = entry.getKey();
            y[k++] = entry.getValue().doubleValue();
        }
        double[] m = naturalSplineMoments(x, y);
        Map<Integer, BigDecimal> result = new HashMap<>(xs.length);
        for (Integer xi : xs) {
            result.put(xi, BigDecimal.valueOf(splineValue(x, y, m, xi)));
        }
        return result;
    }

    /** 自然三次样条各节点的二阶导数（两端为 0） */
    private static double[] naturalSplineMoments(double[] x, double[] y) {
        int n = x.length;
        double[] m = new double[n];
        // Fewer than three knots leave all second derivatives at 0, so the curve is a straight
        // line.
        if (n < 3) {
            return m;
        }
        // 追赶法解三对角方程组
        double[] c = new double[n];
        double[] d = new double[n];
        // Forward sweep of the Thomas algorithm; c[0] = d[0] = 0 because the natural end keeps
        // m[0] = 0. For knots (0,0),(1,1),(2,0): rhs = -12, diag = 4, c[1] = 0.25, d[1] = -3.
        for (int i = 1; i < n - 1; i++) {
            double h0 = x[i] - x[i - 1];
            double h1 = x[i + 1] - x[i];
            double rhs = 6 * ((y[i + 1] - y[i]) / h1 - (y[i] - y[i - 1]) / h0);
            double diag = 2 * (h0 + h1) - h0 * c[i - 1];
            c[i] = h1 / diag;
            d[i] = (rhs - h0 * d[i - 1]) / diag;
        }
        // Back substitution with m[n-1] left at 0; the example gives m[1] = -3.
        for (int i = n - 2; i >= 1; i--) {
            m[i] = d[i] - c[i] * m[i + 1];
        }
        return m;
    }

    private static double splineValue(double[] x, double[] y, double[] m, double t) {
        int n = x.length;
        // With no knots, the read of x[0] below throws ArrayIndexOutOfBoundsException.
        if (n == 1) {
            return y[0];
        }
        if (t < x[0]) {
            // Left extrapolation uses the slope at x[0]: in the example that is 1 + 3/6 = 1.5, so
            // t = -1 gives -1.5.
            return y[0] + slope(x, y, m, 0, true) * (t - x[0]);
        }
        if (t > x[n - 1]) {
            return y[n - 1] + slope(x, y, m, n - 2, false) * (t - x[n - 1]);
        }
        int i = 0;
        // A t exactly on knot x[i+1] stays in segment i, where b = 1 returns y[i+1].
        while (i < n - 2 && t > x[i + 1]) {
            i++;
        }
        double h = x[i + 1] - x[i];
        double a = (x[i + 1] - t) / h;
        double b = (t - x[i]) / h;
        // Example at t = 0.5: a = b = 0.5, so the value is 0.5 + (-0.375)(-3)/6 = 0.6875.
        return a * y[i] + b * y[i + 1] + ((a * a * a - a) * m[i] + (b * b * b - b) * m[i + 1]) * h * h / 6;
    }

    /** 第 i 段在左端（atStart）或右端的一阶导数 */
    private static double slope(double[] x, double[] y, double[] m, int i, boolean atStart) {
        double h = x[i + 1] - x[i];
        double secant = (y[i + 1] - y[i]) / h;
        return atStart ? secant - h * (2 * m[i] + m[i + 1]) / 6 : secant + h * (m[i] + 2 * m[i + 1]) / 6;
    }

    /**
     * 标准正态分布的累积概率 N(x)（Hart 有理逼近，双精度）
     */
    public static double cumulativeProbability(double x) {
        double abs = Math.abs(x);
        double tail;
        if (abs > 37) {
            tail = 0;
        } else {
            double exp = Math.exp(-abs * abs / 2);
            // Polynomial-ratio branch; at x = 0 it gives 220.206867912376 / 440.413735824752 =
            // 0.5.
            if (abs < 7.07106781186547) {
                double num = 3.52624965998911E-02 * abs + 0.700383064443688;
                num = num * abs + 6.37396220353165;
                num = num * abs + 33.912866078383;
                num = num * abs + 112.079291497871;
                num = num * abs + 221.213596169931;
                num = num * abs + 220.206867912376;
                double den = 8.83883476483184E-02 * abs + 1.75566716318264;
                den = den * abs + 16.064177579207;
                den = den * abs + 86.7807322029461;
                den = den * abs + 296.564248779674;
                den = den * abs + 637.333633378831;
                den = den * abs + 793.826512519948;
                den = den * abs + 440.413735824752;
                tail = exp * num / den;
            } else {
                double cf = abs + 0.65;
                cf = abs + 4 / cf;
                cf = abs + 3 / cf;
                cf = abs + 2 / cf;
                cf = abs + 1 / cf;
                tail = exp / cf / 2.506628274631;
            }
        }
        // tail is the upper tail for |x|, so by symmetry a positive x returns 1 - tail; above 37
        // the result is exactly 0 or 1.
        return x > 0 ? 1 - tail : tail;
    }
}
