/*
 * Holds four private values, each stored and returned unchanged by its own setter and getter, with
 * no validation or copying.
 */
package com.zalmevel.eoffice.bean;

public class Data {

    private String logo;
    private Lang_packages lang_packages;
    /**
     * This is a primitive int, so it reads 0 until set, whereas the three object fields read null.
     */
    private int lang_module_effect;
    private Langs langs;

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getLogo() {
        return logo;
    }

    public void setLang_packages(Lang_packages lang_packages) {
        this.lang_packages = lang_packages;
    }

    public Lang_packages getLang_packages() {
        return lang_packages;
    }

    public void setLang_module_effect(int lang_module_effect) {
        this.lang_module_effect = lang_module_effect;
    }

    public int getLang_module_effect() {
        return lang_module_effect;
    }

    public void setLangs(Langs langs) {
        this.langs = langs;
    }

    public Langs getLangs() {
        return langs;
    }
}
