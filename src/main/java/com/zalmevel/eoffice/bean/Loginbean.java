/*
 * Exposes a single public status string, read and written directly without accessors.
 */
package com.zalmevel.eoffice.bean;

public class Loginbean {

	public String status;
	class Erros{
	}
}
