/*
 * Holds one merchant's SMS settings: a URL for MO messages, a short code, a string of command
 * codes and a default reply. It answers whether an incoming command belongs to this merchant by
 * looking for the lowercased command, wrapped in pipes, inside the stored command-code string.
 */
package vn.bravotra.charging.sms.configuration;

import java.io.Serializable;

public class MerchantSmsConfig implements Serializable{
	private String merchant;
	private String moUrl;
	private String shortCode;
	private String commandCode;
	private String defaultResponse = "";		
	public String getMerchant() {
		return merchant;
	}
	public void setMerchant(String merchant) {
		this.merchant = merchant;
	}
	public String getMoUrl() {
		return moUrl;
	}
	public void setMoUrl(String moUrl) {
		this.moUrl = moUrl;
	}
	public String getShortCode() {
		return shortCode;
	}
	public void setShortCode(String shortCode) {
		this.shortCode = shortCode;
	}
	public String getCommandCode() {
		return commandCode;
	}
	public void setCommandCode(String commandCode) {
		this.commandCode = commandCode;
	}
	/**
	 * Matches only when commandCode contains "|command|". For example, a stored "|abc|def|" and a
	 * command of "DEF" gives true. Stored codes must therefore be lowercase, with a pipe on both
	 * sides. The shortCode argument is not read.
	 */
	public boolean chkCommandCode(String shortCode, String command){
		if ((this.commandCode.indexOf("|"+command.toLowerCase() + "|")) != -1){
			return true;
		}
		return false;
	}
	public String getDefaultResponse() {
		return defaultResponse;
	}
	public void setDefaultResponse(String defaultResponse) {
		this.defaultResponse = defaultResponse;
	}	
	
}
