/*
 * Loads a Spring context from a classpath XML file, takes the comparisonDAO bean from it and looks
 * up one ComparisonInfo with fixed arguments. When a record is found, it prints the title and has
 * jxls fill the template file with the record, writing the result to the destination path.
 * Expressions in the template must refer to the key comparisonInfo, the only entry in the bean
 * map.
 */
package vn.bravotra.comparison.jxls;

import java.util.HashMap;
import java.util.Map;

import net.sf.jxls.transformer.XLSTransformer;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import vn.bravotra.comparison.dao.ComparisonDAO;
import vn.bravotra.comparison.model.ComparisonInfo;

public class ExportExcel {

    private static String templateInputStream = "/Users/devuser/working/workspace/payapp/comparison/vn/bravotra/comparison/jxls/template/comparison_template.xls";
	private static String destFileName = "/Users/devuser/Desktop/booking.xls";
	
	public static void main(String[] args) throws Exception {
		ApplicationContext ctx = new ClassPathXmlApplicationContext("/vn/bravotra/comparison/test/mongo-config.xml");
        ComparisonDAO comparisonDAO = (ComparisonDAO) ctx.getBean("comparisonDAO");
    	
        ComparisonInfo comparisonInfo  = comparisonDAO.findComparisonInfo("mwork", "", 0, 11, 2013);
        
        // When the lookup returns null, nothing is printed or written and main just returns.
        if(comparisonInfo != null ){
        	System.out.println(comparisonInfo.getTitle());
        	
        	Map<String, ComparisonInfo> beans = new HashMap<String, ComparisonInfo>();
        	beans.put("comparisonInfo", comparisonInfo);
        	
        	XLSTransformer transformer = new XLSTransformer(); 
			transformer.transformXLS(templateInputStream, beans, destFileName);
        }
	}
}
