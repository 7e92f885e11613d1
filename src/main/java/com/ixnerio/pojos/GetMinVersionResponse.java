package com.ixnerio.pojos;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * The backend's answer to the update check, read from its JSON.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class GetMinVersionResponse {

	private int minSdkVersion;
	private String bundleVersion;
	private String downloadUrl;
	private String newFeatures;

	public int getMinSdkVersion() {
		return minSdkVersion;
	}

	public String getBundleVersion() {
		return bundleVersion;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}
}
