/*
 * Inherits all of DetailProviderComparisonController's behaviour and adds no code.
 */
package vn.bravotra.web.secure.controllers;

public class PrintProviderComparisonController extends DetailProviderComparisonController {
	
}
