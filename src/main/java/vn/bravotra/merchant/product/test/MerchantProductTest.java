/*
 * A standalone check that starts a Spring context from two classpath XML files, takes the
 * merchantProductDAO bean, looks up a product by SMS service id and command code, and prints the
 * result as JSON.
 */
package vn.bravotra.merchant.product.test;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import vn.bravotra.merchant.product.dao.MerchantProductDAO;
import vn.bravotra.merchant.product.model.MerchantProduct;

public class MerchantProductTest {
	
	public static void main(String[] args) {
		ApplicationContext ctx = new ClassPathXmlApplicationContext(new String[] { 
				"/vn/bravotra/amqp/mongo-config.xml",
				"/vn/bravotra/amqp/rabbitmq-context.xml"
			});
		
		MerchantProductDAO merchantProductDAO = (MerchantProductDAO) ctx.getBean("merchantProductDAO");
		String accessKey = "YOUR_ACCESS_KEY";
		
		String smsServiceId = "8x38";
		String smsCommandCode = "async";

		MerchantProduct merchantProduct = merchantProductDAO.findMerchantProductBySMSConfig(smsServiceId, smsCommandCode);
		
		try {
			ObjectMapper objMapper = new ObjectMapper();
			// If the lookup returns null, Jackson writes the text null instead of failing.
			String jsonString = objMapper.writeValueAsString(merchantProduct);
			System.out.println(jsonString);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
		
	}

}
