/*
 * Clusters the rows of a matrix bottom-up, choosing a distance and a linkage by name, then exposes
 * the merge tree and facts derived from it. The constructor turns every pair of rows into a
 * proximity matrix, hands that matrix to the chosen linkage, and fits the clustering, which all
 * getters then read. In the tree, a child value below the number of input rows names a row, and a
 * larger value minus that count names an earlier merge. getWidth and getRoot both decode children
 * this way.
 */
package cps.auditsyscall;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.stat.correlation.Covariance;

import smile.clustering.HierarchicalClustering;
import smile.clustering.linkage.CompleteLinkage;
import smile.clustering.linkage.Linkage;
import smile.clustering.linkage.SingleLinkage;
import smile.clustering.linkage.UPGMALinkage;
import smile.clustering.linkage.UPGMCLinkage;
import smile.clustering.linkage.WPGMALinkage;
import smile.clustering.linkage.WPGMCLinkage;
import smile.clustering.linkage.WardLinkage;
import smile.math.distance.ChebyshevDistance;
import smile.math.distance.CorrelationDistance;
import smile.math.distance.Distance;
import smile.math.distance.EuclideanDistance;
import smile.math.distance.JensenShannonDistance;
import smile.math.distance.MahalanobisDistance;
import smile.math.distance.ManhattanDistance;
import smile.math.distance.Metric;
import smile.math.distance.MinkowskiDistance;

public class HClustering {
    /**
     * Turns the cosine of the angle between two vectors into a distance, with all-zero vectors
     * handled before the division.
     */
    private static class CosineDistance implements Metric<double[]> {
        /**
         * Cosine distance.
         */
        @Override
        public double d(double[] v1, double[] v2) {
            double ip = 0.0, l1 = 0.0, l2 = 0.0;

            for (int i = 0; i < v1.length; i++) {
                ip += v1[i] * v2[i];
                l1 += v1[i] * v1[i];
                l2 += v2[i] * v2[i];
            }

            // Two all-zero vectors count as identical and one zero vector as wholly unlike the
            // other, so the final formula never divides by zero.
            if (l1 == 0 && l2 == 0) {
                return 0.0;
            } else if ((l1 == 0) || (l2 == 0)) {
                return 1.0;
            }

            // The inner product keeps its sign, so {1,0} and {-1,0} are at distance 2.
            return 1.0 - ip / Math.sqrt(l1 * l2);
        }
    }

    /**
     * Weighted Dice distance: the shared mass is the sum of coordinate minima, compared with the
     * mean total mass of the two vectors.
     */
    private static class DiceDistance implements Metric<double[]> {
        /**
         * Dice distance.
         */
        @Override
        public double d(double[] v1, double[] v2) {
            double size1 = 0.0;
            double size2 = 0.0;
            double common = 0.0;

            for (int i = 0; i < v1.length; i++) {
                size1 += v1[i];
                size2 += v2[i];

                common += Math.min(v1[i], v2[i]);
            }

            // For example, {2,0} and {1,1} share 1 against a mean mass of 2, giving 1 - 1/2 = 0.5.
            return 1.0 - common / ((size1 + size2) / 2.0);
        }
    }

    private static class JaccardDistanceDouble implements Metric<double[]> {
        @Override
        public double d(double[] v1, double[] v2) {
            double union = 0.0;
            double intersection = 0.0;

            for (int i = 0; i < v1.length; i++) {
                // Weighted Jaccard: the sum of minima over the sum of maxima, so {2,0} and {1,1}
                // give 1 - 1/3.
                union += Math.max(v1[i], v2[i]);
                intersection += Math.min(v1[i], v2[i]);
            }

            return 1.0 - intersection / union;
        }
    }
    /**
     * Names the constructor accepts as metrics, each matching a switch case that builds a
     * distance.
     */
    public static final String[] MetricNames = {
        "chebyshev",
        "cityblock",       // manhattan
                "correlation",
                "cosine",
                "dice",
                "euclidean",
                "jaccard",
                "jensenshannon",
        "mahalanobis",
                "minkowski"
    };

    public static final String[] LinkageNames = {"average", "centroid", "complete", "median", "single", "weighted", "ward"};

    private HierarchicalClustering clustering;
    private double[][] values;

    /**
     * Each row of values is one observation. The constructor throws a RuntimeException when either
     * name matches no case that builds an object.
     */
    public HClustering(double[][] values, String metricName, String linkageName) {
        this.values = values;


        double[][] proximity = new double[values.length][values.length];

        Distance metric = null;
        switch(metricName) {
            case "chebyshev":
                metric = new ChebyshevDistance();
                break;
            case "cityblock":
                metric = new ManhattanDistance();
                break;
            case "correlation":
                metric = new CorrelationDistance();
                break;
            case "cosine":
                metric = new CosineDistance();
                break;
            case "dice":
                metric = new DiceDistance();
                break;
            case "euclidean":
                metric = new EuclideanDistance();
                break;
            case "jaccard":
                metric = new JaccardDistanceDouble();
                break;
            case "jensenshannon":
                metric = new JensenShannonDistance();
                break;
            case "mahalanobis":
                // The covariance is estimated from the same rows being clustered, with each column
                // treated as one variable.
                Covariance covariance = new Covariance(MatrixUtils.createRealMatrix(values));
                double[][] cov = covariance.getCovarianceMatrix().getData();
                metric = new MahalanobisDistance(cov);
                break;
            case "minkowski":
                // Order 2 gives the same values as the euclidean case.
                metric = new MinkowskiDistance(2);
                break;
            // These names are matched but no metric is built, so they reach the exception below
            // just like unknown names.
            case "braycurtis":
            case "canberra":
            case "hamming":
                break;
            case "kulczynski1":
            case "matching":
            case "rogerstanimoto":
            case "russellrao":
            case "seuclidean":
            case "sokalmichener":
            case "sokalsneath":
            case "sqeuclidean":
            case "yule":
            default:
                break;
        }

        if (metric == null) {
            throw new RuntimeException("unknown metric: " + metricName);
        }

        final int n = values.length;
        // Only the strict lower triangle is filled, with i greater than j, so each pair is
        // computed once. The diagonal and upper triangle stay zero.
        for (int i = 1; i < n; i++) {
            for (int j = 0; j < i; j++) {
                proximity[i][j] = metric.d(values[i], values[j]);
            }
        }

        // Linkage names map onto the library classes: average is UPGMA, centroid is UPGMC,
        // weighted is WPGMA and median is WPGMC.
        Linkage linkageMethod = null;
        switch (linkageName) {
            case "single":
                linkageMethod = new SingleLinkage(proximity);
                break;
            case "complete":
                linkageMethod = new CompleteLinkage(proximity);
                break;
            case "average":
                linkageMethod = new UPGMALinkage(proximity);
                break;
            case "centroid":
                linkageMethod = new UPGMCLinkage(proximity);
                break;
            case "weighted":
                linkageMethod = new WPGMALinkage(proximity);
                break;
            case "median":
                linkageMethod = new WPGMCLinkage(proximity);
                break;
                case "ward":
                    linkageMethod = new WardLinkage(proximity);
                    break;
            default:
                break;
        }
        if (linkageMethod == null) {
            throw new RuntimeException("unknown linkage: " + linkageName);
        }

        // The fitted clustering is the only state the getters below depend on.
        this.clustering = HierarchicalClustering.fit(linkageMethod);
    }

    public int[][] getTree() {
        return this.clustering.getTree();
    }

    public double[] getHeight() {
        return this.clustering.getHeight();
    }

    /**
     * Counts the input rows under merge i and memoises the result in width. Every merge joins at
     * least two leaves, so zero can safely mean "not yet computed". With 3 rows and tree
     * {{0,1},{2,3}}, merge 1 sees leaf 2 and merge 3-3=0, which holds two leaves, so it returns 3.
     */
    private static int countLeaves(final int [][] tree, final int[] width, final int i) {
        if (width[i] > 0) { // cache hit
            return width[i];
        }
        // A tree of n-1 merges comes from n leaves, which is why values below n are rows.
        final int n = tree.length + 1;
        int numLeaves = 0;
        for (int j = 0; j < 2; j++) {
            if (tree[i][j] < n) {
                numLeaves += 1;
            } else {
                numLeaves += countLeaves(tree, width, tree[i][j] - n);
            }
        }
        width[i] = numLeaves;
        return numLeaves;
    }

    /** Get the width of each branch. */
    public int[] getWidth() {
        final int[][] tree = clustering.getTree();
        int[] width = new int[tree.length];

        // Because results are cached, each merge's count is computed once even when it is reached
        // again through a parent.
        for (int i = 0; i < tree.length; i++) {
            if (width[i] == 0) { // cache miss
                countLeaves(tree, width, i); // countLeaves also updates cache
            }
        }
        return width;
    }

    /**
     * Get root, the index of the branch that is not a child of any other branch.
     */
    public int getRoot() {
        // Returns the first merge that no merge lists as a child, or -1 if every merge is
        // referenced.
        final int [][] tree = getTree();
        final int n = tree.length + 1;
        for (int i = 0; i < tree.length; i++) {
            int upper = i;
            for (int j = 0; j < tree.length; j++) {
                // Subtracting n turns a child reference into a row index of tree so it can be
                // compared with i.
                if ((i != j && tree[j][0] - n == i) || tree[j][1] - n == i) {
                    upper = -1;
                    break;
                }
            }
            if (upper >= 0) {
                return upper;
            }
        }

        return -1;
    }

}
