package com.ixnerio.pojos;

import java.util.Objects;

/**
 * Device and app details held as strings, all empty until set.
 */
public class SystemInfo {

	private String timezone;
	private String hardwareModel;
	private String api;
	private String bundleID;
	private String osVersion;
	private String device;

	private String pmpVersion;

	/**
	 * Every field starts as an empty string, so getters return null only after a setter was given
	 * null.
	 */
	public SystemInfo() {
		timezone = "";
		hardwareModel = "";
		api = "";
		bundleID = "";
		osVersion = "";
		device = "";
		pmpVersion = "";
	}

	/**
	 * @return the timezone
	 */
	public String getTimezone() {
		return timezone;
	}

	/**
	 * @param timezone
	 *            the timezone to set
	 */
	public void setTimezone(String timezone) {
		// Setters take any value, null included, and check nothing.
		this.timezone = timezone;
	}

	/**
	 * @return the hardwareModel
	 */
	public String getHardwareModel() {
		return hardwareModel;
	}

	/**
	 * @param hardwareModel
	 *            the hardwareModel to set
	 */
	public void setHardwareModel(String hardwareModel) {
		this.hardwareModel = hardwareModel;
	}

	/**
	 * @return the api
	 */
	public String getApi() {
		return api;
	}

	/**
	 * @param api
	 *            the api to set
	 */
	public void setApi(String api) {
		this.api = api;
	}

	/**
	 * @return the bundleID
	 */
	public String getBundleID() {
		return bundleID;
	}

	/**
	 * @param bundleID
	 *            the bundleID to set
	 */
	public void setBundleID(String bundleID) {
		this.bundleID = bundleID;
	}

	/**
	 * @return the osVersion
	 */
	public String getOsVersion() {
		return osVersion;
	}

	/**
	 * @param osVersion
	 *            the osVersion to set
	 */
	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	/**
	 * @return the device
	 */
	public String getDevice() {
		return device;
	}

	/**
	 * @param device
	 *            the device to set
	 */
	public void setDevice(String device) {
		this.device = device;
	}

	/**
	 * @return the pmpVersion
	 */
	public String getPmpVersion() {
		return pmpVersion;
	}

	/**
	 * @param pmpVersion
	 *            the pmpVersion to set
	 */
	public void setPmpVersion(String pmpVersion) {
		this.pmpVersion = pmpVersion;
	}
	
	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (other instanceof SystemInfo) {
				SystemInfo otherData = (SystemInfo) other;
				if (	   Objects.equals(this.timezone, otherData.getTimezone())
						&& Objects.equals(this.hardwareModel, otherData.getHardwareModel())
						&& Objects.equals(this.api, otherData.getApi())
						&& Objects.equals(this.bundleID, otherData.getBundleID())
						&& Objects.equals(this.osVersion, otherData.getOsVersion())
						&& Objects.equals(this.device, otherData.getDevice())
						&& Objects.equals(this.pmpVersion, otherData.getPmpVersion()))
					 {
					result = true;
				}
		}
		return result;
	}

}
