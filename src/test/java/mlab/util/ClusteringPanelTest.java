package mlab.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * The dendrogram that clusterize shows.
 */
class ClusteringPanelTest {
	@Test
	void mergesAreBracketsAtTheirHeights() {
		ClusteringPanel panel = new ClusteringPanel();
		panel.setSize(200, 300);
		// Leaves 0 and 1 merge at height 1, then leaf 2 joins them at height 2.
		panel.update(new int[][] {{0, 1}, {2, 3}}, new double[] {1, 2}, new String[] {"a", "b", "c"});
		BufferedImage image = new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		panel.setForeground(Color.BLACK);
		panel.setBackground(Color.WHITE);
		panel.paint(g);
		g.dispose();
		int black = Color.BLACK.getRGB();
		// Leaves in tree order c, a, b at x 46, 100 and 153; the leaves stand on y 130.
		assertEquals(black, image.getRGB(120, 75));
		assertEquals(black, image.getRGB(80, 20));
		assertEquals(black, image.getRGB(100, 100));
		assertEquals(Color.WHITE.getRGB(), image.getRGB(80, 75));
		assertEquals(Color.WHITE.getRGB(), image.getRGB(120, 50));
	}
}
