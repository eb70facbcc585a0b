package cps.util;

import java.util.Arrays;

/**
 * Sorts values while keeping the index of each one.
 */
public class Sorter {
	/**
	 * A sorted value and its index in the sorted array.
	 */
	public static class Data {
		/**
		 * Index of the value in the array given to {@link Sorter#sort(double[])}.
		 */
		public int idx;
		/**
		 * The value.
		 */
		public double value;
	}

	/**
	 * Sorts values, the largest first; equal values keep their index order.
	 *
	 * @param values
	 *     values to sort
	 *
	 * @return
	 *     the values with their indices, the largest first
	 */
	public static Data[] sort(double[] values) {
		Data[] data = new Data[values.length];
		for (int i = 0; i < values.length; i++) {
			data[i] = new Data();
			data[i].idx = i;
			data[i].value = values[i];
		}
		// Arrays.sort on objects is stable, so ties stay in index order.
		Arrays.sort(data, (d1, d2) -> Double.compare(d2.value, d1.value));
		return data;
	}
}
