/*
 * Serializable class with no fields or methods of its own.
 */
package vn.bravotra.web.models;

import java.io.Serializable;

public class CardCdrReportForm implements Serializable {
}
