/*
 * Adds getLastResult to the hook contract, exposing the most recent decision.
 */
package com.ixnerio.androidpmp.hooks;

public interface IndirectHookSignaler extends HookInformationProvider {
	public int getLastResult();
}
