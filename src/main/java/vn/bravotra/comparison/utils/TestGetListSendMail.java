/*
 * Declares an empty main, so running it does nothing.
 */
package vn.bravotra.comparison.utils;

public class TestGetListSendMail {
    public static void main(String[] args) {
    }
}
