/*
 * Checks the faking helpers directly, without the module or the bridge. One test checks Util's
 * shuffle on ints, shorts and longs, both primitive and boxed. The others check DummyCursor over a
 * one-row MatrixCursor and FakeLocationListener wrapping a lambda. Each test constructs a Phone
 * before calling the helpers.
 */
package com.ixnerio.androidpmp.hooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;

import com.ixnerio.androidpmp.Phone;
import com.ixnerio.androidpmp.Util;
import com.ixnerio.pmpHooks.wrappers.DummyCursor;
import com.ixnerio.pmpHooks.wrappers.FakeLocationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WrappersTest {

	/** Faked numbers: the same input gives the same output, never the input itself. */
	@Test
	public void shuffledNumbersAreStableAndNotTheInput() {
		// The Phone is only constructed, never kept.
		new Phone();
		// The three inputs are zero, a small value and a seven-digit one. Even 0 must not map to
		// itself.
		for (int n : new int[] { 0, 7, 4122683 }) {
			assertEquals(Util.getShuffled(n), Util.getShuffled(Integer.valueOf(n)));
			assertNotEquals(n, Util.getShuffled(n));
			// The cast truncates: 4122683 becomes the short -6085, so the short overloads are
			// tested on a negative value.
			assertEquals(Util.getShuffled((short) n), Util.getShuffled(Short.valueOf((short) n)));
			assertNotEquals((short) n, Util.getShuffled((short) n));
			assertEquals(Util.getShuffled((long) n), Util.getShuffled(Long.valueOf(n)));
			assertNotEquals((long) n, Util.getShuffled((long) n));
		}
	}

	/** Every value of the real rows comes back shuffled; a null stays null. */
	@Test
	public void dummyCursorShufflesEveryValue() {
		new Phone();
		MatrixCursor real = new MatrixCursor(new String[] { "name", "n", "at", "s", "d", "none" });
		// The column types are a string, an int, a long, an int read back as a short, a double and
		// a null.
		real.addRow(new Object[] { "Alice 412", 65, 1700000000000L, 3, 2.5, null });
		Cursor fake = new DummyCursor(real);
		fake.moveToFirst();
		assertEquals(Util.getShuffled("Alice 412"), fake.getString(0));
		assertNotEquals("Alice 412", fake.getString(0));
		assertEquals(Util.getShuffled(65), fake.getInt(1));
		assertEquals(Util.getShuffled(1700000000000L), fake.getLong(2));
		assertEquals(Util.getShuffled((short) 3), fake.getShort(3));
		// The delta of 0 demands the exact shuffled double.
		assertEquals(Util.getShuffled(2.5), fake.getDouble(4), 0);
		// A null column must come back null, not as a shuffled value.
		assertNull(fake.getString(5));
		fake.close();
	}

	/** The wrapped listener gets the fake location in place of the real one. */
	@Test
	public void fakeLocationListenerHandsOnFakeLocations() {
		new Phone();
		// An array is used because the lambda can only capture an effectively final variable, and
		// it must record what it receives.
		Location[] got = new Location[1];
		Location real = new Location("gps");
		real.setLatitude(40.44);
		real.setLongitude(-79.94);
		new FakeLocationListener(location -> got[0] = location).onLocationChanged(real);
		// Only the latitude and longitude are compared, with a delta of 0.
		assertEquals(Util.getFakeLat(), got[0].getLatitude(), 0);
		assertEquals(Util.getFakeLong(), got[0].getLongitude(), 0);
	}
}
