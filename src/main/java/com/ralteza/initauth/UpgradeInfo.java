/*
 * Holds an upgrade's version, prompt text and APK URL; InitAuth fills it through the
 * three-argument constructor.
 */
package com.ralteza.initauth;

/**
 * 升级信息类
 */
public class UpgradeInfo {

	/**
	 * Fields start as "", so a no-arg instance returns empty strings, but the three-argument
	 * constructor stores null as given when the reply lacks a value.
	 */
	private String ver = "";
	private String content = "";
	private String apkurl = "";

	public UpgradeInfo() {
		super();
	}

	public UpgradeInfo(final String ver, final String content,
			final String apkurl) {
		super();
		this.ver = ver;
		this.content = content;
		this.apkurl = apkurl;
	}

	@Override
	public String toString() {
		return "UpgradeInfo [ver=" + ver + ", content=" + content + ", apkurl="
				+ apkurl + "]";
	}

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getApkurl() {
		return apkurl;
	}

	public void setApkurl(String apkurl) {
		this.apkurl = apkurl;
	}

	
}
