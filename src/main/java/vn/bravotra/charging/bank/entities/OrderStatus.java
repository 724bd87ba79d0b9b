/*
 * Declares the four order status strings and a fixed-size list of all of them, built with
 * Arrays.asList, which rejects add and remove calls.
 */
package vn.bravotra.charging.bank.entities;

import java.util.Arrays;
import java.util.List;

public class OrderStatus {

    public static final String INIT_STATUS = "init";
    public static final String PROCESSING_STATUS = "processing";
    public static final String FINISH_STATUS = "finish";
    public static final String CLOSE_STATUS = "close";
    
    public static final List<String> ALL_BANK_ORDER_STATUS = Arrays.asList(
            INIT_STATUS,
            PROCESSING_STATUS,
            FINISH_STATUS,
            CLOSE_STATUS
        );
}
