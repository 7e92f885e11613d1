package com.ixnerio.pojos;

import java.util.Objects;

/**
 * Usage figures for one app, keyed by package name and app name.
 */
public class UsageStats {

	String packageName, appName;
	long durationSpentInApp;
	int appAccessFrequency;
	int flag;

	/**
	 * Starts with empty names and zero counters, so increments can begin straight away.
	 */
	public UsageStats() {
		packageName = "";
		appName = "";
		durationSpentInApp = 0;
		appAccessFrequency = 0;
		flag = 0;
	}

	public UsageStats(String packageName, String appName, long durationSpentInApp, int appAccessFrequency, int flag) {
		this.packageName = packageName;
		this.appName = appName;
		this.durationSpentInApp = durationSpentInApp;
		this.appAccessFrequency = appAccessFrequency;
		this.flag = flag;
	}

	/**
	 * @return the packageName
	 */
	public String getPackageName() {
		return packageName;
	}

	/**
	 * @param packageName
	 *            the packageName to set
	 */
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * @return the appName
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * @param appName
	 *            the appName to set
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * @return the durationSpentInApp
	 */
	public long getDurationSpentInApp() {
		return durationSpentInApp;
	}

	/**
	 * @param durationSpentInApp
	 *            the durationSpentInApp to set
	 */
	public void setDurationSpentInApp(long durationSpentInApp) {
		this.durationSpentInApp = durationSpentInApp;
	}

	/**
	 * Increments the value of duration spent in App 
	 * @param addValue the value by which duration has to be incremented 
	 */
	public void incrementDurationSpentInApp(long addValue){
		// A negative addValue lowers the total, and a sum past the long range wraps to a negative
		// value.
		this.durationSpentInApp += addValue;	
	}
	
	/**
	 * @return the appAccessFrequency
	 */
	public int getAppAccessFrequency() {
		return appAccessFrequency;
	}

	/**
	 * @param appAccessFrequency
	 *            the appAccessFrequency to set
	 */
	public void setAppAccessFrequency(int appAccessFrequency) {
		this.appAccessFrequency = appAccessFrequency;
	}

	/**
	 * Increments the value of frequency of App access
	 * @param addFreq the value by which frequency is to be incremented 
	 */
	public void  incrementAppAccessFrequency(int addFreq){
		// Frequency is an int, so adding past Integer.MAX_VALUE wraps to a negative count.
		this.appAccessFrequency += addFreq;
	}
	
	/**
	 * @return the flag
	 */
	public int getFlag() {
		return flag;
	}

	/**
	 * @param flag
	 *            the flag to set
	 */
	public void setFlag(int flag) {
		// Any int is accepted; nothing here limits its range.
		this.flag = flag;
	}

	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (other instanceof UsageStats) {
			UsageStats otherData = (UsageStats) other;
			if (Objects.equals(this.packageName, otherData.getPackageName())
					&& Objects.equals(this.appName, otherData.getAppName())
					&& this.durationSpentInApp == otherData.getDurationSpentInApp()
					&& this.appAccessFrequency == otherData.getAppAccessFrequency()
					&& this.flag == otherData.getFlag()) {
				result = true;
			}
		}
		return result;
	}
}
