/*
 * Inherits all of DetailComparisonController's behaviour and adds no code.
 */
package vn.bravotra.web.secure.controllers;

public class PrintComparisonController extends DetailComparisonController {
	
}
