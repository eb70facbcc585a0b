package cps.util;

/**
 * Interface of enum constants that describe themselves to a user,
 * as the outlier tests of the command line do.
 */
public interface ExtendedEnum {
	/**
	 * Returns the label by which the constant is named on the command line.
	 *
	 * @return
	 *     label of the constant
	 */
	String label();

	/**
	 * Returns the title shown in outputs.
	 *
	 * @return
	 *     title of the constant
	 */
	String title();

	/**
	 * Returns the description of the constant.
	 *
	 * @return
	 *     description of the constant
	 */
	String description();

	/**
	 * Returns what the constant stands for.
	 *
	 * @return
	 *     what the constant stands for
	 */
	String what();

	/**
	 * Tells whether the constant is listed to a user.
	 *
	 * @return
	 *     if the constant is listed, true
	 */
	boolean isListable();
}
