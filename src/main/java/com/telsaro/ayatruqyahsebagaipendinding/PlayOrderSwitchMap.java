/*
 * Maps each PlayOrder ordinal to an int case: RANDOM 1, SEQUENTIAL 2, SHUFFLE 3.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

final class PlayOrderSwitchMap {
	/**
	 * Sized from values(), so every ordinal is a valid index, and unlisted constants stay 0.
	 */
	static final int[] CASE_BY_ORDINAL = new int[PlayOrder.values ().length];

	static {
		// Constants missing at runtime are skipped
		try {
			CASE_BY_ORDINAL[PlayOrder.RANDOM.ordinal ()] = 1;
		} catch ( NoSuchFieldError e ) {}
		try {
			CASE_BY_ORDINAL[PlayOrder.SEQUENTIAL.ordinal ()] = 2;
		} catch ( NoSuchFieldError e ) {}
		try {
			CASE_BY_ORDINAL[PlayOrder.SHUFFLE.ordinal ()] = 3;
		} catch ( NoSuchFieldError e ) {}
	}
}
