/*
 * Closed set of states a reports view can be asked to render.
 */
package com.brireto.reports

sealed class ReportViewState
