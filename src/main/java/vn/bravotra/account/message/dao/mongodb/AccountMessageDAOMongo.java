/*
 * Stores and queries account messages in MongoDB through a MongoTemplate that must be injected
 * before any call. Single-message writes and lookups go straight through the template. The list
 * query filters on username, type and an inclusive created_time range, newest first, with skip and
 * limit. The count runs a group command with the same filter on the "UserMessages" collection.
 */
package vn.bravotra.account.message.dao.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.BasicDBObjectBuilder;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.GroupCommand;
import com.mongodb.util.JSON;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import vn.bravotra.account.message.dao.AccountMessageDAO;
import vn.bravotra.account.model.AccountMessage;

public class AccountMessageDAOMongo implements AccountMessageDAO {
    MongoTemplate mongoTemplate;
    private String mongoCollection;

    public void setMongoTemplate(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    public void setMongoCollection(String mongoCollection) {
        this.mongoCollection = mongoCollection;
    }
    
    @Override
    public boolean insert(AccountMessage accountMessage) {
        try {
            mongoTemplate.save(accountMessage);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean update(AccountMessage accountMessage) {
        try {
            mongoTemplate.save(accountMessage);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void delete(AccountMessage accountMessage) {
        mongoTemplate.remove(accountMessage);
    }

    @Override
    public AccountMessage getAccountMessage(String id) {
        Query query = new Query();
        query.addCriteria(Criteria.where("_id").is(id));
        return mongoTemplate.findOne(query, AccountMessage.class);
    }

    @Override
    public List<AccountMessage> getAccountMessages(String username, String type, Date startDate, Date endDate, int offset, int limit) {
        Query query = new Query();
        query.addCriteria(Criteria.where("username").is(StringUtils.trimToEmpty(username)));
        query.addCriteria(Criteria.where("type").is(StringUtils.trimToEmpty(type)));
        query.addCriteria(Criteria.where("created_time").gte(startDate).andOperator(Criteria.where("created_time").lte(endDate)));
        query.with(new Sort(Sort.Direction.DESC, "created_time"));
        query.skip(offset);
        query.limit(limit);
        return mongoTemplate.find(query, AccountMessage.class);
    }

 

    @Override
    public int countMessage(String username, String type, Date startDate, Date endDate) {
        BasicDBObject query = new BasicDBObject();
        query.put("username", StringUtils.trimToEmpty(username));
        query.put("type", StringUtils.trimToEmpty(type));
        query.put("created_time", BasicDBObjectBuilder.start("$gte", startDate).add("$lte", endDate).get());
        try {
            // The collection name is fixed here, so this count reads "UserMessages" whatever
            // collection the entity mapping uses.
            DBCollection coll = mongoTemplate.getCollection("UserMessages");
            // A null key puts every matching document into a single group; the reduce function
            // adds one to prev.count for each document, starting from the initial count of 0.
            GroupCommand cmd = new GroupCommand(coll, null, query, new BasicDBObject("count", 0),
                    "function(obj,prev) {prev.count++;}", null);
            DBObject obj = coll.group(cmd);
            // The group result is a list, and serializing its map form yields keys "0", "1" and so
            // on, so the single group is found under "0".
            JSONObject jsonOb = new JSONObject(JSON.serialize(obj.toMap()));
            // The server-side counter comes back as a double, so 7.0 becomes 7. With no matches,
            // "0" is missing and 0 is returned.
            if (!jsonOb.has("0")) {
                return 0;
            }
            double count = jsonOb.getJSONObject("0").getDouble("count");
            return (int) count;
        } catch (Exception e) {
            // database error or unexpected result
            e.printStackTrace();
        }
        // Reached only after an exception, so a database error also shows up as a count of 0, the
        // same as no matches.
        return 0;
    }
}
