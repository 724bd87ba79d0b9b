package vn.bravotra.wallet;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class WalletWeb {
    public static void main(String[] args) {
        try {
            // Building the context is the only effect. Any exception is ignored without output.
            ClassPathXmlApplicationContext ctx = new  ClassPathXmlApplicationContext("/vn/bravotra/wallet/wallet-hibernate-context.xml");
        } catch (Exception e) {
        }
    }
}
