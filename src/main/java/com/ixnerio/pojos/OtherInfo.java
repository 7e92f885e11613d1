package com.ixnerio.pojos;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * Kept in otherInfo.json. minSDKFlag is "1" when the update check found this phone's SDK below
 * the lowest one PMP supports, else "0".
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class OtherInfo {

	private String firstSendKey;
	private String minSDKFlag;

	@SuppressWarnings("unused")
	private OtherInfo() {
	}

	public OtherInfo(String firstSendKey, String minSDKFlag) {
		this.firstSendKey = firstSendKey;
		this.minSDKFlag = minSDKFlag;
	}

	public String getMinSDKFlag() {
		return minSDKFlag;
	}

	public void setFirstSendKey(String firstSendKey) {
		this.firstSendKey = firstSendKey;
	}

	public void setMinSDKFlag(String minSDKFlag) {
		this.minSDKFlag = minSDKFlag;
	}
}
