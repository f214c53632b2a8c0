/*
 * Upgrades a stored Realm database schema one version at a time until it reaches the current
 * layout. migrate gets a DynamicRealm with an editable schema and walks a chain of if-blocks, each
 * matching one version number. Each block changes the schema and increments the local version so
 * the next block runs in the same call; a database at version 5 passes through blocks 5, 6, 7 and
 * onward in order. Later blocks fetch classes that earlier blocks or the existing schema created,
 * so the block order matters. Most lookups use !! and throw if a class is absent, while the blocks
 * for versions 18 to 20 use safe calls and skip missing classes.
 */
package com.brireto.realm

import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmMigration

class BriretoMigration : RealmMigration {
	override fun migrate(realm: DynamicRealm, _oldVersion: Long, newVersion: Long) {
		// Kotlin parameters are read-only, so the version is copied into a var; incrementing it is
		// what lets one call cascade through every later block.
		var oldVersion = _oldVersion
		// DynamicRealm exposes an editable schema
		val schema = realm.schema

		// REQUIRED makes fileUrl a non-nullable string column.
		if (oldVersion == 1L) {
			schema.create("UnclassifiedReceiptUrl")
					.addField("fileUrl", String::class.java, FieldAttribute.REQUIRED)
			oldVersion++
		}

		if (oldVersion == 2L) {
			// Category must already exist; if it is missing, the !! where Transaction links to it
			// throws a NullPointerException.
			val categoryObj = schema.get("Category")
			val accountObj = schema.create("Account")
					.addField("accountNickname", String::class.java)
					.addField("institutionName", String::class.java)
					.addField("authenticationStatus", String::class.java)
					.addField("currencyCode", String::class.java)
					.addField("accountId", String::class.java)
					.addField("institutionLoginId", String::class.java)
					.addField("institutionId", String::class.java)
					.addField("accountNumber", String::class.java)
					.addField("isLinkedWithBrireto", String::class.java)
					.addField("status", String::class.java)
					.addField("user", Long::class.javaPrimitiveType!!)
					.addField("id", Long::class.javaPrimitiveType!!)
					.addField("business", Long::class.javaPrimitiveType!!)
					.addField("created", String::class.java)
					.addField("modified", String::class.java)
					.addField("last_update", String::class.java)

			// Transaction is created after Account because it links to both Account and Category
			// through object fields, and a linked class must exist first.
			val transactionSchema = schema.create("Transaction")

			transactionSchema
					.addField("id", Long::class.javaPrimitiveType!!, FieldAttribute.REQUIRED)
					.addField("total", Double::class.javaPrimitiveType!!, FieldAttribute.REQUIRED)
					.addField("categoryName", String::class.java)
					.addRealmObjectField("categoryObj", categoryObj!!)
					.addRealmObjectField("accountObj", accountObj)
					.addField("hidden", Boolean::class.javaPrimitiveType!!)
					.addField("vendor", String::class.java)
					.addField("postDate", String::class.java)
					.addField("institution", String::class.java)
					.addField("description", String::class.java)

			// UnclassifiedReceipt is created before SmartMatch, which references it both as a
			// single receipt and as a list of possible receipts.
			val fileSchema = schema.create("UnclassifiedReceipt")
					.addField("id", Long::class.javaPrimitiveType!!, FieldAttribute.REQUIRED)
					.addField("date", String::class.java)
					.addField("type", String::class.java)
					.addField("imageUrl", String::class.java)
					.addField("originalImageName", String::class.java)
					.addField("yCoordinate", Int::class.javaPrimitiveType!!)
					.addField("xCoordinate", Int::class.javaPrimitiveType!!)

			val businessSchema = schema.get("Business")
			val smartMatchSchema = schema.create("SmartMatch")
					.addField("id", Long::class.javaPrimitiveType!!, FieldAttribute.REQUIRED, FieldAttribute.PRIMARY_KEY)
					.addField("flags", Int::class.javaPrimitiveType!!)
					.addField("personal", Boolean::class.javaPrimitiveType!!)
					.addRealmObjectField("transaction", transactionSchema)
					.addRealmObjectField("receipt", fileSchema)
					.addRealmListField("possibleReceipts", fileSchema)
					.addField("who", String::class.java)
					.addField("location", String::class.java)
					.addRealmObjectField("business", businessSchema!!)
					.addField("pst", Double::class.javaPrimitiveType!!)
					.addField("hst", Double::class.javaPrimitiveType!!)
					.addField("gst", Double::class.javaPrimitiveType!!)

			oldVersion++
		}

		if (oldVersion == 3L) {
			val transactionSchema = schema.get("Transaction")
			// Transaction had no primary key since version 2; making id the key here needs the
			// existing rows to have distinct id values.
			transactionSchema!!
					.addField("flags", Int::class.javaPrimitiveType!!)
					.addPrimaryKey("id")

			oldVersion++
		}

		if (oldVersion == 4L) {
			val accountObj = schema.get("Account")
			// Reuses the Account class created in the version 2 block as the target of accountObj.
			val incomeTransaction = schema.create("IncomeTransaction")
					.addField("id", Long::class.javaPrimitiveType!!, FieldAttribute.REQUIRED, FieldAttribute.PRIMARY_KEY)
					.addField("flags", Int::class.javaPrimitiveType!!)
					.addField("total", Double::class.javaPrimitiveType!!)
					.addField("salesCatId", Long::class.javaPrimitiveType!!)
					.addField("businessId", Long::class.javaPrimitiveType!!)
					.addRealmObjectField("accountObj", accountObj!!)
					.addField("hidden", Boolean::class.javaPrimitiveType!!)
					.addField("postDate", String::class.java)
					.addField("institution", String::class.java)
					.addField("description", String::class.java)
			oldVersion++
		}

		if (oldVersion == 5L) {
			val unclassified = schema.get("UnclassifiedReceipt")
			val smartMatch = schema.get("SmartMatch")
			val categoryObj = schema.get("Category")
			unclassified!!
					.addField("cost", String::class.java)
			smartMatch!!
					.addRealmObjectField("category", categoryObj!!)
					.addField("date", String::class.java)

			oldVersion++
		}

		if (oldVersion == 6L) {
			// thumbnail is stored as raw bytes here and replaced by a URI string in the next
			// block.
			val contactSchema = schema.create("Contact")
					.addField("id", Long::class.javaPrimitiveType!!, FieldAttribute.REQUIRED, FieldAttribute.PRIMARY_KEY)
					.addField("name", String::class.java)
					.addField("email", String::class.java)
					.addField("phoneNumber", String::class.java)
					.addField("thumbnail", ByteArray::class.java)
					.addField("flags", Int::class.javaPrimitiveType!!)
					.addField("isInvited", Boolean::class.javaPrimitiveType!!)

			oldVersion++
		}

		if (oldVersion == 7L) {
			val contactSchema = schema.get("Contact")
			// Dropping thumbnail discards the stored bytes; nothing is copied into thumbnailUri,
			// so it starts null for existing contacts.
			contactSchema!!
					.removeField("thumbnail")
					.addField("thumbnailUri", String::class.java)

			oldVersion++
		}

		if (oldVersion == 8L) {
			val smartMatch = schema.get("SmartMatch")
			smartMatch!!
					.addField("description", String::class.java)

			oldVersion++
		}

		if (oldVersion == 9L) {
			val tripUnclassifiedSchema = schema.get("TripUnclassified")
			// Only IllegalArgumentException is caught, the error addField raises when a field name
			// already exists; a missing TripUnclassified class still throws a NullPointerException
			// from !!.
			try {
				tripUnclassifiedSchema!!
						.addField("routeBackLat", Double::class.javaPrimitiveType!!)
						.addField("routeBackLong", Double::class.javaPrimitiveType!!)
			} catch (e: IllegalArgumentException){
				// The fields may already exist
			}

			val favoriteLocation = schema.create("FavoriteLocation")
					.addField("id", Long::class.javaPrimitiveType!!, FieldAttribute.REQUIRED, FieldAttribute.PRIMARY_KEY)
					.addField("name", String::class.java, FieldAttribute.INDEXED)
					.addField("address", String::class.java)
					.addField("count", Long::class.javaPrimitiveType!!)
					.addField("isFavorite", Boolean::class.javaPrimitiveType!!)
					.addField("flags", Int::class.javaPrimitiveType!!)
					.addField("priority", Int::class.javaPrimitiveType!!)
					.addField("longitude", Double::class.javaPrimitiveType!!)
					.addField("latitude", Double::class.javaPrimitiveType!!)
			// Route-back coordinates get their own class, keyed by the created string.
			val routeBackReference = schema.create("RouteBackReference")
					.addField("routeBackLat", Double::class.javaPrimitiveType!!)
					.addField("routeBackLong", Double::class.javaPrimitiveType!!)
					.addField("created", String::class.java, FieldAttribute.PRIMARY_KEY)

			val trip = schema.get("Trip")
			trip!!
					.addField("processed", Boolean::class.javaPrimitiveType!!)
			// The coordinates added above are removed again, so by the end of this block they live
			// only on RouteBackReference; no values are moved across.
			tripUnclassifiedSchema!!
					.removeField("routeBackLat")
					.removeField("routeBackLong")

			oldVersion++
		}

		// Besides the normal version match, this block also runs at any version where
		// RecognitionDataPoint is absent.
		if (oldVersion == 10L || schema.get("RecognitionDataPoint") == null) {
			val dataPoint = schema.create("RecognitionDataPoint")
					.addField("timestamp", Long::class.javaPrimitiveType!!, FieldAttribute.PRIMARY_KEY)
					.addField("confidence", Int::class.javaPrimitiveType!!)
					.addField("type", Int::class.javaPrimitiveType!!)
			// RecognitionData holds a list of the data points created just above, so that class
			// has to exist first.
			val recognitionData = schema.create("RecognitionData")
					.addField("pointStart", Long::class.javaPrimitiveType!!, FieldAttribute.PRIMARY_KEY)
					.addField("startLocationUpdates", Long::class.javaPrimitiveType!!)
					.addRealmListField("dataPoints", dataPoint)
					.addField("pointEnd", Long::class.javaPrimitiveType!!)
					.addField("endLocationUpdates", Long::class.javaPrimitiveType!!)

			oldVersion++
		}
		if (oldVersion == 11L) {
			// A missing FavoriteLocation stops the migration with a named error instead of a bare
			// NullPointerException.
			val favoriteLocation = schema.get("FavoriteLocation")
					?: throw IllegalStateException("Migration failed to find 'FavoriteLocation'.")
			favoriteLocation
					.addField("lastUsage", Long::class.javaPrimitiveType!!, FieldAttribute.INDEXED)
					.addField("geohash", String::class.java, FieldAttribute.INDEXED)
			// Delete all non-favorite FavoriteLocation entries
			val unimportantLocations = realm.where("FavoriteLocation").equalTo("isFavorite", false).findAll()
			// Rows with isFavorite false are deleted inside the migration's write transaction, and
			// rows with true are kept.
			unimportantLocations.forEach { location -> location.deleteFromRealm() }
			oldVersion++
		}

		if (oldVersion == 12L){
			val smartMatchSchema = schema.get("SmartMatch")
			smartMatchSchema!!
					.addField("meetingId",Long::class.javaObjectType)
			oldVersion++
		}

		if(oldVersion == 13L) {
			val smartMatchSchema = schema.get("SmartMatch")
			smartMatchSchema!!
					.addField("proposedMeetingId",Long::class.javaObjectType)
			oldVersion++
		}

		if(oldVersion == 14L) {
			val receiptsSchema = schema.get("UnclassifiedReceipt")
			receiptsSchema!!
					.addField("created",String::class.java)
			oldVersion++
		}

		if(oldVersion == 15L) {
			val receiptUrlSchema = schema.get("UnclassifiedReceiptUrl")
			receiptUrlSchema!!
					.addField("receiptText",String::class.java)
			oldVersion++
		}

		if(oldVersion == 16L) {
			val userSchema = schema.get("User")
			userSchema!!
					.addField("logo",String::class.java)
			oldVersion++
		}

		if (oldVersion == 17L) {
			val currentTripSchema = schema.get("CurrentTrip")
			currentTripSchema!!
					.addField("voiceId", String::class.java)
					.addField("voiceClassification", Int::class.java)
			val tripSchema = schema.get("Trip")
			tripSchema!!
					.addField("audio", String::class.java)
			oldVersion++
		}

		if (oldVersion == 18L) {
			val briretoVoiceDeviceSchema = schema.create("BriretoVoiceDevice")
			val currentTripSchema = schema.get("CurrentTrip")
			val tripSchema = schema.get("Trip")
			val tripUnclassifiedSchema = schema.get("TripUnclassified")

			briretoVoiceDeviceSchema
					.addField("macAddress", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
					.addField("name", String::class.java, FieldAttribute.REQUIRED)

			// The hasField guards let this block work whether or not the version 17 fields already
			// exist. If CurrentTrip is missing, the safe call yields null, which is not false, so
			// nothing is added.
			if (currentTripSchema?.hasField("voiceId") == false) currentTripSchema.addField("voiceId", String::class.java)
			if (currentTripSchema?.hasField("voiceClassification") == false) currentTripSchema.addField("voiceClassification", Int::class.java)
			if (tripSchema?.hasField("audio") == false) tripSchema.addField("audio", String::class.java)
			// Unlike the lines above, this call has no hasField guard; it runs only when
			// TripUnclassified exists.
			tripUnclassifiedSchema?.addField("voiceId", String::class.java)

			oldVersion++
		}
		if (oldVersion == 19L){
			val briretoVoiceDeviceSchema = schema.get("BriretoVoiceDevice")
			// Boolean::class.java is the primitive boolean, so brokenBond cannot be null; the safe
			// call skips it when the device class is absent.
			briretoVoiceDeviceSchema?.addField("brokenBond",Boolean::class.java)
			oldVersion++
		}
		if (oldVersion == 20L){
			// The version is not incremented here because no block follows.
			val currentTripSchema = schema.get("CurrentTrip")
			currentTripSchema?.addField("description", String::class.java)
		}
	}
}
