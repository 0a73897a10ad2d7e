package com.zenlavex.irhost.bo;

/**
 * A cloud IR code set offered for a learned code (StandardIR lookup).
 */
public class InfraredProduct {

	private String command;
	private String company;
	private int match;
	private String url;

	public void setCommand(String command) {
		this.command = command;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setMatch(int match) {
		this.match = match;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
