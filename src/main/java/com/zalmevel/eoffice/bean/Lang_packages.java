/*
 * Stores five independent per-language String values with one plain setter and getter each. The
 * zh_TW and zh_CN accessors drop the underscore, so bean introspection sees the properties zhTW
 * and zhCN, not the field names.
 */
package com.zalmevel.eoffice.bean;

public class Lang_packages {
	//中文
	private String zh_CN;
	//繁体
	private String zh_TW;
	//English
	private String en;
	//日本
	private String ja;
	//한국의
	private String ko;

	public void setJa(String ja) {
		this.ja = ja;
	}

	public String getJa() {
		return ja;
	}

	public void setZhTW(String zh_TW) {
		this.zh_TW = zh_TW;
	}

	public String getZhTW() {
		return zh_TW;
	}

	public void setKo(String ko) {
		this.ko = ko;
	}

	public String getKo() {
		return ko;
	}

	public void setZhCN(String zh_CN) {
		this.zh_CN = zh_CN;
	}

	public String getZhCN() {
		return zh_CN;
	}

	public void setEn(String en) {
		this.en = en;
	}

	public String getEn() {
		return en;
	}
}
