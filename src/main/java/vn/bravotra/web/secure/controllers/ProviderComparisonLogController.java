package vn.bravotra.web.secure.controllers;

/**
 * Controller for the provider comparison log; reuses the detail controller.
 */
public class ProviderComparisonLogController extends DetailProviderComparisonController {

}
