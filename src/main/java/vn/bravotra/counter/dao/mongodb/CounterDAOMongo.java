package vn.bravotra.counter.dao.mongodb;

import org.apache.commons.lang.StringUtils;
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
		// By default findAndModify returns the document as it was before the increment, or null
		// when no counter has this name yet.
		Counter counter = mongoTemplate.findAndModify(query, update, Counter.class);
		
		// No counter stored yet for this name: create it
		if(counter == null){
			counter = new Counter(seqName);
			mongoTemplate.save(counter);
		}
		
		return counter.getSequence();
	}

}
