/*
 * Exercises the clustering and statistics classes directly, with hand-computed expectations.
 * HClustering is fitted on five fixed rows for every metric and linkage pair. AuditSyscall ranks
 * the users of a small XML log it is built from. The Divergence classes are checked on short
 * probability vectors and count arrays. The tests share only ROWS, and each builds its own other
 * inputs.
 */
package cps.auditsyscall;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import cps.util.XML;

/**
 * The hierarchical clustering and the divergences.
 */
class ClusteringTest {
	/**
	 * Rows 0 and 1 differ by 0.2, 0.1 and 0.5, so they are the closest Euclidean pair, nearer than
	 * rows 2 and 3 (0.5, 0.4, 0.4). Single linkage must therefore join them in the first merge.
	 */
	private static final double[][] ROWS = {{1, 2, 3.5}, {1.2, 2.1, 3}, {8, 1, 0.5}, {7.5, 1.4, 0.9}, {3, 6, 2}};

	@Test
	void everyMetricAndLinkageFitsATree() {
		for (String metric: HClustering.MetricNames) {
			for (String linkage: HClustering.LinkageNames) {
				HClustering hc = new HClustering(ROWS, metric, linkage);
				// Five rows give four merges. Root 3 is the last merge row, and its width of 5
				// means it spans every row.
				assertEquals(4, hc.getTree().length, metric + " " + linkage);
				assertEquals(4, hc.getHeight().length);
				assertEquals(3, hc.getRoot());
				assertEquals(5, hc.getWidth()[3]);
			}
		}
		HClustering hc = new HClustering(ROWS, "euclidean", "single");
		int[][] tree = hc.getTree();
		// The two members of a merge row may come in either order, so they are sorted before
		// comparing.
		assertArrayEquals(new int[] {0, 1}, new int[] {Math.min(tree[0][0], tree[0][1]), Math.max(tree[0][0], tree[0][1])});
		// The three terms are the squared differences of rows 0 and 1.
		assertEquals(Math.sqrt(0.04 + 0.01 + 0.25), hc.getHeight()[0], 1e-6);
		assertEquals(2, hc.getWidth()[0]);
		// An unknown metric name or linkage name must fail in the constructor.
		assertThrows(RuntimeException.class, () -> new HClustering(ROWS, "hamming", "single"));
		assertThrows(RuntimeException.class, () -> new HClustering(ROWS, "euclidean", "nearest"));
	}

	@Test
	void deviationValuesOfTheVectorsRankValuesByCountAndShareTies() {
		// Eight events one second apart share one EXECVE-a0 value, so only the user property
		// varies. Its counts are 3, 2, 2 and 1.
		Document document = XML.newDocument();
		Element root = document.createElement("audit-syscall");
		document.appendChild(root);
		String[] users = {"ann", "ann", "ann", "bea", "bea", "cid", "cid", "dan"};
		for (int i = 0; i < users.length; i++) {
			Element event = (Element) root.appendChild(document.createElement("event"));
			event.setAttribute("time", String.valueOf(1709280000000L + i * 1000));
			XML.addTextNode(event, "property", "user=" + users[i]);
			XML.addTextNode(event, "property", "EXECVE-a0=ls");
		}
		AuditSyscall.SyscallProperty user = new AuditSyscall(document, null).getProperty("user");
		// Counts 3, 2, 2, 1 take the ranks 0, 1.5, 1.5, 3; sd = sqrt((1*2 + 4*2 + 9*1) / 8).
		double sd = Math.sqrt(19 / 8.0);
		// The most frequent value has rank 0, so its deviation value is exactly 50 whatever sd is.
		assertEquals(50, user.values.get("ann").deviationValue, 1e-9);
		assertEquals(1.5 / sd * 10 + 50, user.values.get("bea").deviationValue, 1e-9);
		assertEquals(1.5 / sd * 10 + 50, user.values.get("cid").deviationValue, 1e-9);
		assertEquals(3 / sd * 10 + 50, user.values.get("dan").deviationValue, 1e-9);
	}

	@Test
	void divergencesOfDistributionsAndCounts() {
		Divergence kl = new Divergence.KullbackLeibler();
		double[] p = {0.5, 0.5}, q = {0.25, 0.75};
		// KL sums p·log(p/q): 0.5·log(0.5/0.25) + 0.5·log(0.5/0.75).
		assertEquals(0.5 * Math.log(2) + 0.5 * Math.log(2.0 / 3), kl.d(p, q), 1e-12);
		// The expected symmetric value is half the sum of (p−q)·log(p/q), with p−q equal to 0.25
		// and −0.25.
		assertEquals((Math.log(2) * 0.25 + Math.log(2.0 / 3) * -0.25) / 2, new Divergence.SymmetricKullbackLeibler().d(p, q), 1e-12);
		// h1 and h2 are the midpoint distribution (p+q)/2. Jensen–Shannon averages the KL of p and
		// of q against it.
		double h1 = 0.375, h2 = 0.625;
		assertEquals((0.5 * Math.log(0.5 / h1) + 0.25 * Math.log(0.25 / h1) + 0.5 * Math.log(0.5 / h2) + 0.75 * Math.log(0.75 / h2)) / 2,
			new Divergence.JensenShannon().d(p, q), 1e-12);
		// A zero in q under a positive p makes KL infinite. Jensen–Shannon stays finite and
		// reaches log 2 for disjoint distributions.
		assertEquals(Double.POSITIVE_INFINITY, kl.d(new double[] {1, 0}, new double[] {0, 1}));
		assertEquals(Math.log(2), new Divergence.JensenShannon().d(new double[] {1, 0}, new double[] {0, 1}), 1e-12);
		// Counts keep only the bins both have: {2,0,3} and {1,4,1} become {0.4,0.6} and {0.5,0.5}.
		assertEquals(kl.d(new double[] {0.4, 0.6}, new double[] {0.5, 0.5}), kl.d(new int[] {2, 0, 3}, new int[] {1, 4, 1}), 1e-12);
		// dd pads the shorter counts and puts 0.1 for an absent count.
		assertEquals(kl.d(new double[] {3 / 3.1, 0.1 / 3.1}, new double[] {0.5, 0.5}), kl.dd(new int[] {3}, new int[] {1, 1}), 1e-12);
	}
}
