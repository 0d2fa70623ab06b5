/*
 * Rebuilds a Playlist through its Parcel constructor, and allocates Playlist arrays of the
 * requested size.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

import android.os.Parcel;
import android.os.Parcelable;

final class PlaylistCreator implements Parcelable.Creator {
		@Override
		public Playlist createFromParcel ( Parcel parcel ) {
			return new Playlist ( parcel );
		}

		@Override
		public Playlist[] newArray ( final int size ) {
			return new Playlist[size];
		}
	};
