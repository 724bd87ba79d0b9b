/*
 * Declares an empty public class with no fields or methods.
 */
package vn.bravotra.merchant.refund;

public class Test {

}
