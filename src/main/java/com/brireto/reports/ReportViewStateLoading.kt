/*
 * Stateless marker telling the view that reports are loading.
 */
package com.brireto.reports

class ReportViewStateLoading: ReportViewState()
