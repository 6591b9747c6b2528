/*
 * Value holder for one terminal. Its fields are set only by the constructor and are read through
 * getters, with no setters.
 */
package com.callavel.push;

/**
 * A person's message terminal: account number, terminal type, protocol and default flag.
 */
public class Terminal {
	private String accountNumber = null;
	private String type = null;
	private String protocol = null;
	private boolean isDefault = false;

	public Terminal(String accountNumber, String type, String protocol, boolean isDefault) {
		this.accountNumber = accountNumber;
		this.type = type;
		this.protocol = protocol;
		this.isDefault = isDefault;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public String getType() {
		return type;
	}

	public String getProtocol() {
		return protocol;
	}

	public boolean isDefault() {
		return isDefault;
	}
}
