/*
 * Declares no methods, so any type can implement it without adding code.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

public interface MediaSourceBase {
}
