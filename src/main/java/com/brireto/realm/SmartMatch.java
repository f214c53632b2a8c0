/*
 * A Realm-stored match that links a bank transaction, a receipt, or both with a category, a
 * business, tax amounts and who/location details. The nested Gson deserializer writes an id and a
 * date into the incoming JSON tree, then lets plain Gson fill the fields. Static helpers turn a
 * match into a HashMap, an outgoing JSON payload, or a new Expense. Several getters fall back to
 * the linked transaction when the match's own value is missing. Other methods read and write
 * fields only through the realmGet$/realmSet$ accessors, which a Realm proxy subclass overrides.
 */
package com.brireto.realm;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.brireto.library.Utils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.com_brireto_realm_SmartMatchRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@RealmClass
public class SmartMatch implements RealmModel, HasFlags, com_brireto_realm_SmartMatchRealmProxyInterface {
	static public class SmartMatchTypeAdapter implements JsonDeserializer<SmartMatch> {
		/**
		 * Adds "date" only when the JSON lacks one. A non-null transaction supplies its post_date.
		 * Otherwise the receipt supplies its non-empty date, or failing that its created value.
		 * When the transaction is absent or null, a "receipt" object must be present. If the
		 * receipt has neither a usable date nor created, no date is added.
		 */
		private static void setDate(JsonObject jsonObject, String transaction) {
			// Already has a date.
			if (jsonObject.has("date"))
				return;

			if (!jsonObject.has(transaction) || jsonObject.get(transaction).isJsonNull()) {
				// First check if we have an non-blank receipt date
				JsonObject jsonReceiptObject = jsonObject.get("receipt").getAsJsonObject();
				// An empty receipt date counts as missing, so the code falls through to the
				// created value instead of storing "".
				if (jsonReceiptObject.get("date") != null && !jsonReceiptObject.get("date").isJsonNull() && !jsonReceiptObject.get("date").getAsString().isEmpty()) {
					jsonObject.addProperty("date", jsonReceiptObject.get("date").getAsString());
					return;
				} else if (jsonReceiptObject.has("created")) {
					// Fall back to the receipt's creation date
					jsonObject.addProperty("date", jsonReceiptObject.get("created").getAsString());
					return;
				}
			} else {
				// The transaction wins over the receipt, and its post_date must be present.
				jsonObject.addProperty("date", jsonObject.get(transaction).getAsJsonObject().get("post_date").getAsString());
			}
		}

		/**
		 * Example: transaction id 21 gives 21 << 1 = 42, while a receipt-only match with receipt
		 * id 21 gives (21 << 1) | 1 = 43.
		 */
		private static void setId(JsonObject jsonObject, String transaction) {
			// Already has an id.
			if (jsonObject.has("id"))
				return;

			if (!jsonObject.has(transaction) || jsonObject.get(transaction).isJsonNull()) {
				// Receipt-only matches get odd ids, transaction matches even ones, so they never collide
				jsonObject.addProperty("id", (jsonObject.get("receipt").getAsJsonObject().get("id").getAsLong() << 1) | 1);
			} else
				jsonObject.addProperty("id", jsonObject.get(transaction).getAsJsonObject().get("id").getAsLong() << 1);
		}

		/**
		 * Edits the caller's JSON tree in place before parsing. A null element yields a new
		 * SmartMatch holding only the constructor defaults.
		 */
		@Override
		public SmartMatch deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
			if (element != null) {
				JsonObject jsonObject = element.getAsJsonObject();

				// Set an 'id' and a 'date' in the json tree prior to GSON parsing.
				setId(jsonObject, "transaction");
				setDate(jsonObject, "transaction");

				// A fresh Gson has no adapter registered for SmartMatch, so it maps fields
				// reflectively instead of calling back into this deserializer.
				return new Gson().fromJson(jsonObject, SmartMatch.class);
			} else
				return new SmartMatch();
		}
	}

	/**
	 * When the JSON has no id, the adapter's setId derives one.
	 */
	@PrimaryKey
	private long id; // The lowest bit tells receipt-only matches from transaction matches.
	private int flags;
	private Category category;
	private Transaction transaction;
	private UnclassifiedReceipt receipt;
	@SerializedName("possible_receipts")
	private RealmList<UnclassifiedReceipt> possibleReceipts;
	private String who;
	private String location;
	private Business business;
	/**
	 * Realm does not persist this field. It holds a total typed as text, which toJsonObject sends
	 * as transaction_total only when no transaction is linked.
	 */
	@Ignore
	String total = "";
	private double pst;
	private double hst;
	private double gst;
	private boolean personal;
	/**
	 * Raw server date string. getDate parses it, and an empty string means no date.
	 */
	private String date;

	private String description;

	/**
	 * Nullable, so an unset meeting is stored and sent as null rather than 0.
	 */
	private Long meetingId;

	private Long proposedMeetingId;

	/**
	 * A managed proxy needs its object context injected before the realmSet$ calls below. Those
	 * calls then go through the proxy. who, location and date default to "" so string checks see
	 * no null. description defaults to null so descriptionString falls back to the transaction.
	 */
	public SmartMatch() {
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
		realmSet$possibleReceipts(new RealmList<>());
		realmSet$who("");
		realmSet$location("");
		realmSet$pst(0.0);
		realmSet$hst(0.0);
		realmSet$gst(0.0);
		realmSet$date("");
		realmSet$description(null);
		realmSet$meetingId(null);
		realmSet$proposedMeetingId(null);
	}

	public long getId() {
		return realmGet$id();
	}

	public void setId(long id) {
		this.realmSet$id(id);
	}

	/**
	 * Nested transaction, receipt and category maps come from each type's own helper, or null when
	 * absent. The category goes through getCategory, so a match without its own category inherits
	 * the transaction's. The possible receipts are put in as the list itself, not converted.
	 */
	static public HashMap<String, Object> createHashMap(SmartMatch smartMatch) {
		HashMap<String, Object> contentValues = new HashMap<>();
		HashMap transaction = smartMatch.realmGet$transaction() != null ? Transaction.createHashMap(smartMatch.realmGet$transaction()) : null;
		HashMap receipt = smartMatch.realmGet$receipt() != null ? UnclassifiedReceipt.createHashMap(smartMatch.realmGet$receipt()) : null;
		HashMap category = smartMatch.getCategory() != null ? Category.toHashMap(smartMatch.getCategory()) : null;

		contentValues.put("id", smartMatch.getId());
		contentValues.put("total", smartMatch.getTotal());
		contentValues.put("location", smartMatch.getLocation());
		contentValues.put("category", category);
		contentValues.put("transaction", transaction);
		contentValues.put("description", smartMatch.descriptionString());
		contentValues.put("receipt", receipt);
		contentValues.put("possible_receipts", smartMatch.getPossibleReceipts());
		contentValues.put("business", Business.toHashMap(smartMatch.realmGet$business()));
		contentValues.put("who", smartMatch.realmGet$who());
		contentValues.put("meeting_id", smartMatch.realmGet$meetingId());
		contentValues.put("proposed_meeting_id", smartMatch.realmGet$proposedMeetingId());

		return contentValues;
	}

	/**
	 * Builds the upload payload, referring to linked objects by id. who is sent only when needsWho
	 * says the category requires it. A linked transaction is sent as transaction_id. Without one,
	 * a non-empty total is sent as transaction_total instead.
	 */
	static public JsonObject toJsonObject(SmartMatch smartMatch) {
		JsonObject jsonObject = new JsonObject();
		if (smartMatch.getReceipt() != null)
			jsonObject.addProperty("receipt_id", smartMatch.getReceipt().getId());

		String description = smartMatch.descriptionString();

		if (smartMatch.needsWho()) {
			jsonObject.addProperty("who", smartMatch.getWho());
		}

		if (smartMatch.getTransaction() != null)
			jsonObject.addProperty("transaction_id", smartMatch.getTransaction().getId());
		else if (!smartMatch.getTotal().isEmpty())
			jsonObject.addProperty("transaction_total", smartMatch.getTotal());
		if (smartMatch.getCategory() != null) {
			jsonObject.addProperty("category", smartMatch.getCategory().getId());
		}
		jsonObject.addProperty("location", smartMatch.getLocation());
		jsonObject.addProperty("personal", smartMatch.isPersonal());
		jsonObject.addProperty("description", description);
		// A business must be set before calling, since its id is read with no null check.
		jsonObject.addProperty("business", smartMatch.getBusiness().getId());
		jsonObject.addProperty("meeting_id", smartMatch.realmGet$meetingId());
		jsonObject.addProperty("proposed_meeting_id", smartMatch.realmGet$proposedMeetingId());
		jsonObject.addProperty("hst", smartMatch.realmGet$hst());
		jsonObject.addProperty("gst", smartMatch.realmGet$gst());
		jsonObject.addProperty("pst", smartMatch.realmGet$pst());

		return jsonObject;
	}

	/**
	 * Copies the match into a new Expense. The business and category pass through
	 * RealmUtils.getUnmanaged with the given realm. The total is set only when a transaction is
	 * linked.
	 */
	static public Expense createExpense(Realm realm, SmartMatch smartmatch) {
		Expense expense = new Expense();
		expense.setWho(smartmatch.realmGet$who());
		expense.setBusiness_obj(RealmUtils.getUnmanaged(realm, smartmatch.realmGet$business()));
		expense.setLocation(smartmatch.realmGet$location());

		if (smartmatch.realmGet$transaction() != null) {
			// Absolute value, so a transaction total of -12.50 becomes an expense total of 12.50.
			// The tax amounts below are treated the same way.
			expense.setTotal(Math.abs(smartmatch.realmGet$transaction().getTotal()));
		}
		if (smartmatch.getCategory() != null)
			expense.setCategory_obj(RealmUtils.getUnmanaged(realm, smartmatch.getCategory()));

		try {
			expense.setPst(Math.abs(smartmatch.realmGet$pst()));
			expense.setGst(Math.abs(smartmatch.realmGet$gst()));
			expense.setHst(Math.abs(smartmatch.realmGet$hst()));
		} catch (NumberFormatException err) {
			err.printStackTrace();
		}

		// The receipt becomes a one-element list holding a new Receipt, with the image URL stored
		// as its path.
		if (smartmatch.realmGet$receipt() != null) {
			Receipt localReceipt = new Receipt();
			localReceipt.setType(smartmatch.realmGet$receipt().getType());
			localReceipt.setPath(smartmatch.realmGet$receipt().getImageUrl());

			RealmList<Receipt> receiptList = new RealmList<>();

			receiptList.add(localReceipt);
			expense.setReceipt_objs(receiptList);
		}

		return expense;
	}

	/**
	 * The match's own category wins. Without one, the linked transaction's category is used. The
	 * result is null when neither exists.
	 */
	public Category getCategory() {
		return realmGet$category() == null && realmGet$transaction() != null ? realmGet$transaction().getCategoryObj() : realmGet$category();
	}

	public void setCategory(Category category) {
		this.realmSet$category(category);
	}

	@Override
	public int getFlags() {
		return realmGet$flags();
	}

	@Override
	public void setFlags(int flags) {
		this.realmSet$flags(flags);
	}

	public Transaction getTransaction() {
		return realmGet$transaction();
	}

	public void setTransaction(Transaction transaction) {
		this.realmSet$transaction(transaction);
	}

	public UnclassifiedReceipt getReceipt() {
		return realmGet$receipt();
	}

	public void setReceipt(UnclassifiedReceipt receipt) {
		this.realmSet$receipt(receipt);
	}

	public List<UnclassifiedReceipt> getPossibleReceipts() {
		return realmGet$possibleReceipts();
	}

	public void setPossibleReceipts(RealmList<UnclassifiedReceipt> possibleReceipts) {
		this.realmSet$possibleReceipts(possibleReceipts);
	}

	public String getWho() {
		return realmGet$who();
	}

	public void setWho(String who) {
		this.realmSet$who(who);
	}

	/**
	 * Returns the match's own location when it is non-empty. Otherwise it returns the
	 * transaction's vendor. With no transaction, it returns the stored value, which may be "" or
	 * null.
	 */
	public String getLocation() {
		if (realmGet$location() != null && !realmGet$location().isEmpty())
			return realmGet$location();
		else if (getTransaction() != null)
			return getTransaction().getVendor();
		return realmGet$location();
	}

	public void setLocation(String location) {
		this.realmSet$location(location);
	}

	public Business getBusiness() {
		return realmGet$business();
	}

	public void setBusiness(Business business) {
		this.realmSet$business(business);
	}

	public double getPst() {
		return realmGet$pst();
	}

	public void setPst(double pst) {
		this.realmSet$pst(pst);
	}

	public double getHst() {
		return realmGet$hst();
	}

	public void setHst(double hst) {
		this.realmSet$hst(hst);
	}

	public double getGst() {
		return realmGet$gst();
	}

	public void setGst(double gst) {
		this.realmSet$gst(gst);
	}

	public boolean isPersonal() {
		return realmGet$personal();
	}

	public void setPersonal(boolean personal) {
		this.realmSet$personal(personal);
	}

	public String getDescription() {
		return realmGet$description();
	}

	public void setDescription(String description) {
		this.realmSet$description(description);
	}

	/**
	 * Returns null for a null or empty date string, so callers must handle null.
	 */
	public Date getDate() {
		if (realmGet$date() != null && !realmGet$date().isEmpty())
			return Utils.dateFromServerString(realmGet$date());
		return null;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	/**
	 * Two matches are equal when sameContents holds for them.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof SmartMatch)) return false;

		SmartMatch that = (SmartMatch) o;

		return sameContents(that);
	}

	/**
	 * Compares linked business, transaction and receipt by id, with both-null counting as equal.
	 * who is compared with equals, and the three taxes with exact double ==. id, category,
	 * location, description, date, flags and meeting ids are not compared, so matches differing
	 * only in those count as equal.
	 */
	public boolean sameContents(SmartMatch other) {
		boolean businessEquality = (realmGet$business() == null && other.realmGet$business() == null) ||
				(realmGet$business() != null && (other.realmGet$business() != null) && (realmGet$business().getId() == other.realmGet$business().getId()));

		boolean transactionEquality = (realmGet$transaction() == null && other.realmGet$transaction() == null) ||
				(realmGet$transaction() != null && (other.realmGet$transaction() != null) && (realmGet$transaction().getId() == other.realmGet$transaction().getId()));

		boolean receiptEquality = (realmGet$receipt() == null && other.realmGet$receipt() == null) ||
				(realmGet$receipt() != null && (other.realmGet$receipt() != null) && (realmGet$receipt().getId() == other.realmGet$receipt().getId()));

		return businessEquality &&
				transactionEquality &&
				receiptEquality &&
				(realmGet$who() == null ? other.realmGet$who() == null : realmGet$who().equals(other.realmGet$who())) &&
				realmGet$pst() == other.realmGet$pst() &&
				realmGet$hst() == other.realmGet$hst() &&
				realmGet$gst() == other.realmGet$gst();
	}

	public Long getMeetingId() {
		return realmGet$meetingId();
	}

	public void setMeetingId(Long meetingId) {
		realmSet$meetingId(meetingId);
	}

	public Long getProposedMeetingId() {
		return realmGet$proposedMeetingId();
	}

	public void setProposedMeetingId(Long proposedMeetingId) {
		realmSet$proposedMeetingId(proposedMeetingId);
	}

	/**
	 * A non-null own description is returned even when empty. Otherwise the transaction's
	 * description is used, and "" when there is none.
	 */
	public String descriptionString() {
		if (realmGet$description() != null)
			return realmGet$description();
		else return realmGet$transaction() != null && realmGet$transaction().getDescription() != null ? realmGet$transaction().getDescription() : "";
	}

	// Meals and entertainment need a "who" field
	public boolean needsWho() {
		// Checks the match's own category first and ignores the transaction's category whenever
		// the match has one. This gives the same choice as getCategory.
		if (realmGet$category() != null)
			return Category.isMealsOrEntertainment(realmGet$category());
		else
			return realmGet$transaction() != null && realmGet$transaction().getCategoryObj() != null && Category.isMealsOrEntertainment(realmGet$transaction().getCategoryObj());
	}

	/**
	 * Returns false in every case, so no match asks for a description.
	 */
	public boolean needsDescription() {
		return false;
	}

	/**
	 * Looks only at the transaction's vendor, not at the match's own location. A vendor is needed
	 * when no transaction is linked or its vendor is null or empty.
	 */
	public boolean needsVendor() {
		return getTransaction() == null || getTransaction().getVendor() == null || getTransaction().getVendor().isEmpty();
	}

	/**
	 * On an unmanaged instance these accessors touch the fields directly. A Realm proxy overrides
	 * them to read and write the stored object.
	 */
	@Override
	public long realmGet$id() {
		return id;
	}

	@Override
	public void realmSet$id(long value) {
		id = value;
	}

	@Override
	public int realmGet$flags() {
		return flags;
	}

	@Override
	public void realmSet$flags(int value) {
		flags = value;
	}

	@Override
	public Category realmGet$category() {
		return category;
	}

	@Override
	public void realmSet$category(Category value) {
		category = value;
	}

	@Override
	public Transaction realmGet$transaction() {
		return transaction;
	}

	@Override
	public void realmSet$transaction(Transaction value) {
		transaction = value;
	}

	@Override
	public UnclassifiedReceipt realmGet$receipt() {
		return receipt;
	}

	@Override
	public void realmSet$receipt(UnclassifiedReceipt value) {
		receipt = value;
	}

	@Override
	public RealmList realmGet$possibleReceipts() {
		return possibleReceipts;
	}

	@Override
	public void realmSet$possibleReceipts(RealmList value) {
		possibleReceipts = value;
	}

	@Override
	public String realmGet$who() {
		return who;
	}

	@Override
	public void realmSet$who(String value) {
		who = value;
	}

	@Override
	public String realmGet$location() {
		return location;
	}

	@Override
	public void realmSet$location(String value) {
		location = value;
	}

	@Override
	public Business realmGet$business() {
		return business;
	}

	@Override
	public void realmSet$business(Business value) {
		business = value;
	}

	@Override
	public double realmGet$pst() {
		return pst;
	}

	@Override
	public void realmSet$pst(double value) {
		pst = value;
	}

	@Override
	public double realmGet$hst() {
		return hst;
	}

	@Override
	public void realmSet$hst(double value) {
		hst = value;
	}

	@Override
	public double realmGet$gst() {
		return gst;
	}

	@Override
	public void realmSet$gst(double value) {
		gst = value;
	}

	@Override
	public boolean realmGet$personal() {
		return personal;
	}

	@Override
	public void realmSet$personal(boolean value) {
		personal = value;
	}

	@Override
	public String realmGet$date() {
		return date;
	}

	@Override
	public void realmSet$date(String value) {
		date = value;
	}

	@Override
	public String realmGet$description() {
		return description;
	}

	@Override
	public void realmSet$description(String value) {
		description = value;
	}

	@Override
	public Long realmGet$meetingId() {
		return meetingId;
	}

	@Override
	public void realmSet$meetingId(Long value) {
		meetingId = value;
	}

	@Override
	public Long realmGet$proposedMeetingId() {
		return proposedMeetingId;
	}

	@Override
	public void realmSet$proposedMeetingId(Long value) {
		proposedMeetingId = value;
	}

}
