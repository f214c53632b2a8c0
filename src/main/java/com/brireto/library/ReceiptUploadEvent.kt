package com.brireto.library

/**
 * Declares ReceiptUploadEvent as a member-less sealed class, so it cannot be instantiated
 * directly.
 */
sealed class ReceiptUploadEvent {
}
