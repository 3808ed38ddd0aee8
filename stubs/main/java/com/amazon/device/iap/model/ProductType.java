package com.amazon.device.iap.model;

/**
 * Stand-in for Amazon in-app purchasing (a billing service, not rebuilt here): the kinds of products.
 */
public enum ProductType {
	CONSUMABLE, ENTITLED, SUBSCRIPTION
}
