/*
 * Pairs a ResolveInfo with its parent ResolveInfoModel and a mutable float weight. Ordering,
 * equality and hashing use the weight alone, so heavier entries sort first.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

public final class PlaylistItemWeight implements Comparable {
	final ResolveInfoModel parent;
	public final ResolveInfo resolveInfo;
	//
	public float weight;
	//
	public PlaylistItemWeight ( ResolveInfoModel parent, ResolveInfo resolveInfo ) {
		this.parent = parent;
		this.resolveInfo = resolveInfo;
	}

	@Override
	public int compareTo ( Object object ) {
		// Subtracts raw float bits. For non-negative weights the bits grow with the value and
		// cannot overflow: this 1.0f against 2.0f gives a positive result, so the heavier item
		// sorts first.
		return Float.floatToIntBits ( ((PlaylistItemWeight)object).weight ) - Float.floatToIntBits( this.weight );
	}

	@Override
	public boolean equals ( Object object ) {
		if ( this == object )
			return true;
		if ( object == null )
			return false;
		if ( getClass () != object.getClass () )
			return false;
		PlaylistItemWeight other = (PlaylistItemWeight) object;
		// Only weight counts, which matches hashCode; floatToIntBits makes NaN equal NaN but keeps
		// 0.0 apart from -0.0.
		if ( Float.floatToIntBits ( weight ) != Float.floatToIntBits ( other.weight ) )
			return false;
		return true;
	}

	@Override
	public int hashCode () {
		final int prime = 31;
		int hash = 1;
		hash = prime * hash + Float.floatToIntBits ( weight );
		return hash;
	}

	@Override
	public String toString () {
		final StringBuilder builder = new StringBuilder ();
		builder.append ( "[" );
		builder.append ( "resolveInfo:" ).append ( this.resolveInfo.toString() );
		builder.append( "; weight:" ).append ( new BigDecimal ( this.weight ) );		
		builder.append ( "]" );
		return builder.toString ();
	}
}
