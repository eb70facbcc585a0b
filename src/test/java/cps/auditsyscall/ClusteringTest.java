package cps.auditsyscall;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * The hierarchical clustering and the divergences.
 */
class ClusteringTest {
	private static final double[][] ROWS = {{1, 2, 3.5}, {1.2, 2.1, 3}, {8, 1, 0.5}, {7.5, 1.4, 0.9}, {3, 6, 2}};

	@Test
	void everyMetricAndLinkageFitsATree() {
		for (String metric: HClustering.MetricNames) {
			for (String linkage: HClustering.LinkageNames) {
				HClustering hc = new HClustering(ROWS, metric, linkage);
				assertEquals(4, hc.getTree().length, metric + " " + linkage);
				assertEquals(4, hc.getHeight().length);
				assertEquals(3, hc.getRoot());
				assertEquals(5, hc.getWidth()[3]);
			}
		}
		HClustering hc = new HClustering(ROWS, "euclidean", "single");
		int[][] tree = hc.getTree();
		assertArrayEquals(new int[] {0, 1}, new int[] {Math.min(tree[0][0], tree[0][1]), Math.max(tree[0][0], tree[0][1])});
		assertEquals(Math.sqrt(0.04 + 0.01 + 0.25), hc.getHeight()[0], 1e-6);
		assertEquals(2, hc.getWidth()[0]);
		assertThrows(RuntimeException.class, () -> new HClustering(ROWS, "hamming", "single"));
		assertThrows(RuntimeException.class, () -> new HClustering(ROWS, "euclidean", "nearest"));
	}

	@Test
	void divergencesOfDistributionsAndCounts() {
		Divergence kl = new Divergence.KullbackLeibler();
		double[] p = {0.5, 0.5}, q = {0.25, 0.75};
		assertEquals(0.5 * Math.log(2) + 0.5 * Math.log(2.0 / 3), kl.d(p, q), 1e-12);
		assertEquals((Math.log(2) * 0.25 + Math.log(2.0 / 3) * -0.25) / 2, new Divergence.SymmetricKullbackLeibler().d(p, q), 1e-12);
		double h1 = 0.375, h2 = 0.625;
		assertEquals((0.5 * Math.log(0.5 / h1) + 0.25 * Math.log(0.25 / h1) + 0.5 * Math.log(0.5 / h2) + 0.75 * Math.log(0.75 / h2)) / 2,
			new Divergence.JensenShannon().d(p, q), 1e-12);
		assertEquals(Double.POSITIVE_INFINITY, kl.d(new double[] {1, 0}, new double[] {0, 1}));
		// Counts keep only the bins both have: {2,0,3} and {1,4,1} become {0.4,0.6} and {0.5,0.5}.
		assertEquals(kl.d(new double[] {0.4, 0.6}, new double[] {0.5, 0.5}), kl.d(new int[] {2, 0, 3}, new int[] {1, 4, 1}), 1e-12);
		// dd pads the shorter counts and puts 0.1 for an absent count.
		assertEquals(kl.d(new double[] {3 / 3.1, 0.1 / 3.1}, new double[] {0.5, 0.5}), kl.dd(new int[] {3}, new int[] {1, 1}), 1e-12);
	}
}
