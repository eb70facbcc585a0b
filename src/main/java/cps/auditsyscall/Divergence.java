package cps.auditsyscall;

import smile.math.distance.Metric;

/**
 * Base for divergences over probability vectors. The int[] overloads first turn count vectors into
 * such vectors and then call the abstract d(double[], double[]).
 */
public abstract class Divergence implements Metric<double[]> {

    public static class KullbackLeibler extends Divergence {
        /**
         * Kullback-Leibler divergence between two probability distributions.
         * The Kullback-Leibler divergence (also information divergence,
         * information gain, relative entropy, or KLIC) is a non-commutative
         * measure of the difference between two probability distributions
         * P and Q. Specifically, the Kullback-Leibler divergence of Q from
         * P, a measure of the information lost when Q is used to approximate P:
         * <pre>{@code
         *     d(v1, v2) = sum(log(v1 / v2)) * v1
         * }</pre>
         * The K-L divergence is only defined if v1 and v2 both sum to 1 and
         * v1[i] > 0 for any i such that v2[i] > 0. If the quantity 0 log 0
         * appears in the formula, it is interpreted as 0.
         */
        @Override
        public double d(double[] v1, double[] v2) {
            double diff = 0.0;

            boolean intersection = false;
            // Walks the indices of v1, so v2 must be at least as long as v1.
            for (int i = 0; i < v1.length; i++) {
                // Any index where either value is zero is skipped. This covers the 0 log 0 = 0
                // rule, but it also drops terms where only v2 is zero.
                if (v1[i] != 0 && v2[i] != 0) {
                    diff += Math.log(v1[i] / v2[i]) * v1[i];
                    intersection = true;
                }
            }
            // Returns infinity when no index has both values non-zero, including for empty arrays.
            return intersection ? diff : Double.POSITIVE_INFINITY;
        }
    }

    /**
     * Symmetric Kullback-Leibler divergence between two probability distributions.
     */
    public static class SymmetricKullbackLeibler extends Divergence {
        /**
         * Symmetric Kullback-Leibler divergence between two probability distributions:
         * <pre>{@code
         *     d(v1, v2) = sum(log(v1 / v2)) * (v1 - v2) / 2
         * }</pre>
         */
        @Override
        public double d(double[] v1, double[] v2) {
            double diff = 0.0;
            boolean intersection = false;
            for (int i = 0; i < v1.length; i++) {
                if (v1[i] != 0 && v2[i] != 0) {
                    diff += Math.log(v1[i] / v2[i]) * (v1[i] - v2[i]);
                    intersection = true;
                }
            }
            return intersection ? diff / 2 : Double.POSITIVE_INFINITY;
        }
    }

    public static class JensenShannon extends Divergence {
        /**
         * Jensen–Shannon divergence.
         */
        @Override
        public double d(double[] v1, double[] v2) {
            double diff = 0.0;
            boolean intersection = false;
            for (int i = 0; i < v1.length; i++) {
                if (v1[i] != 0 || v2[i] != 0) {
                    // h is the midpoint of the two distributions, e.g. v1=0.2 and v2=0.6 give
                    // h=0.4. A zero side adds 0 (0 log 0 = 0), and the divergence is at most log 2.
                    double h = (v1[i] + v2[i]) / 2.0;
                    diff += (v1[i] != 0 ? Math.log(v1[i] / h) * v1[i] : 0) + (v2[i] != 0 ? Math.log(v2[i] / h) * v2[i] : 0);
                    intersection = true;
                }
            }
            return intersection ? diff / 2.0 : Double.POSITIVE_INFINITY;
        }
    }

    @Override
    public abstract double d(double[] v1, double[] v2);

    /**
     * Returns the divergence between two count vectors of samples.
     *
     * @param c1 counts of samples.
     * @param c2 counts of samples.
     * @return the divergence
     */
    public double d(int[] c1, int[] c2) {
        // Only bins positive in both c1 and c2 are kept, and each side is renormalised over the
        // kept bins. For example, c1={2,0,3} and c2={1,4,1} keep bins 0 and 2 and give
        // v1={0.4,0.6}, v2={0.5,0.5}.
        int total = 0;
        int[] count = new int[2];
        for (int i = 0; i < c1.length; i++) {
            if (c1[i] > 0 && c2[i] > 0) {
                total++;
                count[0] += c1[i];
                count[1] += c2[i];
            }
        }

        // With no shared bin the counts are 0 and the factors are infinite. No division error
        // occurs, because the vectors are empty and the subclasses here return infinity.
        double[] factor = {1.0 / count[0], 1.0 / count[1]};
        double[] v1 = new double[total];
        double[] v2 = new double[total];

        int idx = 0;
        for (int i = 0; i < c1.length; i++) {
            if (c1[i] > 0 && c2[i] > 0) {
                v1[idx] = c1[i] * factor[0];
                v2[idx] = c2[i] * factor[1];
                idx++;
            }
        }

        return d(v1, v2);
    }


    /**
     * Returns the divergence between two count vectors of samples.
     *
     * @param c1 counts of samples.
     * @param c2 counts of samples.
     * @return the divergence
     */
    public double dd(int[] c1, int[] c2) {
        // if syscall count is 0 (absent), replace with a small number delta (0.1)
        int len = c1.length > c2.length ? c1.length : c2.length;
        // Arrays of unequal length are padded. Missing or non-positive counts become 0.1, so every
        // bin is non-zero. For example, c1={3,0} and c2={1,1} give v1={3/3.1, 0.1/3.1}≈{0.968,
        // 0.032} and v2={0.5,0.5}.
        double[] v1 = new double[len];
        double[] v2 = new double[len];
        double[] count = new double[2];
        for (int i = 0; i < len; i++) {
            if (i < c1.length && c1[i] > 0) {
                v1[i] = c1[i];
                count[0] += c1[i];
            } else {
                v1[i] = 0.1;
                count[0] += 0.1;
            }
            if (i < c2.length && c2[i] > 0) {
                v2[i] = c2[i];
                count[1] += c2[i];
            } else {
                v2[i] = 0.1;
                count[1] += 0.1;
            }
        }

        for (int i = 0; i < v1.length; i++) { // normalization
            v1[i] /= count[0];
            v2[i] /= count[1];
        }

        return d(v1, v2);
    }


}
