package com.amazon.device.iap.model;

/**
 * Stand-in for Amazon in-app purchasing (a billing service, not rebuilt here): the answer to a purchase request.
 */
public final class PurchaseResponse {
	public enum RequestStatus {
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED
	}

	private final RequestId requestId;
	private final RequestStatus requestStatus;
	private final Receipt receipt;

	public PurchaseResponse(RequestId requestId, RequestStatus requestStatus, Receipt receipt) {
		this.requestId = requestId;
		this.requestStatus = requestStatus;
		this.receipt = receipt;
	}

	public RequestId getRequestId() {
		return requestId;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}

	public Receipt getReceipt() {
		return receipt;
	}
}
