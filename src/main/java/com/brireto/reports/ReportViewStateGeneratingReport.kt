/*
 * Stateless marker telling the view a report is being generated.
 */
package com.brireto.reports

class ReportViewStateGeneratingReport: ReportViewState()
