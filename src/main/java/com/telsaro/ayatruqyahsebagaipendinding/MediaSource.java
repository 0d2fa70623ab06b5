/*
 * Declares a media source type that adds no members to MediaSourceBase.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

public interface MediaSource extends MediaSourceBase {
}
