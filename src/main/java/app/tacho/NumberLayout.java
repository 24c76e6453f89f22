/*
 * Each constant fixes how many rows a numbers page has and how many cells each row holds, kept in
 * sizes with the top row first.
 */
package app.tacho;

/**
 * Names for the allowed number layouts.
 */
public enum NumberLayout {
	NL2(2), NL2_2(2, 2), NL2_2_2(2, 2, 2), NL2_2_3(2, 2, 3),
	NL2_3(2, 3), NL2_3_3(2, 3, 3), NL3(3), NL3_3(3, 3), NL3_3_3(3, 3, 3);

	public static final NumberLayout DEFAULT = NL2;

	public final int[] sizes;

	NumberLayout(int n1) {
		this.sizes = new int[]{n1};
	}

	NumberLayout(int n1, int n2) {
		this.sizes = new int[]{n1, n2};
	}

	NumberLayout(int n1, int n2, int n3) {
		this.sizes = new int[]{n1, n2, n3};
	}
}
