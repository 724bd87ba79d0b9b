package vn.bravotra.account.model;

import java.io.Serializable;

/**
 * A province of the list ProvinceManagerImpl is given; only status 1 is offered for choice.
 */
public class Province implements Serializable {
	private String code;
	private String name;
	private int status;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
