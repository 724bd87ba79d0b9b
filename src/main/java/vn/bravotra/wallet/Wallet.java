/*
 * Loads the Spring wallet context from the classpath, gets the walletService bean and calls
 * initBank with 100000000000.0. Exceptions are only printed, so main ends normally even when setup
 * fails.
 */
package vn.bravotra.wallet;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import vn.bravotra.wallet.service.WalletService;

public class Wallet {
    public static void main(String[] args) throws Exception {
        try {
            ApplicationContext ctx = new ClassPathXmlApplicationContext("/vn/bravotra/wallet/wallet-application-context.xml");
        	WalletService walletService = (WalletService) ctx.getBean("walletService");
            walletService.initBank(100000000000.0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
