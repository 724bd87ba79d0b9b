/*
 * Comparison operators, each paired with a fixed integer code from 1 to 15; getValue gives an
 * operator's code and findByValue turns a code back into its operator.
 */
package vn.bravotra.common;

public enum Compare {
	EQUAL(1), NOT_EQUAL(2), GREATER(3), GREATER_EQUAL(4), LESS(5), LESS_EQUAL(6), IN(7), NOT_IN(8), LIKE(9), NOT_LIKE(
			10), IS_EMPTY(11), IS_NOT_EMPTY(12), IS_NULL(13), IS_NOT_NULL(14), EQUAL_IGNORE_CASE(15);

	private final int value;

	private Compare(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static Compare findByValue(int value) {
		switch (value) {
		case 1:
			return EQUAL;
		case 2:
			return NOT_EQUAL;
		case 3:
			return GREATER;
		case 4:
			return GREATER_EQUAL;
		case 5:
			return LESS;
		case 6:
			return LESS_EQUAL;
		case 7:
			return IN;
		case 8:
			return NOT_IN;
		case 9:
			return LIKE;
		case 10:
			return NOT_LIKE;
		case 11:
			return IS_EMPTY;
		case 12:
			return IS_NOT_EMPTY;
		case 13:
			return IS_NULL;
		case 14:
			return IS_NOT_NULL;
		case 15:
			return EQUAL_IGNORE_CASE;
		// Codes outside 1 to 15, such as 0 or 16, yield null rather than an exception, so callers
		// must check the result.
		default:
			return null;
		}
	}

}
