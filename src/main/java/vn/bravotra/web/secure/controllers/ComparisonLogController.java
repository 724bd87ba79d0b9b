/*
 * Reuses DetailComparisonController unchanged, under a separate controller type.
 */
package vn.bravotra.web.secure.controllers;

public class ComparisonLogController extends DetailComparisonController {}
