/*
 * Maps one merchant's card-charging route table to a MongoDB document: the merchant's identifiers
 * sit beside a nested map of weights per operator and provider. The router in
 * ChargingProfileRouter builds one of these per merchant and saves it. The main method reads one
 * back through a Spring XML context and prints it for inspection.
 */
package vn.bravotra.routing.model;

import java.io.Serializable;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.TypeAlias;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.query.Query;

import vn.bravotra.utils.Utils;

/**
 * Documents go to the named collection, and Spring Data writes the short type alias as the type
 * hint instead of the full class name.
 */
@Document(collection = "CardCharging.RouteTable.V3")
@TypeAlias("cardRoute")
public class CardRoutingProfile implements Serializable{
	@Id
	private String id;
	
	@Indexed
	private String merchant;
	
	private String merchant_profile;
	private String merchant_contract;
	private String merchant_policy;
	
	/**
	 * The outer key is an operator code and the inner key a provider code, as the router fills it.
	 * The router stores only operators with at least one qualifying provider, and it builds each
	 * inner map in descending weight order.
	 */
	private Map<String, Map<String, RoutingWeight>> routing;
	
	public CardRoutingProfile(){
		super();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMerchant() {
		return merchant;
	}

	public void setMerchant(String merchant) {
		this.merchant = merchant;
	}
	
	public String getMerchant_profile() {
		return merchant_profile;
	}

	public void setMerchant_profile(String merchant_profile) {
		this.merchant_profile = merchant_profile;
	}
	
	public String getMerchant_contract() {
		return merchant_contract;
	}

	public void setMerchant_contract(String merchant_contract) {
		this.merchant_contract = merchant_contract;
	}

	public String getMerchant_policy() {
		return merchant_policy;
	}

	public void setMerchant_policy(String merchant_policy) {
		this.merchant_policy = merchant_policy;
	}

	public Map<String, Map<String, RoutingWeight>> getRouting() {
		return routing;
	}

	public void setRouting(Map<String, Map<String, RoutingWeight>> routing) {
		this.routing = routing;
	}

	public static void main(String[] args) {
		System.out.println("Start");
		
		// The XML file is loaded from the classpath and must define a bean named mongoTemplate, or
		// getBean throws.
		ApplicationContext ctx = new ClassPathXmlApplicationContext("/vn/bravotra/routing/model/mongo-config.xml");
		MongoTemplate mongoTemplate = (MongoTemplate) ctx.getBean("mongoTemplate");
		Query query = new Query();
		// An empty Query matches any document, so findOne returns the first one the server yields.
		// It returns null on an empty collection, which the check below guards.
		CardRoutingProfile routingProfile = mongoTemplate.findOne(query, CardRoutingProfile.class);
		if (routingProfile != null){
			System.out.println(routingProfile.getMerchant());
			System.out.println(routingProfile.getMerchant_profile());
			
			for (String telco : routingProfile.getRouting().keySet()){
				System.out.println(telco);
				
				Map<String, RoutingWeight> map = routingProfile.getRouting().get(telco);
				Utils.sortByComparator(map, false);
				for (String provider : map.keySet()){
					RoutingWeight weight = map.get(provider);
					System.out.println(provider + ":" + weight.toString());
				}
			}
		}
		
		System.out.println("End");
	}
}
