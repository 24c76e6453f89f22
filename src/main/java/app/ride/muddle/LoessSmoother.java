/*
 * Smooths y values sampled at strictly increasing x with LOESS. Each point gets a local weighted
 * linear fit over a window of neighbours, weighted by a tricube distance kernel, the caller's
 * weights and robustness weights. After each pass, bisquare weights built from the residuals make
 * outlying points count less in the next pass.
 */
package app.ride.muddle;

import java.util.Arrays;

/**
 * LOESS smoother holding the fit configuration: span in points,
 * number of robustness iterations and tolerance.
 */
public class LoessSmoother {
    public final int span;
    public final int iterations;
    /**
     * Used twice: as the minimum x spread needed to fit a slope, and as the median residual below
     * which reweighting stops.
     */
    public final double tolerance;

    public LoessSmoother(int span, int iterations, double smothingFactor) {

        this.span = span;
        this.iterations = iterations;
        this.tolerance = smothingFactor;
    }

    /**
     * Throws on the first NaN or infinite entry, with its index in the message; an empty array
     * passes.
     */
    public static void checkFinite(double[] values) {
        for (int i = 0; i < values.length; i++) {
            double v = values[i];
            if (Double.isInfinite(v) || Double.isNaN(v)) {
                throw new IllegalArgumentException("MathException i=" + i);
            }
        }
    }

    /**
     * Only the x and y lengths are compared, and weights is read at the same indices, so it needs
     * at least n entries; returns a new array of fitted values.
     */
    public final double[] smooth(double[] xval, double[] yval, double[] weights) {
        if (xval.length != yval.length) {
            throw new IllegalArgumentException("DimensionMismatchException");
        }
        final int n = xval.length;
        if (n == 0) {
            throw new IllegalArgumentException("NoDataException");
        }
        checkFinite(xval);
        checkFinite(yval);
        checkFinite(weights);
        for (int i = 0; i < xval.length; ++i) {
            if (i >= 1 && xval[i - 1] >= xval[i]) {
                throw new IllegalArgumentException("not strictly increasing x i=" + i);
            }
        }

        /* Perform the fit and robustness iterations */
        if (n == 1) {
            return new double[]{yval[0]};
        }

        if (n == 2) {
            return new double[]{yval[0], yval[1]};
        }

        // A span of 0 or 1 leaves fewer than two points, too few for a line, so a copy of y is
        // returned.
        int bandwidthInPoints = Math.min(span, n);
        if (bandwidthInPoints < 2) {
            return Arrays.copyOf(yval, yval.length);
        }
        double[] res = new double[n];
        double[] residuals = new double[n];
        double[] sortedResiduals = new double[n];
        double[] robustnessWeights = new double[n];

        Arrays.fill(robustnessWeights, 1.0d);

        // Runs iterations + 1 fits in total.
        for (int iter = 0; iter <= this.iterations; ++iter) {
            final int[] bounds = new int[]{0, bandwidthInPoints - 1};
            // Compute the loess fit at each data point.
            for (int i = 0; i < n; ++i) {
                final double x = xval[i];
                // Find the interpolation interval
                if (i > 0) {
                    int leftIndex = bounds[0];
                    int rightIndex = bounds[1];
                    rightIndex += 1;
                    while (rightIndex < weights.length && weights[rightIndex] == 0.0) {
                        ++rightIndex;
                    }
                    // Slides the window right only when the point past the right edge is nearer x
                    // than the left edge is; both edges skip zero-weight points, and at most one
                    // step is taken per i.
                    if (rightIndex < xval.length && (xval[rightIndex] - xval[i]) < (xval[i] - xval[leftIndex])) {
                        leftIndex += 1;
                        while (leftIndex < weights.length && weights[leftIndex] == 0.0) {
                            ++leftIndex;
                        }
                        bounds[0] = leftIndex;
                        bounds[1] = rightIndex;
                    }
                }
                // Compute the point of the fitted line
                int nearestIndex = bounds[0];
                int furthestIndex = bounds[1];
                // diff is the edge farther from x, e.g. x=5 with edges at 2 and 6 picks 2.
                int diff = xval[i] - xval[nearestIndex] > xval[furthestIndex] - xval[i] ? nearestIndex : furthestIndex;

                // Reciprocal of the farthest edge distance, so scaled distances run from 0 at x to
                // 1 at that edge.
                double dist = Math.abs(1.0 / (xval[diff] - x));

                double Sx = 0.0;
                double sw = 0.0;
                double Sy = 0.0;
                double Sxy = 0.0;
                double Sxx = 0.0;
                int k = nearestIndex;
                while (k <= furthestIndex) {
                    final double xk = xval[k];
                    final double yk = yval[k];
                    final double dx = Math.abs(((k < i) ? (x - xk) : (xk - x)) * dist);
                    double w = 0.0;
                    // Tricube kernel: dx = 0.5 gives (1 - 0.125)^3 ≈ 0.67, and the farthest edge
                    // (dx = 1) gets weight 0.
                    if (dx >= 1.0) {
                        w = 0.0;
                    } else {
                        double tmp = 1.0 - dx * dx * dx;
                        w = tmp * tmp * tmp;
                    }
                    final double weight = w * robustnessWeights[k] * weights[k];
                    final double xkw = xk * weight;
                    sw += weight;

                    Sx += xkw;

                    Sxx += xk * xkw;

                    Sy += weight * yk;

                    Sxy += yk * xkw;

                    ++k;
                }
                // If every weight in the window is zero, sw is 0 and these means are NaN.
                final double meanX = Sx / sw;
                final double meanY = Sy / sw;
                final double meanXY = Sxy / sw;
                final double meanXX = Sxx / sw;
                double beta = 0;
                // With almost no x spread the slope is unstable, so the fit falls back to the
                // weighted mean of y.
                if (Math.sqrt(Math.abs(meanXX - meanX * meanX)) < this.tolerance) {
                    beta = 0.0;
                } else {
                    beta = (meanXY - meanX * meanY) / (meanXX - meanX * meanX);
                }
                final double alpha = meanY - beta * meanX;
                res[i] = beta * x + alpha;

                residuals[i] = Math.abs(yval[i] - res[i]);
            }

            // The last pass gives the result, so its residuals are not turned into weights.
            if (iter == this.iterations) {
                break;
            }
            System.arraycopy(residuals, 0, sortedResiduals, 0, n);
            Arrays.sort(sortedResiduals);
            // For even n this takes the upper middle value, e.g. index 2 of 4.
            double medianResidual = sortedResiduals[n / 2];

            // A median near zero would also make the division by it below blow up.
            if (Math.abs(medianResidual) < tolerance) {
                break;
            }
            double arg = 0;
            double delta = 0;
            for (int i = 0; i < n; ++i) {
                // Bisquare: with median 0.5, residual 1.5 gives arg 0.5 and weight 0.5625; a
                // residual of 3 or more gives 0.
                arg = residuals[i] / (6.0 * medianResidual);
                if (arg >= 1.0) {
                    robustnessWeights[i] = 0.0;
                } else {
                    delta = 1.0 - arg * arg;
                    robustnessWeights[i] = delta * delta;
                }
            }
        }
        return res;
    }
}
