/*
 * Declares how EmailMarketing records are written, changed one field at a time by id, removed and
 * looked up, and how they are counted and paged with the same owner, sender, subject, body, status
 * and time filters.
 */
package vn.bravotra.email.marketing.dao;

import java.util.Date;
import java.util.List;

import vn.bravotra.email.marketing.model.EmailMarketing;

public interface EmailMarketingDAO {

	public static final String BEAN_NAME = "emailMarketingDAO";

	public void save(EmailMarketing emailMarketing);

	public void update(String id, String field, Object value);

	public void delete(EmailMarketing emailMarketing);
	
	public EmailMarketing getEmailMarketing(String id);

	public int findTotalEmailMarketing(String owner, String sender, String subject, String body, int status, Date fromTime, Date toTime);

	public List<EmailMarketing> findEmailMarketing(String owner, String sender, String subject, String body, int status, Date fromTime, Date toTime, int offset, int limit);
}
