/*
 * Runs a MongoDB map-reduce over the "SmsCharging.CDR" collection, restricted to records whose
 * requestTime is on or after a fixed start date. It prints the total record count and the summed
 * amount. The map step sends every record to one constant key, and the reduce step adds up counts
 * and amounts. The raw "results" array is then read back through a JSON round trip to pull out the
 * totals.
 */
package vn.bravotra.mongodb.test;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.util.JSON;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.mapreduce.MapReduceResults;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import vn.bravotra.utils.Utils;

public class CountAndAmountMapReduce {
	
	public static DateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	public static void main(String[] args) throws Exception {
		
		ApplicationContext ctx = new ClassPathXmlApplicationContext("/vn/bravotra/mongodb/mongo-config.xml");
		MongoTemplate mongoTemplate = (MongoTemplate) ctx.getBean("mongoTemplate");
		
		// This local format shadows the static field, so the start date is parsed with no time
		// part, giving midnight in the default time zone.
		DateFormat dtFormat= new SimpleDateFormat("dd/MM/yyyy");
		Date fromTime = dtFormat.parse("10/05/2014");
		
		Query query = new Query();
		query.addCriteria(Criteria.where("requestTime").gte(Utils.convertToMongoDBTime(fromTime)));
		System.out.println(query.toString());
		
		String collectionName="SmsCharging.CDR";
        // Every record emits the same key, so all matching records fall into one group and yield a
        // single result row.
        String mapFunction="function(){emit('key',{count:1, amount:this.amount});}";
        // Returns the same {count, amount} shape it receives so MongoDB can feed partial results
        // back in. For example, amounts 1000, 2000 and 500 reduce to {count:3, amount:3500}.
        String reduceFunction="function(key, values) { var count= 0; var total= 0; for (var i = 0; i < values.length; i++){count += values[i].count; total+=values[i].amount;} return {count: count, amount:total};}";
        
		// Both totals stay 0 when the query matches nothing or the raw result has no "results"
		// entry.
		Double count = 0D;
		Double amount = 0D;
		MapReduceResults<Map> results = mongoTemplate.mapReduce(query, collectionName, mapFunction, reduceFunction, Map.class);
		System.out.println(results.getRawResults().toString());
		if (results.getRawResults() != null) {
			Object obj = results.getRawResults().get("results");
			if (obj != null) {
				BasicDBList list = (BasicDBList)obj;
				Iterator<Object> it = list.iterator();
				while(it.hasNext()) {
					BasicDBObject listItem = (BasicDBObject) it.next();
					// Serialises the row to JSON text so that the nested "value" object can be
					// read with typed getters.
					JSONObject jsonObject = new JSONObject(JSON.serialize(listItem.toMap()));
					System.out.println(jsonObject.toString());
					
					// Each iteration overwrites the totals rather than adding to them, which is
					// correct only because the single constant key gives one row.
					count = jsonObject.getJSONObject("value").getDouble("count");
					amount = jsonObject.getJSONObject("value").getDouble("amount");
				}
			}
		}
		System.out.println("[count="+ count + ", amount="+ amount + "]");
	}

}
