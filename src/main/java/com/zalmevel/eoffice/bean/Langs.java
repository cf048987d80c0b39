/*
 * Groups one object per language class under the fields en, zh_CN, zh_TW, ja and ko, each stored
 * and returned as is and null until set. Unlike Lang_packages, its accessors keep the underscores,
 * as in getZh_TW.
 */
package com.zalmevel.eoffice.bean;

public class Langs {

	private En en;
	private Zh_CN zh_CN;
	private Zh_TW zh_TW;
	private Ja ja;
	private Ko ko;


	public void setJa(Ja ja) {
		this.ja = ja;
	}

	public Ja getJa() {
		return ja;
	}

	public void setZh_TW(Zh_TW zh_TW) {
		this.zh_TW = zh_TW;
	}

	public Zh_TW getZh_TW() {
		return zh_TW;
	}

	public void setKo(Ko ko) {
		this.ko = ko;
	}

	public Ko getKo() {
		return ko;
	}

	public void setZh_CN(Zh_CN zh_CN) {
		this.zh_CN = zh_CN;
	}

	public Zh_CN getZh_CN() {
		return zh_CN;
	}

	public void setEn(En en) {
		this.en = en;
	}

	public En getEn() {
		return en;
	}
}
