/*
 * Stores Email documents in MongoDB through a MongoTemplate and counts them by recipient address
 * and creation-time window. save rewrites created_time with Utils.convertToMongoDBTime before
 * writing. getQuery applies the same conversion to its bounds, so stored values and query bounds
 * share one form. setMongoTemplate must run before either call.
 */
package vn.bravotra.email.dao.mongodb;

import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import vn.bravotra.email.dao.EmailDAO;
import vn.bravotra.email.model.Email;
import vn.bravotra.utils.Utils;

public class EmailDAOMongo implements EmailDAO {

    private MongoTemplate mongoTemplate;

    public void setMongoTemplate(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    @Override
    public void save(Email email) {
        // A null email is skipped without error; otherwise created_time is changed on the caller's
        // own object before saving.
        if (email != null) {
            email.setCreated_time(Utils.convertToMongoDBTime(email.getCreated_time()));
            mongoTemplate.save(email);
        }
    }
    
    @Override
    public int findTotalEmailMessage(String email, Date fromTime, Date toTime) {
    	Query query = getQuery(email, fromTime, toTime);
    	if (query != null) {
    		// Narrows the driver's long count to int to fit the interface.
    		return (int) mongoTemplate.count(query, Email.class);
    	}
    	return 0;
    }
    
    private Query getQuery(String email, Date fromTime, Date toTime) {
		Query query = new Query();

        // add email
        if (StringUtils.isNotEmpty(email)) {
        	// The address must match a whole value, and a match in to, cc or bcc is enough.
        	String emailRegex = "^" + Pattern.quote(email) + "$";
        	Criteria emailCriteria = Criteria.where("to").regex(emailRegex);
        	// Nests the ORs as ((to or cc) or bcc); the quoted pattern makes dots and plus signs
        	// in the address match literally.
        	emailCriteria = new Criteria().orOperator(emailCriteria, Criteria.where("cc").regex(emailRegex));
        	emailCriteria = new Criteria().orOperator(emailCriteria, Criteria.where("bcc").regex(emailRegex));
            query.addCriteria(emailCriteria);
        }
        
        // add time
        if (fromTime != null || toTime != null) {
        	// A missing fromTime becomes the epoch and a missing toTime becomes now, so passing
        	// only toTime counts everything created up to it.
        	if (fromTime == null) {
        		fromTime = new Date(0);
        	}
        	if (toTime == null) {
        		toTime = new Date();
        	}
        	// When fromTime is later than toTime, no time criterion is added, and the count covers
        	// every time.
        	if (fromTime.getTime() <= toTime.getTime()) {
	            Criteria dateCriteria = Criteria.where("created_time").gte(Utils.convertToMongoDBTime(fromTime)).andOperator(
	                    Criteria.where("created_time").lte(Utils.convertToMongoDBTime(toTime)));
	            query.addCriteria(dateCriteria);
        	}
        }
        // Prints the built query to standard output on every count.
        System.out.println(query.toString());
		return query;
	}
}
