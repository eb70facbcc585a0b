package mlab.util;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Panel that draws the dendrogram of a hierarchical clustering: the leaves along the bottom in
 * tree order with their labels, and each merge as a bracket at a height proportional to its
 * merge height.
 */
public class ClusteringPanel extends JPanel {
	/**
	 * Margin around the drawing, in pixels.
	 */
	private static final int MARGIN = 20;
	/**
	 * Height reserved below the leaves for their labels, in pixels.
	 */
	private static final int LABEL_HEIGHT = 150;

	/**
	 * Merge rows: an entry below n (rows + 1) is a leaf, n or more is merge row entry - n.
	 */
	private int[][] tree;
	/**
	 * Height of each merge.
	 */
	private double[] height;
	/**
	 * Label of each leaf.
	 */
	private String[] labels;

	/**
	 * Sets the tree to draw, and repaints.
	 *
	 * @param tree
	 *     merge rows
	 * @param height
	 *     height of each merge
	 * @param labels
	 *     label of each leaf
	 */
	public void update(int[][] tree, double[] height, String[] labels) {
		this.tree = tree;
		this.height = height;
		this.labels = labels;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (tree == null || tree.length == 0) return;
		int n = tree.length + 1;
		// The last merge joins everything: its leaves in depth-first order are the tree order.
		List<Integer> order = new ArrayList<Integer>();
		leaves(tree.length - 1 + n, order);
		double maxHeight = 0;
		for (double h: height) maxHeight = Math.max(maxHeight, h);
		int bottom = getHeight() - MARGIN - LABEL_HEIGHT;
		double xStep = (getWidth() - 2.0 * MARGIN) / n;
		double yScale = maxHeight > 0 ? (bottom - MARGIN) / maxHeight : 0;

		double[] x = new double[n + tree.length];
		double[] y = new double[n + tree.length];
		Graphics2D g2 = (Graphics2D) g.create();
		for (int i = 0; i < order.size(); i++) {
			int leaf = order.get(i);
			x[leaf] = MARGIN + xStep * (i + 0.5);
			y[leaf] = bottom;
			Graphics2D label = (Graphics2D) g2.create();
			label.translate(x[leaf], bottom + 4);
			label.rotate(Math.PI / 2);
			label.drawString(labels[leaf], 0, 4);
			label.dispose();
		}
		// Merge rows come after the rows they join, so each child is placed before its parent.
		for (int i = 0; i < tree.length; i++) {
			int a = tree[i][0], b = tree[i][1], node = n + i;
			x[node] = (x[a] + x[b]) / 2;
			y[node] = bottom - height[i] * yScale;
			g2.drawLine((int) x[a], (int) y[a], (int) x[a], (int) y[node]);
			g2.drawLine((int) x[b], (int) y[b], (int) x[b], (int) y[node]);
			g2.drawLine((int) x[a], (int) y[node], (int) x[b], (int) y[node]);
		}
		g2.dispose();
	}

	/**
	 * Appends the leaves under a node in depth-first order.
	 */
	private void leaves(int node, List<Integer> order) {
		int n = tree.length + 1;
		if (node < n) {
			order.add(node);
		} else {
			leaves(tree[node - n][0], order);
			leaves(tree[node - n][1], order);
		}
	}
}
