package vn.bravotra.counter.dao.mongodb;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.mongodb.core.FindAndModifyOptions;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import vn.bravotra.counter.dao.CounterDAO;
import vn.bravotra.counter.model.Counter;

public class CounterDAOMongo implements CounterDAO {
	MongoTemplate mongoTemplate;
    
	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public long getNextSequence(String seqName) {
		return increaseCounter(seqName);
	}
	
	private long increaseCounter(String seqName){
		// Null becomes empty, and case and surrounding spaces are ignored, so " Seq_A" and "seq_a"
		// share one counter.
		seqName = StringUtils.trimToEmpty(seqName).toLowerCase();
		Query query = new Query(Criteria.where("name").is(seqName));
		
		Update update = new Update().inc("sequence", 1);
		// findAndModify creates the counter atomically when missing and returns the document after
		// the increment; the value before the increment is handed out.
		Counter counter = mongoTemplate.findAndModify(query, update,
				new FindAndModifyOptions().returnNew(true).upsert(true), Counter.class);
		
		// The upsert has just created this counter: advance it once more, so that a new counter
		// hands out 1 first, as before.
		if(counter.getSequence() == 1){
			counter = mongoTemplate.findAndModify(query, update,
					new FindAndModifyOptions().returnNew(true), Counter.class);
		}
		
		return counter.getSequence() - 1;
	}

}
