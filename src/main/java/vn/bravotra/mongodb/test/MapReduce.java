/*
 * Runs a MongoDB map-reduce over "SmsCharging.CDR" for records whose requestTime falls within a
 * fixed morning window. It groups the records by their msisdn and merchant pair and sums each
 * group's count and amount. The raw result is only printed.
 */
package vn.bravotra.mongodb.test;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.mapreduce.MapReduceResults;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import vn.bravotra.utils.Utils;

public class MapReduce {
	
	public static DateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	public static void main(String[] args) throws Exception {
		
		ApplicationContext ctx = new ClassPathXmlApplicationContext("/vn/bravotra/mongodb/mongo-config.xml");
		MongoTemplate mongoTemplate = (MongoTemplate) ctx.getBean("mongoTemplate");
		
		// Both bounds are inclusive, so the window runs from 07:00:00 to 12:00:00 on the same day.
		Date fromTime = dtFormat.parse("10/05/2014 07:00:00");
		Date toTime = dtFormat.parse("10/05/2014 12:00:00");
		
		Query query = new Query();
		// The upper bound is attached through andOperator, so the query carries both conditions on
		// requestTime and a record must satisfy each of them.
		query.addCriteria(Criteria.where("requestTime")
				.gte(Utils.convertToMongoDBTime(fromTime))
				.andOperator(Criteria.where("requestTime").lte(Utils.convertToMongoDBTime(toTime)))
				
		);
		System.out.println(query.toString());
		
		String collectionName="SmsCharging.CDR";
        // The compound key produces one output row per distinct msisdn and merchant pair.
        String mapFunction="function(){emit({msisdn: this.msisdn, merchant: this.merchant},";
        mapFunction +="{count:1, amount: this.amount});}";
        
        // Keeps the emitted {count, amount} shape so partial results can be reduced again.
        String reduceFunction="function(key, values) { var count= 0; var total =0 ; for (var i = 0; i < values.length; i++){count += values[i].count; total +=values[i].amount} return {count: count, amount: total};}";
        
		MapReduceResults<Map> results = mongoTemplate.mapReduce(query, collectionName, mapFunction, reduceFunction, Map.class);
		System.out.println(results.getRawResults().toString());
		
	}

}
