/*
 * Dot separator, its regex-escaped form, the id key and a service API package name.
 */
package kd.macc.pca.common.consts;

public class StringConst {
	
	public static final String SPLIT = ".";
	/**
	 * For String.split, "a.b".split(SPLIT) gives an empty array because the dot matches every
	 * character, while SPLIT_ESC gives a and b.
	 */
	public static final String SPLIT_ESC = "\\.";
	public static final String ID = "id";

	public static final String PACKAGE_NAME_PCA = "macc-pca-mservice-api";

}
