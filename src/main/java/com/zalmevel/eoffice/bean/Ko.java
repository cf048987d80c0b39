/*
 * Holds a flat set of 48 String values, each kept in a private field and reached only through a
 * plain setter and getter pair. Nothing is computed, checked or derived: a setter stores the
 * reference it is given, null included, and the getter hands back whatever was last stored, or
 * null if no setter has run. Langs keeps one Ko in its ko field next to a Zh_CN that declares the
 * same field names in the same order. The two are filled and read the same way but share no
 * supertype besides Object, so each must be handled through its own accessors.
 */
package com.zalmevel.eoffice.bean;

/**
 * Fields are non-final and unsynchronized, so any holder of an instance can change a value at any
 * time, and another thread sees those writes only if the instance is handed over through some
 * synchronizing step.
 */
public class Ko {

	/**
	 * Every field starts as null through Java's implicit no-argument constructor and stays null
	 * until its own setter runs.
	 */
	private String user_name_placeholder;
	private String password_placeholder;
	/**
	 * account and password are ordinary strings like the rest; nothing here masks, hashes or
	 * clears them, and the getters return the stored reference unchanged.
	 */
	private String account;
	private String password;
	private String log_in;
	private String server;
	private String server_placeholder;
	/**
	 * The vpn_ fields, from vpn_title down to vpn_password_placeholder, are independent values,
	 * and setting one never touches another.
	 */
	private String vpn_title;
	private String vpn_address;
	private String vpn_address_placeholder;
	private String vpn_account;
	private String vpn_account_placeholder;
	private String vpn_password;
	private String vpn_password_placeholder;
	private String confirm;
	private String vpn_login_success;
	private String vpn_login_fail;
	private String logout_success;
	private String logout_fail;
	private String logout;
	private String goback;
	private String login_fail;
	/**
	 * app_prompt_1 through app_prompt_14 are fourteen separate fields rather than an array, so
	 * there is no lookup by number: reading prompt 7 means calling getApp_prompt_7, and adding a
	 * fifteenth needs a new field plus its own setter and getter.
	 */
	private String app_prompt_1;
	private String app_prompt_2;
	private String app_prompt_3;
	private String app_prompt_4;
	private String app_prompt_5;
	private String app_prompt_6;
	private String app_prompt_7;
	private String app_prompt_8;
	private String app_prompt_9;
	private String app_prompt_10;
	private String app_prompt_11;
	private String app_prompt_12;
	private String app_prompt_13;
	private String app_prompt_14;
	/**
	 * The last twelve fields, photograph through file_preview, follow the same pattern with no
	 * grouping or shared state.
	 */
	private String photograph;
	private String album;
	private String cancel;
	private String handwriting;
	private String strokes;
	private String colour;
	private String change_line;
	private String revoke;
	private String clean;
	private String whiteboard;
	private String rubber;
	private String file_preview;

	/**
	 * Setters assign the argument directly: an empty string is kept as empty, and null overwrites
	 * a previous value, so reading the getter cannot tell a field that was never set from one set
	 * to null.
	 */
	public void setAccount(String account) {
		this.account = account;
	}

	public String getAccount() {
		return account;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Accessor names keep the field's underscores and capitalize only its first letter, so
	 * JavaBeans introspection decapitalizes User_name_placeholder back to user_name_placeholder
	 * and the property name matches the field.
	 */
	public void setUser_name_placeholder(String user_name_placeholder) {
		this.user_name_placeholder = user_name_placeholder;
	}

	public String getUser_name_placeholder() {
		return user_name_placeholder;
	}

	public void setPassword_placeholder(String password_placeholder) {
		this.password_placeholder = password_placeholder;
	}

	public String getPassword_placeholder() {
		return password_placeholder;
	}

	/**
	 * For log_in the same rule gives setLog_in and getLog_in, whose property name log_in again
	 * equals the field; renaming a field without renaming its pair breaks that match.
	 */
	public void setLog_in(String log_in) {
		this.log_in = log_in;
	}

	public String getLog_in() {
		return log_in;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getServer() {
		return server;
	}

	public void setServer_placeholder(String server_placeholder) {
		this.server_placeholder = server_placeholder;
	}

	public String getServer_placeholder() {
		return server_placeholder;
	}

	public void setVpn_title(String vpn_title) {
		this.vpn_title = vpn_title;
	}

	public String getVpn_title() {
		return vpn_title;
	}

	public void setVpn_address(String vpn_address) {
		this.vpn_address = vpn_address;
	}

	public String getVpn_address() {
		return vpn_address;
	}

	public void setVpn_address_placeholder(String vpn_address_placeholder) {
		this.vpn_address_placeholder = vpn_address_placeholder;
	}

	public String getVpn_address_placeholder() {
		return vpn_address_placeholder;
	}

	public void setVpn_account(String vpn_account) {
		this.vpn_account = vpn_account;
	}

	public String getVpn_account() {
		return vpn_account;
	}

	public void setVpn_account_placeholder(String vpn_account_placeholder) {
		this.vpn_account_placeholder = vpn_account_placeholder;
	}

	public String getVpn_account_placeholder() {
		return vpn_account_placeholder;
	}

	public void setVpn_password(String vpn_password) {
		this.vpn_password = vpn_password;
	}

	public String getVpn_password() {
		return vpn_password;
	}

	public void setVpn_password_placeholder(String vpn_password_placeholder) {
		this.vpn_password_placeholder = vpn_password_placeholder;
	}

	public String getVpn_password_placeholder() {
		return vpn_password_placeholder;
	}

	public void setConfirm(String confirm) {
		this.confirm = confirm;
	}

	public String getConfirm() {
		return confirm;
	}

	public void setVpn_login_success(String vpn_login_success) {
		this.vpn_login_success = vpn_login_success;
	}

	public String getVpn_login_success() {
		return vpn_login_success;
	}

	public void setVpn_login_fail(String vpn_login_fail) {
		this.vpn_login_fail = vpn_login_fail;
	}

	public String getVpn_login_fail() {
		return vpn_login_fail;
	}

	public void setLogout_success(String logout_success) {
		this.logout_success = logout_success;
	}

	public String getLogout_success() {
		return logout_success;
	}

	public void setLogout_fail(String logout_fail) {
		this.logout_fail = logout_fail;
	}

	public String getLogout_fail() {
		return logout_fail;
	}

	public void setLogout(String logout) {
		this.logout = logout;
	}

	public String getLogout() {
		return logout;
	}

	public void setGoback(String goback) {
		this.goback = goback;
	}

	public String getGoback() {
		return goback;
	}

	public void setLogin_fail(String login_fail) {
		this.login_fail = login_fail;
	}

	public String getLogin_fail() {
		return login_fail;
	}

	/**
	 * Each numbered setter writes only its own field; setApp_prompt_1 leaves app_prompt_2 through
	 * app_prompt_14 as they were.
	 */
	public void setApp_prompt_1(String app_prompt_1) {
		this.app_prompt_1 = app_prompt_1;
	}

	public String getApp_prompt_1() {
		return app_prompt_1;
	}

	public void setApp_prompt_2(String app_prompt_2) {
		this.app_prompt_2 = app_prompt_2;
	}

	public String getApp_prompt_2() {
		return app_prompt_2;
	}

	public void setApp_prompt_3(String app_prompt_3) {
		this.app_prompt_3 = app_prompt_3;
	}

	public String getApp_prompt_3() {
		return app_prompt_3;
	}

	public void setApp_prompt_4(String app_prompt_4) {
		this.app_prompt_4 = app_prompt_4;
	}

	public String getApp_prompt_4() {
		return app_prompt_4;
	}

	public void setApp_prompt_5(String app_prompt_5) {
		this.app_prompt_5 = app_prompt_5;
	}

	public String getApp_prompt_5() {
		return app_prompt_5;
	}

	public void setApp_prompt_6(String app_prompt_6) {
		this.app_prompt_6 = app_prompt_6;
	}

	public String getApp_prompt_6() {
		return app_prompt_6;
	}

	public void setApp_prompt_7(String app_prompt_7) {
		this.app_prompt_7 = app_prompt_7;
	}

	public String getApp_prompt_7() {
		return app_prompt_7;
	}

	public void setApp_prompt_8(String app_prompt_8) {
		this.app_prompt_8 = app_prompt_8;
	}

	public String getApp_prompt_8() {
		return app_prompt_8;
	}

	public void setApp_prompt_9(String app_prompt_9) {
		this.app_prompt_9 = app_prompt_9;
	}

	public String getApp_prompt_9() {
		return app_prompt_9;
	}

	public void setApp_prompt_10(String app_prompt_10) {
		this.app_prompt_10 = app_prompt_10;
	}

	public String getApp_prompt_10() {
		return app_prompt_10;
	}

	public void setApp_prompt_11(String app_prompt_11) {
		this.app_prompt_11 = app_prompt_11;
	}

	public String getApp_prompt_11() {
		return app_prompt_11;
	}

	public void setApp_prompt_12(String app_prompt_12) {
		this.app_prompt_12 = app_prompt_12;
	}

	public String getApp_prompt_12() {
		return app_prompt_12;
	}

	public void setApp_prompt_13(String app_prompt_13) {
		this.app_prompt_13 = app_prompt_13;
	}

	public String getApp_prompt_13() {
		return app_prompt_13;
	}

	/**
	 * app_prompt_14 is the highest numbered field declared, and since there is no index there is
	 * no range to check.
	 */
	public void setApp_prompt_14(String app_prompt_14) {
		this.app_prompt_14 = app_prompt_14;
	}

	public String getApp_prompt_14() {
		return app_prompt_14;
	}

	public void setPhotograph(String photograph) {
		this.photograph = photograph;
	}

	public String getPhotograph() {
		return photograph;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getAlbum() {
		return album;
	}

	public void setCancel(String cancel) {
		this.cancel = cancel;
	}

	public String getCancel() {
		return cancel;
	}

	public void setHandwriting(String handwriting) {
		this.handwriting = handwriting;
	}

	public String getHandwriting() {
		return handwriting;
	}

	public void setStrokes(String strokes) {
		this.strokes = strokes;
	}

	public String getStrokes() {
		return strokes;
	}

	public void setColour(String colour) {
		this.colour = colour;
	}

	public String getColour() {
		return colour;
	}

	public void setChange_line(String change_line) {
		this.change_line = change_line;
	}

	public String getChange_line() {
		return change_line;
	}

	public void setRevoke(String revoke) {
		this.revoke = revoke;
	}

	public String getRevoke() {
		return revoke;
	}

	public void setClean(String clean) {
		this.clean = clean;
	}

	public String getClean() {
		return clean;
	}

	public void setWhiteboard(String whiteboard) {
		this.whiteboard = whiteboard;
	}

	public String getWhiteboard() {
		return whiteboard;
	}

	public void setRubber(String rubber) {
		this.rubber = rubber;
	}

	public String getRubber() {
		return rubber;
	}

	/**
	 * file_preview is the final field, and its pair mirrors the rest, returning null until set.
	 */
	public void setFile_preview(String file_preview) {
		this.file_preview = file_preview;
	}

	public String getFile_preview() {
		return file_preview;
	}
}
