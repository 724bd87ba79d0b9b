package vn.bravotra.wallet;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class WalletWeb {
    public static void main(String[] args) {
        try {
            // Building the context is the only effect. Any exception is rethrown and ends startup.
            ClassPathXmlApplicationContext ctx = new  ClassPathXmlApplicationContext("/vn/bravotra/wallet/wallet-hibernate-context.xml");
        } catch (Exception e) {
            throw new RuntimeException("Failed to load wallet context", e);
        }
    }
}
