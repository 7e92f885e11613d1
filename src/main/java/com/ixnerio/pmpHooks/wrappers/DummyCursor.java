/*
 * Wraps a cursor and overrides the typed getters, so rows, count and column names pass through
 * while each value read comes back as Util.getShuffled of the real one.
 */
package com.ixnerio.pmpHooks.wrappers;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.ixnerio.androidpmp.Util;

/**
 * The real cursor's rows, with every value shuffled by Util.getShuffled: the same value always
 * gives the same fake one.
 */
public class DummyCursor extends CursorWrapper {

	public DummyCursor(Cursor cursor) {
		super(cursor);
	}

	@Override
	public String getString(int columnIndex) {
		String value = super.getString(columnIndex);
		// A null column stays null.
		return value == null ? null : Util.getShuffled(value);
	}

	@Override
	public short getShort(int columnIndex) {
		return Util.getShuffled(Short.valueOf(super.getShort(columnIndex)));
	}

	@Override
	public int getInt(int columnIndex) {
		return Util.getShuffled(Integer.valueOf(super.getInt(columnIndex)));
	}

	@Override
	public long getLong(int columnIndex) {
		return Util.getShuffled(Long.valueOf(super.getLong(columnIndex)));
	}

	@Override
	public float getFloat(int columnIndex) {
		// The float is widened to double for shuffling and narrowed back, which may round the fake
		// value.
		return (float) Util.getShuffled(Double.valueOf(super.getFloat(columnIndex)));
	}

	@Override
	public double getDouble(int columnIndex) {
		return Util.getShuffled(Double.valueOf(super.getDouble(columnIndex)));
	}
}
