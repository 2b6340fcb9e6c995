/*
 * Holds the debug switch and the two billing enums. Their ordinals are compared with the Market's
 * integer codes, so the constant order matters; the int lookups map out-of-range numbers to a
 * fallback, for example ResponseCode 7 to RESULT_ERROR and PurchaseState -1 to CANCELED.
 */
package com.zennobex.android.jgxcore;

public class Consts {
	public static final boolean DEBUG = false;

	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}
}
