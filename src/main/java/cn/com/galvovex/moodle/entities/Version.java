/*
 * Read-only Gson model; both fields stay null when the reply omits them.
 */
package cn.com.galvovex.moodle.entities;

/**
 * 最新版本信息（Gson）：version版本号，file是apk的下载地址。
 */
public class Version {

	private String version;//版本号
	private String file;//apk地址

	public String getVersion() {
		return version;
	}

	public String getFile() {
		return file;
	}
}
