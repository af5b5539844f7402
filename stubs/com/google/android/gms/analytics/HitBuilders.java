/*
 * Stand-in for Google Analytics v4 (play-services-analytics), which does not run beside the newer
 * play-services libraries here (see README): builders of hits, each a map of Measurement Protocol
 * parameters ("&t" the hit type; an unset or null field is left out).
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Each builder fixes its hit type in its constructor, and each chained setter fills one parameter.
 * Unlike Google Analytics v4, whose builders also take custom dimensions and metrics, products,
 * promotions and new-session or non-interaction flags, these builders take only the fields below.
 */
public class HitBuilders {
	protected static class HitBuilder<T extends HitBuilder<T>> {
		private final Map<String, String> mParams = new HashMap<String, String>();

		protected HitBuilder(final String hitType) {
			mParams.put("&t", hitType);
		}

		@SuppressWarnings("unchecked")
		public final T set(final String name, final String value) {
			if (value == null) {
				mParams.remove(name);
			} else {
				mParams.put(name, value);
			}
			return (T) this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(mParams);
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			super("event");
		}

		public EventBuilder setCategory(final String category) {
			return set("&ec", category);
		}

		public EventBuilder setAction(final String action) {
			return set("&ea", action);
		}

		public EventBuilder setLabel(final String label) {
			return set("&el", label);
		}

		public EventBuilder setValue(final long value) {
			return set("&ev", Long.toString(value));
		}
	}

	public static class TimingBuilder extends HitBuilder<TimingBuilder> {
		public TimingBuilder() {
			super("timing");
		}

		public TimingBuilder setCategory(final String category) {
			return set("&utc", category);
		}

		public TimingBuilder setVariable(final String variable) {
			return set("&utv", variable);
		}

		public TimingBuilder setLabel(final String label) {
			return set("&utl", label);
		}

		public TimingBuilder setValue(final long milliseconds) {
			return set("&utt", Long.toString(milliseconds));
		}
	}

	/** A screen view; the screen is the tracker's screen name. */
	public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
		public AppViewBuilder() {
			super("screenview");
		}
	}

	public static class TransactionBuilder extends HitBuilder<TransactionBuilder> {
		public TransactionBuilder() {
			super("transaction");
		}

		public TransactionBuilder setTransactionId(final String id) {
			return set("&ti", id);
		}

		public TransactionBuilder setAffiliation(final String affiliation) {
			return set("&ta", affiliation);
		}

		public TransactionBuilder setRevenue(final double revenue) {
			return set("&tr", Double.toString(revenue));
		}

		public TransactionBuilder setTax(final double tax) {
			return set("&tt", Double.toString(tax));
		}

		public TransactionBuilder setShipping(final double shipping) {
			return set("&ts", Double.toString(shipping));
		}

		public TransactionBuilder setCurrencyCode(final String currencyCode) {
			return set("&cu", currencyCode);
		}
	}

	public static class ItemBuilder extends HitBuilder<ItemBuilder> {
		public ItemBuilder() {
			super("item");
		}

		public ItemBuilder setTransactionId(final String id) {
			return set("&ti", id);
		}

		public ItemBuilder setName(final String name) {
			return set("&in", name);
		}

		public ItemBuilder setSku(final String sku) {
			return set("&ic", sku);
		}

		public ItemBuilder setPrice(final double price) {
			return set("&ip", Double.toString(price));
		}

		public ItemBuilder setCurrencyCode(final String currencyCode) {
			return set("&cu", currencyCode);
		}

		public ItemBuilder setQuantity(final long quantity) {
			return set("&iq", Long.toString(quantity));
		}
	}
}
