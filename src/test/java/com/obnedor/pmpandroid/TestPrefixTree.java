/*
 * Exercises PrefixTree. An added entry matches itself and any longer string that starts with it,
 * but never a shorter one. Adding a duplicate leaves the size unchanged, and remove reports
 * whether the entry was present. getMatchingPrefix returns the longest stored entry that begins
 * the given name.
 */
package com.obnedor.pmpandroid;

import com.ixnerio.androidpmp.PrefixTree;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TestPrefixTree {

	@Test
	public void testAdd() {
		PrefixTree t = new PrefixTree();
		t.add("foo");
		assertTrue(t.hasPrefixInTree("foo"));
		assertTrue(t.hasPrefixInTree("foo0iqewq"));
		assertFalse(t.hasPrefixInTree("f"));
		
		t.add("bar");
		assertTrue(t.hasPrefixInTree("bar"));
		assertTrue(t.hasPrefixInTree("barrrr"));
		assertFalse(t.hasPrefixInTree("far"));
	}
	
	@Test
	public void testAddRemove() {
		PrefixTree t = new PrefixTree();
		t.add("foo");
		assertTrue(t.hasPrefixInTree("foo"));
		assertTrue(t.hasPrefixInTree("foobar"));
		assertFalse(t.hasPrefixInTree("fo"));
		
		t.add("far");
		t.add("far");
		assertTrue(t.hasPrefixInTree("far"));
		assertTrue(t.hasPrefixInTree("farfoo"));
		assertFalse(t.hasPrefixInTree("fa"));
		// "far" was added twice but counts once, so foo and far give a size of 2.
		assertEquals(2L, t.getSize());
		
		assertTrue(t.remove("far"));
		assertFalse(t.hasPrefixInTree("far"));
		assertTrue(t.hasPrefixInTree("foo"));
		// Only foo remains after the removal, and foo does not begin farfoo.
		assertFalse(t.hasPrefixInTree("farfoo"));
		assertEquals(1L, t.getSize());
		
		assertFalse(t.remove("bar"));
		
		assertTrue(t.remove("foo"));
		assertEquals(0L, t.getSize());
		assertFalse(t.remove("foo"));
		assertFalse(t.hasPrefixInTree("food"));
	}

	@Test
	public void testShorterEntryAboveASplit() {
		PrefixTree t = new PrefixTree();
		t.add("com.mopub");
		t.add("com.mopub.mobileads");
		t.add("com.mopub.mraid");
		// the last two share a node ".m" below "com.mopub", which a name can end in or leave
		assertEquals("com.mopub", t.getMatchingPrefix("com.mopub.m"));
		// This name enters the shared .m node but completes neither longer entry, so the match
		// falls back to com.mopub.
		assertEquals("com.mopub", t.getMatchingPrefix("com.mopub.mopubview.Banner"));
		assertEquals("com.mopub.mraid", t.getMatchingPrefix("com.mopub.mraid.View"));
	}
}
