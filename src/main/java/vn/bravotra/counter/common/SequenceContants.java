package vn.bravotra.counter.common;

/**
 * These names are lowercase, matching how CounterDAOMongo normalizes names.
 */
public class SequenceContants {
    //Sequence to generate product app code
    public static final String PRODUCT_APP_CODE_SEQ = "seq_product_app_code";
}
