/*
 * Keeps EmailMarketing documents in MongoDB. Send, created and updated times are converted to the
 * stored form on save and back to display form on every read by id or page. The count and the
 * paged find both build their filter through getQuery, so both apply the same filters. update
 * skips the mapped entity and issues a $set on the raw collection named by mongoCollection, so
 * that name must be set as well as the template. All time conversions change the passed or loaded
 * objects in place.
 */
package vn.bravotra.email.marketing.dao.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import vn.bravotra.email.marketing.dao.EmailMarketingDAO;
import vn.bravotra.email.marketing.model.EmailMarketing;
import vn.bravotra.utils.Utils;

public class EmailMarketingDAOMongo implements EmailMarketingDAO {

    MongoTemplate mongoTemplate;

    /**
     * Read only by update; the other operations go through the entity mapping.
     */
    private String mongoCollection;

    public void setMongoTemplate(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    public void setMongoCollection(String mongoCollection) {
        this.mongoCollection = mongoCollection;
    }

    @Override
    public void save(EmailMarketing emailMarketing) {
        // Converts only the times that are present, so absent ones stay null; after the call the
        // caller's object holds stored-form times.
        if (emailMarketing != null) {
        	if (emailMarketing.getSend_time() != null) {
            	emailMarketing.setSend_time(Utils.convertToMongoDBTime(emailMarketing.getSend_time()));
        	}
        	if (emailMarketing.getCreated_time() != null) {
        		emailMarketing.setCreated_time(Utils.convertToMongoDBTime(emailMarketing.getCreated_time()));
        	}
        	if (emailMarketing.getUpdated_time() != null) {
        		emailMarketing.setUpdated_time(Utils.convertToMongoDBTime(emailMarketing.getUpdated_time()));
        	}
        	
        }
        mongoTemplate.save(emailMarketing);
    }

    @Override
    public void update(String id, String field, Object value) {
        try {
            DBCollection collection = mongoTemplate.getCollection(mongoCollection);
            // Throws for an id that is not a valid ObjectId. That and any other failure is
            // printed and passed on to the caller.
            ObjectId objId = new ObjectId(id);
            DBObject searchById = new BasicDBObject("_id", objId);
            // $set changes only the named field and adds it if missing; an id with no match
            // changes nothing. The value is stored as given, without the time conversion save
            // applies.
            BasicDBObject set = new BasicDBObject("$set", new BasicDBObject(field, value));

            collection.update(searchById, set);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void delete(EmailMarketing emailMarketing) {
        // Removes the document matching the entity's id.
        mongoTemplate.remove(emailMarketing);
    }
    
    @Override
    public EmailMarketing getEmailMarketing(String id) {
    	Query query = new Query();
    	// trimToEmpty turns a null id into an empty string and strips surrounding spaces before
    	// the equality match.
    	query.addCriteria(Criteria.where("id").is(StringUtils.trimToEmpty(id)));
    	EmailMarketing emailMarketing = mongoTemplate.findOne(query, EmailMarketing.class);
    	// Turns stored times into display form; a missing document stays null because the helper
    	// checks for null.
    	setTimeToDisplay(emailMarketing);
    	return emailMarketing;
    }

    @Override
    public int findTotalEmailMarketing(String owner, String sender, String subject, String body, int status, Date fromTime, Date toTime) {
        try {
    		// Prepare search condition
        	Query query = getQuery(owner, sender, subject, body, status, fromTime, toTime);
        	
    		return (int) mongoTemplate.count(query, EmailMarketing.class);
        } catch (Exception e) {
            // Any failure is reported as 0, the same result as no matches.
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public List<EmailMarketing> findEmailMarketing(String owner, String sender, String subject, String body, int status,
    		Date fromTime, Date toTime, int offset, int limit) {
        try {

            // Prepare search condition
            Query query = getQuery(owner, sender, subject, body, status, fromTime, toTime);
            
            // Order by newest first, then page
            query.with(new Sort(Sort.Direction.DESC, "created_time"));
            // The sort runs before skip and limit, so offset 20 with limit 10 returns the 21st to
            // 30th newest records.
            query.skip(offset); // offset
            query.limit(limit); // size

            // Execute the query
            List<EmailMarketing> results = mongoTemplate.find(query, EmailMarketing.class);
            if (results != null) {
            	for (EmailMarketing emailMarketing : results) {
                	setTimeToDisplay(emailMarketing);
            	}
            	return results;
            }
            return results;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    private Query getQuery(String owner, String sender, String subject, String body, int status, Date fromTime, Date toTime) {
		Query query = new Query();
		
        // add Owner
        if (StringUtils.isNotEmpty(owner)) {
            // The text is used unquoted as a case-insensitive regular expression matching anywhere
            // in the field, so "shop" matches "MyShop", and regex characters keep their meaning.
            query.addCriteria(Criteria.where("owner").regex(owner, "i"));
        }

        // add Sender
        if (StringUtils.isNotEmpty(sender)) {
            query.addCriteria(Criteria.where("sender").regex(sender, "i"));
        }

        // add Subject
        if (StringUtils.isNotEmpty(subject)) {
            query.addCriteria(Criteria.where("subject").regex(subject, "i"));
        }

        // add Body
        if (StringUtils.isNotEmpty(body)) {
            query.addCriteria(Criteria.where("body").regex(body, "i"));
        }

        // A time filter is added only when both bounds are set and fromTime is strictly earlier;
        // equal bounds or a single bound leave all times matching.
        if (fromTime != null && toTime != null && fromTime.before(toTime)) {
        	// Only the local variables are reassigned, so the caller's Date arguments are not
        	// changed.
        	fromTime = Utils.convertToMongoDBTime(fromTime);
        	toTime = Utils.convertToMongoDBTime(toTime);
            Criteria dateCriteria = Criteria.where("created_time").gte(fromTime).andOperator(
                    Criteria.where("created_time").lte(toTime));
            query.addCriteria(dateCriteria);
        }

        // add Status
        if (status >= 0 ) {
            query.addCriteria(Criteria.where("status").is(status));
        }
        
		return query;
	}

    /**
     * Reverses the conversion made by save, changing the loaded object in place.
     */
    private void setTimeToDisplay(EmailMarketing emailMarketing) {
        if (emailMarketing != null) {
        	if (emailMarketing.getSend_time() != null) {
            	emailMarketing.setSend_time(Utils.mongoDbTimeToDisplayTime(emailMarketing.getSend_time()));
        	}
        	if (emailMarketing.getCreated_time() != null) {
        		emailMarketing.setCreated_time(Utils.mongoDbTimeToDisplayTime(emailMarketing.getCreated_time()));
        	}
        	if (emailMarketing.getUpdated_time() != null) {
        		emailMarketing.setUpdated_time(Utils.mongoDbTimeToDisplayTime(emailMarketing.getUpdated_time()));
        	}
        }
    }
}
