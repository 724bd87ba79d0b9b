/*
 * Declares how an Email is stored and how stored messages for one address are counted within a
 * time window.
 */
package vn.bravotra.email.dao;

import java.util.Date;

import vn.bravotra.email.model.Email;

public interface EmailDAO {
	public static final String BEAN_NAME = "emailDAO";

	public void save(final Email email);

	public int findTotalEmailMessage(String email, Date fromTime, Date toTime);
}
