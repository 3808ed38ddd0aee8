package com.amazon.device.iap.model;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Stand-in for Amazon in-app purchasing (a billing service, not rebuilt here): a product's price in the player's marketplace.
 */
public final class Price {
	private final BigDecimal value;
	private final Currency currency;

	public Price(BigDecimal value, Currency currency) {
		this.value = value;
		this.currency = currency;
	}

	public BigDecimal getValue() {
		return value;
	}

	public Currency getCurrency() {
		return currency;
	}

	@Override
	public String toString() {
		return currency.getSymbol() + value.toPlainString();
	}
}
