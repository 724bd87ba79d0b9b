/*
 * Serializable form bean holding one SMS scenario: its id, title, description, default mt text, a
 * single dk/mt pair and a list of hd_dieukien strings, all reached through plain getters and
 * setters. The static FIELD_* strings repeat some property names, so code that looks properties up
 * by name can use them.
 */
package vn.bravotra.web.models;

import java.io.Serializable;
import java.util.List;

public class SmsScenarioForm implements Serializable{
	/**
	 * Each constant's value equals a bean property name below (title, description, mtDefault,
	 * hd_dieukien); idScenario, dk and mt have no such constant.
	 */
	public static String FIELD_TITLE = "title";
	public static String FIELD_DES = "description";
	public static String FIELD_DEFAULT_MT = "mtDefault";
	public static String FIELD_LIST_DK = "hd_dieukien";
	private String idScenario;
	private String title;
	private String description;
	private String mtDefault;
	private String dk;
	private String mt;
	/**
	 * The setter stores the caller's list and the getter returns that same list, so a change made
	 * through either side is seen by both.
	 */
	private List<String> hd_dieukien;
	
	
	public List<String> getHd_dieukien() {
		return hd_dieukien;
	}
	public void setHd_dieukien(List<String> hd_dieukien) {
		this.hd_dieukien = hd_dieukien;
	}
	public String getIdScenario() {
		return idScenario;
	}
	public void setIdScenario(String idScenario) {
		this.idScenario = idScenario;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getMtDefault() {
		return mtDefault;
	}
	public void setMtDefault(String mtDefault) {
		this.mtDefault = mtDefault;
	}
	public String getDk() {
		return dk;
	}
	public void setDk(String dk) {
		this.dk = dk;
	}
	public String getMt() {
		return mt;
	}
	public void setMt(String mt) {
		this.mt = mt;
	}
}
