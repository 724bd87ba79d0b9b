/*
 * Ensures indexes on four embedded fields of MerchantProfile, then loads every profile and
 * rewrites it in two passes. The first pass passes each stored time, on the profile and on its
 * embedded contract, identity and billing information, through Utils.mongoDbTimeToDisplayTime. The
 * second pass looks up standalone Identity and BillingInformation documents whose username equals
 * the profile's merchant. It converts their times the same way, attaches them when found, and
 * saves each profile back. The first pass must finish for all profiles before the second begins.
 */
package vn.bravotra.mongodb.test;

import java.util.List;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.index.Index;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Order;
import org.springframework.data.mongodb.core.query.Query;

import vn.bravotra.account.model.BillingInformation;
import vn.bravotra.account.model.Identity;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.model.MerchantProfile;
import vn.bravotra.utils.Utils;

public class ProfileMongoDB {
	
	public static void run() {
		
		ApplicationContext ctx = new ClassPathXmlApplicationContext("/vn/bravotra/mongodb/mongo-config.xml");
		MongoTemplate mongoTemplate = (MongoTemplate) ctx.getBean("mongoTemplate");
		
		// ensureIndex leaves an index that already exists in place, so repeated runs do not
		// duplicate these four indexes.
		mongoTemplate.indexOps(MerchantProfile.class).ensureIndex(new Index().on("contractInfo", Order.ASCENDING));
		mongoTemplate.indexOps(MerchantProfile.class).ensureIndex(new Index().on("identity", Order.ASCENDING));
		mongoTemplate.indexOps(MerchantProfile.class).ensureIndex(new Index().on("billingInformation", Order.ASCENDING));
		mongoTemplate.indexOps(MerchantProfile.class).ensureIndex(new Index().on("merchantChargingRate", Order.ASCENDING));
		
		List<MerchantProfile> merchantProfiles = mongoTemplate.findAll(MerchantProfile.class);
		if (merchantProfiles != null && merchantProfiles.size() > 0) {
			System.out.println(merchantProfiles.size());
			
			for (MerchantProfile merchantProfile : merchantProfiles) {
				// Unlike the nested fields below, these four profile times are converted without a
				// null check.
				merchantProfile.setCreated_time(Utils.mongoDbTimeToDisplayTime(merchantProfile.getCreated_time()));
				merchantProfile.setModified_time(Utils.mongoDbTimeToDisplayTime(merchantProfile.getModified_time()));
				merchantProfile.setEffectiveDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getEffectiveDate()));
				merchantProfile.setExpiredDate(Utils.mongoDbTimeToDisplayTime(merchantProfile.getExpiredDate()));
				
				// Merchant Contract
				MerchantContract contractInfo = merchantProfile.getContractInfo();
				if (contractInfo != null) {
					contractInfo.setCreated_time(Utils.mongoDbTimeToDisplayTime(contractInfo.getCreated_time()));
					contractInfo.setModified_time(Utils.mongoDbTimeToDisplayTime(contractInfo.getModified_time()));
				}
				// Sets back the same contract object that was just updated in place.
				merchantProfile.setContractInfo(contractInfo);
				
				// Merchant identity
				Identity identity = merchantProfile.getIdentity();
				if (identity != null) {
					if (identity.getCreated_time() != null)
						identity.setCreated_time(Utils.mongoDbTimeToDisplayTime(identity.getCreated_time()));
					if (identity.getUpdated_time() != null)	
						identity.setUpdated_time(Utils.mongoDbTimeToDisplayTime(identity.getUpdated_time()));
					if (identity.getVerify_time() != null)	
						identity.setVerify_time(Utils.mongoDbTimeToDisplayTime(identity.getVerify_time()));
				}
				
				// Merchant Billing information
				BillingInformation billingInformation = merchantProfile.getBillingInformation();
				if (billingInformation != null) {
					if (billingInformation.getCreated_time() != null)
						billingInformation.setCreated_time(Utils.mongoDbTimeToDisplayTime(billingInformation.getCreated_time()));
					if (billingInformation.getUpdated_time() != null)	
						billingInformation.setUpdated_time(Utils.mongoDbTimeToDisplayTime(billingInformation.getUpdated_time()));
				}
				
			}
			
			// The second pass replaces embedded identity and billing data with separately stored
			// documents; a profile with no match keeps its embedded values from the first pass.
			for (MerchantProfile merchantProfile : merchantProfiles) {
				Query query = new Query();
				// One query, matching username to the profile's merchant, is reused for both the
				// Identity and the BillingInformation lookups.
				query.addCriteria(Criteria.where("username").is(merchantProfile.getMerchant()));
				
				Identity identity = mongoTemplate.findOne(query, Identity.class);
				if (identity != null) {
					if (identity.getCreated_time() != null)
						identity.setCreated_time(Utils.mongoDbTimeToDisplayTime(identity.getCreated_time()));
					if (identity.getUpdated_time() != null)	
						identity.setUpdated_time(Utils.mongoDbTimeToDisplayTime(identity.getUpdated_time()));
					if (identity.getVerify_time() != null)	
						identity.setVerify_time(Utils.mongoDbTimeToDisplayTime(identity.getVerify_time()));
					
					merchantProfile.setIdentity(identity);
				}
				
				BillingInformation billingInformation = mongoTemplate.findOne(query, BillingInformation.class);
				if (billingInformation != null) {
					if (billingInformation.getCreated_time() != null)
						billingInformation.setCreated_time(Utils.mongoDbTimeToDisplayTime(billingInformation.getCreated_time()));
					if (billingInformation.getUpdated_time() != null)	
						billingInformation.setUpdated_time(Utils.mongoDbTimeToDisplayTime(billingInformation.getUpdated_time()));
					
					merchantProfile.setBillingInformation(billingInformation);
				}
				
				// Saves every profile, whether or not either lookup found a document, so the
				// first-pass conversions are also written back.
				mongoTemplate.save(merchantProfile);
			}
		}
	}

	/**
	 * Does nothing beyond calling run.
	 */
	public static void main(String[] args) throws Exception {
		run();
	}

}
