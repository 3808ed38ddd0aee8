package com.amazon.device.iap.model;

/**
 * Stand-in for Amazon in-app purchasing (a billing service, not rebuilt here): how the game fulfilled a purchase.
 */
public enum FulfillmentResult {
	FULFILLED
}
