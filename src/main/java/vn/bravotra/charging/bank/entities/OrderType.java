/*
 * Declares the two order type codes and a fixed-size list holding both of them.
 */
package vn.bravotra.charging.bank.entities;

import java.util.Arrays;
import java.util.List;

public class OrderType {

    public static final String ND = "ND";
    public static final String QT = "QT";
    
    public static final List<String> ALL_BANK_ORDER_TYPES = Arrays.asList(
            ND,
            QT
        );

}
