/*
 * Stores and queries SdkItem documents in MongoDB through an injected MongoTemplate. save goes
 * through the template's own object mapping, while every other method works on the mongoCollection
 * collection with the raw driver API. findTotalSdkItems and findSdkItems both build their filter
 * with getQueryObject, so a count and a page always agree on which documents match. findSdkItems
 * adds a fixed sort from getSortQuery and then applies offset and limit. The two bulk updates
 * match documents by access_key and exact category and stamp updated_time on each one.
 */
package vn.bravotra.sdk.item.dao.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoTemplate;

import vn.bravotra.sdk.item.dao.SdkItemDAO;
import vn.bravotra.sdk.item.model.SdkItem;
import vn.bravotra.utils.Utils;

/**
 * Mongo-backed DAO. Lookups catch exceptions, print them and return null. The count and the
 * bulk updates rethrow them as unchecked exceptions.
 */
public class SdkItemDAOMongo implements SdkItemDAO {

	/**
	 * Must be set before any method is called, since every method uses it.
	 */
	private MongoTemplate mongoTemplate;
	
	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}
	
	/**
	 * Name of the collection read by the raw-driver methods; defaults to "SdkItems" and can be
	 * changed through the setter.
	 */
	private String mongoCollection = "SdkItems";
	
	public void setMongoCollection(String mongoCollection) {
		this.mongoCollection = mongoCollection;
	}

	@Override
	public void save(SdkItem sdkItem) {
		try {
			
			// Both timestamps are converted on the passed object itself, so the caller's SdkItem
			// holds the converted values afterwards.
			sdkItem.setCreated_time(Utils.convertToMongoDBTime(sdkItem.getCreated_time()));
			sdkItem.setUpdated_time(Utils.convertToMongoDBTime(sdkItem.getUpdated_time()));
			
			mongoTemplate.save(sdkItem);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public SdkItem findById(String id) {
		
		try {
			
			DBCollection collection = mongoTemplate.getCollection(mongoCollection);
			BasicDBObject query = new BasicDBObject();

			// trimToEmpty turns null into "" before parsing; a blank or malformed id makes the
			// ObjectId constructor throw, and the catch then yields null, the same result as an id
			// with no document.
			query.put("_id", new ObjectId(StringUtils.trimToEmpty(id)));
			DBObject obj = collection.findOne(query);
			if (obj == null) {
				return null;
			}
			
			SdkItem sdkItem = SdkItem.dbObjectToPojo(obj);
			
			return sdkItem;			
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	

	@Override
	public int findTotalSdkItems(String accessKey, String title, String category, List<String> chargingMethods, 
			List<String> statuses) {
		
		try {

			DBCollection collection = mongoTemplate.getCollection(mongoCollection);
			
			BasicDBObject query = getQueryObject(accessKey, title, category, chargingMethods, statuses);
			
			// A blank access key makes getQueryObject return null, so the count is 0 rather than a
			// count over every access key.
			if (query == null) {
				return 0;
			}
			
			int total = (int)collection.count(query);
			
			return total;
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}


	@Override
	public List<SdkItem> findSdkItems(String accessKey, String title, String category, List<String> chargingMethods, 
			List<String> statuses, int limit, int offset) {
		
		try {
			
			List<SdkItem> results = new ArrayList<SdkItem>();

			DBCollection collection = mongoTemplate.getCollection(mongoCollection);
			
			BasicDBObject query = getQueryObject(accessKey, title, category, chargingMethods, statuses);

			// Sort priority: status ascending, then updated_time newest first, then created_time
			// newest first; both arrays have three entries, so getSortQuery returns a non-null
			// sort here.
			BasicDBObject orderBy = getSortQuery(new String[]{"status", "updated_time", "created_time"}, new int[]{1,-1,-1});
			
			// A blank access key gives an empty list, not null; null comes only from the catch
			// below.
			if (query == null) {
				return results;
			}
			
			DBCursor cursor = collection.find(query);
			
			if (orderBy != null) {
				cursor.sort(orderBy);
			}
			
			// A negative offset is ignored and 0 skips nothing. Example: offset 40 with limit 20
			// returns the 41st to 60th documents in sort order.
			if (offset >= 0) {
				cursor.skip(offset);
			}
			
			// A limit of 0 or less leaves the cursor unlimited.
			if (limit > 0) {
				cursor.limit(limit);
			}
			
			try {

				DBObject obj;
				SdkItem sdkItem;
				while (cursor.hasNext()) {
					obj = cursor.next();
					sdkItem = SdkItem.dbObjectToPojo(obj);
					// Documents that convert to null are left out, so a page can hold fewer items
					// than limit.
					if (sdkItem != null) {
						results.add(sdkItem);
					}
				}
				
				return results;
				
			} finally {
				// Closing in finally releases the cursor even when a conversion throws.
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	

	/**
	 * Builds the filter shared by the count and the paged list; returns null when accessKey is
	 * blank, and both callers treat that as an empty result.
	 */
	private BasicDBObject getQueryObject(String accessKey, String title, String category, List<String> chargingMethods, 
			List<String> statuses) {
		
		BasicDBObject query = new BasicDBObject();

		
		if (StringUtils.isBlank(accessKey)) {
			return null;
		}
		query.put("access_key", accessKey);
		
		// Requires the field to exist; a non-empty chargingMethods replaces this with an $in
		// condition under the same key, since put overwrites it.
		query.put("charging_methods", new BasicDBObject("$exists", true));
		
		if (!StringUtils.isBlank(title)) {
			// The trimmed text is used as a regex pattern, so its special characters keep their
			// regex meaning; the match is case-insensitive and unanchored, so "game" matches "My
			// Game Pack".
			query.put("title", new BasicDBObject("$regex", title.trim()).append("$options", "i"));
		}
		if (!StringUtils.isBlank(category)) {
			query.put("category", new BasicDBObject("$regex", category.trim()).append("$options", "i"));
		}
		

		if (chargingMethods != null && chargingMethods.size() > 0) {
			query.put("charging_methods", new BasicDBObject("$in", chargingMethods));
		}
		
		if (statuses != null && statuses.size() > 0) {
			// One status is matched by plain equality and several by $in; both select the same
			// documents for that set of values.
			if (statuses.size() > 1) {
				query.put("status", new BasicDBObject("$in", statuses));
			} else {
				query.put("status", statuses.get(0));
			}
		} else {
			// Get all statuses except "delete"
			query.put("status", new BasicDBObject("$ne", "delete"));
		}
		
		
		
		System.out.println(query.toString());

		return query;
	}

	/**
	 * Turns parallel arrays of field names and directions into a sort document; returns null if
	 * either array is null or empty or their lengths differ.
	 */
	private BasicDBObject getSortQuery(String[] colNames, int[] sortDirect){
		if (colNames == null || colNames.length == 0 
				|| sortDirect == null || sortDirect.length == 0 
				|| colNames.length != sortDirect.length)
			return null;
		BasicDBObject sort = new BasicDBObject();
		// Keys are appended in array order, and that order sets the sort priority.
		for (int i = 0; i < colNames.length; i ++){
			sort.append(colNames[i], sortDirect[i]);
		}
		return sort;
	}

	
	
	@Override
	public List<String> findSdkItemCategories(String accessKey) {
		
		try {
			DBCollection collection = mongoTemplate.getCollection(mongoCollection);
			BasicDBObject query = new BasicDBObject();

			// Unlike findSdkItems, a blank access key returns null here rather than an empty list.
			if (StringUtils.isBlank(accessKey)) {
				return null;
			}
			query.put("access_key", accessKey);
			query.put("status", new BasicDBObject("$ne", "delete"));
			
			// distinct gives each category value once; the list is then sorted into natural order.
			List<String> results = collection.distinct("category", query);
			
			if (results != null && results.size() > 0) {
				Collections.sort(results);
			}
			
			return results;
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}



	@Override
	public void renameCategory(String accessKey, String oldName, String newName) {
		
		// Any blank argument makes the call a silent no-op rather than an error.
		if (StringUtils.isBlank(accessKey) 
				|| StringUtils.isBlank(oldName) 
				|| StringUtils.isBlank(newName)) {
			return;
		}
		
		try {
			
			DBCollection collection = mongoTemplate.getCollection(mongoCollection);
			
			BasicDBObject updateQuery = new BasicDBObject();
			
			// $set changes only category and updated_time, and updateMulti applies it to every
			// matching document, not just the first.
			updateQuery.append("$set", new BasicDBObject()
					.append("category", newName)
					.append("updated_time", Utils.convertToMongoDBTime(new Date())));
			
			BasicDBObject searchQuery = new BasicDBObject();
			
			// Matches the category exactly, unlike the regex search in getQueryObject, and
			// includes items in any status, "delete" among them.
			searchQuery.append("access_key", accessKey)
				.append("category", oldName);
			
			collection.updateMulti(searchQuery, updateQuery);
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
	}
	
	@Override
	public void updateStatusByCategory(String accessKey, String category, String status) {
		
		if (StringUtils.isBlank(accessKey) 
				|| StringUtils.isBlank(category) 
				|| StringUtils.isBlank(status)) {
			return;
		}
		
		try {
			
			DBCollection collection = mongoTemplate.getCollection(mongoCollection);
			
			BasicDBObject updateQuery = new BasicDBObject();
			
			// Same pattern as renameCategory, but it sets status instead of category.
			updateQuery.append("$set", new BasicDBObject()
					.append("status", status)
					.append("updated_time", Utils.convertToMongoDBTime(new Date())));
			
			BasicDBObject searchQuery = new BasicDBObject();
			
			// Every item of this category under the access key is updated, whatever its current
			// status.
			searchQuery.append("access_key", accessKey)
				.append("category", category);
			
			collection.updateMulti(searchQuery, updateQuery);
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
	}

}
