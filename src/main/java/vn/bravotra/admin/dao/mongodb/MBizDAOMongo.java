/*
 * Keeps a single business configuration document in MongoDB, found by the fixed key
 * "mbiz_config_key". Saving first loads the current record and reuses its id and key, so the
 * stored record is replaced rather than duplicated. Timestamps are converted to the database
 * format before saving and to a display format after loading.
 */
package vn.bravotra.admin.dao.mongodb;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import vn.bravotra.admin.dao.MBizDAO;
import vn.bravotra.admin.model.MBizConfig;
import vn.bravotra.utils.Utils;

public class MBizDAOMongo implements MBizDAO {
    MongoTemplate mongoTemplate;
    
    public void setMongoTemplate(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }
    
    @Override
    public boolean saveMBizConfig(MBizConfig mbiz) {
        try {
            if (mbiz == null) {
                return false;
            }
            // Copying the stored id makes save overwrite that document. With no stored record, the
            // incoming id and key are kept as they are.
            MBizConfig currConfig = getMBizConfig();
            if(currConfig != null) {
                mbiz.setId(currConfig.getId());
                mbiz.setKey(currConfig.getKey());
            }
            // Loading returns display-format times, so both timestamps are converted back to the
            // database format before writing.
            mbiz.setCreated_time(Utils.convertToMongoDBTime(mbiz.getCreated_time()));
            mbiz.setUpdated_time(Utils.convertToMongoDBTime(mbiz.getUpdated_time()));
            mongoTemplate.save(mbiz);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public MBizConfig getMBizConfig() {
        Query query = new Query();
        query.addCriteria(Criteria.where("key").is("mbiz_config_key"));
        // findOne returns the first document with this key, or null if none exists, in which case
        // no conversion is done.
        MBizConfig config = mongoTemplate.findOne(query, MBizConfig.class);
        if (config != null) {
            config.setCreated_time(Utils.mongoDbTimeToDisplayTime(config.getCreated_time()));
            config.setUpdated_time(Utils.mongoDbTimeToDisplayTime(config.getUpdated_time()));
        }
        return config;
    }

}
