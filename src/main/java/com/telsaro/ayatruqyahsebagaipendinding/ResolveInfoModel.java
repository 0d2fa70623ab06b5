/*
 * An empty public class; the playlist tests pass a new instance as the first argument of
 * PlaylistItemWeight.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

public class ResolveInfoModel {
}
