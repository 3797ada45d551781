/*
 * Describes store error codes. Each constant carries a numeric code, a retry limit and a flag for
 * whether to consume even though the error occurred. The Companion turns a raw code into a
 * constant and groups related failures. The instance methods build a title, a user message and a
 * support message from string resources through the static application context.
 */
package app.model3;

import kotlin.collections.CollectionsKt;

import java.util.List;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

public enum StoreErrorCode {
    /**
     * The fallback returned by fromValue. Its retry limit is -1, and it falls to the default
     * branch in each message method, so all its texts are empty strings.
     */
    UNKNOWN(-1, -1, true),
    /**
     * The two negative codes are the only ones that get the unsupported-SKU message instead of the
     * common one.
     */
    EMPTY_SKUS(-10101, 0, true),
    TOO_MANY_SKUS(-10102, 0, true),
    NOT_EXIST_ITEM(40400, 0, true),
    NOT_EXIST_TYPE(40401, 0, true),
    ALREADY_USED(40901, 0, true),
    CANCEL_PURCHASE(40902, 0, true),
    STATUS_RESERVATION(40903, 0, true),
    AUTH_PAYMENT_ERROR(40904, 3, true),
    FAILED(50000, 1, true),
    /**
     * These five are the only constants whose shouldConsumeWithError is false, and
     * isSameErrorGroup treats them as a single group.
     */
    FAILED_USER_UPDATE(50001, 3, false),
    FAILED_STAR_UPDATE(50002, 3, false),
    FAILED_ADD_TRANSACTION_ID(50003, 3, false),
    FAILED_SEND_SUPPORT_MESSAGE(50004, 3, false),
    FAILED_ADD_PURCHASED_TOKEN(50005, 3, false),
    FAILED_RECEIPT_VALIDATION(50030, 3, true),
    FAILED_GOOGLE_ACCESS(50031, 3, true);

    /**
     * The single shared instance through which the helpers are called, as in
     * StoreErrorCode.Companion.fromValue(code).
     */
    public static final Companion Companion = new Companion();

    private final int value;
    /**
     * The retry limit for this error: 0 for the negative and 40400 to 40903 codes, 1 for FAILED, 3
     * for AUTH_PAYMENT_ERROR and the 5xxxx failures, and -1 for UNKNOWN.
     */
    private final int maxRetryCount;
    private final boolean shouldConsumeWithError;

    StoreErrorCode(int value, int maxRetryCount, boolean shouldConsumeWithError) {
        this.value = value;
        this.maxRetryCount = maxRetryCount;
        this.shouldConsumeWithError = shouldConsumeWithError;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Scans values() in declaration order and stops at the first constant whose code equals
         * num. A null num never matches, so the loop runs to the end, where storeErrorCode is
         * reset to null. Without that reset it would still hold the last constant checked. For
         * example, 50031 returns FAILED_GOOGLE_ACCESS, while 12345 or null returns UNKNOWN.
         */
        public final StoreErrorCode fromValue(Integer num) {
            StoreErrorCode storeErrorCode;
            StoreErrorCode[] values = StoreErrorCode.values();
            int i = 0;
            while (true) {
                if (i >= values.length) {
                    storeErrorCode = null;
                    break;
                }
                storeErrorCode = values[i];
                int value = storeErrorCode.getValue();
                if (num != null && value == num.intValue()) {
                    break;
                }
                i++;
            }
            return storeErrorCode != null ? storeErrorCode : StoreErrorCode.UNKNOWN;
        }

        /**
         * Returns true only when both arguments are non-null and are either identical or both in
         * the five-code group. For example, FAILED_USER_UPDATE with FAILED_ADD_PURCHASED_TOKEN
         * gives true, FAILED with FAILED_USER_UPDATE gives false, and a null argument gives false.
         */
        public final boolean isSameErrorGroup(StoreErrorCode storeErrorCode, StoreErrorCode storeErrorCode2) {
            if (storeErrorCode != null && storeErrorCode2 != null) {
                if (storeErrorCode == storeErrorCode2) {
                    return true;
                }
                // This list is built anew on each call, and its five members are exactly the
                // constants whose shouldConsumeWithError is false.
                List<StoreErrorCode> listAsList = CollectionsKt.listOf(StoreErrorCode.FAILED_USER_UPDATE, StoreErrorCode.FAILED_STAR_UPDATE, StoreErrorCode.FAILED_ADD_TRANSACTION_ID, StoreErrorCode.FAILED_SEND_SUPPORT_MESSAGE, StoreErrorCode.FAILED_ADD_PURCHASED_TOKEN);
                if (listAsList.contains(storeErrorCode) && listAsList.contains(storeErrorCode2)) {
                    return true;
                }
            }
            return false;
        }
    }

    public final int getValue() {
        return this.value;
    }

    public final boolean getShouldConsumeWithError() {
        return this.shouldConsumeWithError;
    }

    /**
     * Only CANCEL_PURCHASE has its own title. ALREADY_USED and UNKNOWN reach the default branch
     * and get an empty string, and the other fourteen codes share the common error title.
     */
    public final String getErrorTitle() {
        switch (this) {
            case CANCEL_PURCHASE:
                String string = CustomApplication.appContext.getString(R.string.store_error_code_40902_title);
                return string;
            case STATUS_RESERVATION:
            case FAILED:
            case FAILED_USER_UPDATE:
            case FAILED_STAR_UPDATE:
            case FAILED_ADD_TRANSACTION_ID:
            case FAILED_SEND_SUPPORT_MESSAGE:
            case FAILED_ADD_PURCHASED_TOKEN:
            case EMPTY_SKUS:
            case TOO_MANY_SKUS:
            case NOT_EXIST_ITEM:
            case NOT_EXIST_TYPE:
            case AUTH_PAYMENT_ERROR:
            case FAILED_GOOGLE_ACCESS:
            case FAILED_RECEIPT_VALIDATION:
                String string2 = CustomApplication.appContext.getString(R.string.dialog_common_title_err);
                return string2;
            default:
                return "";
        }
    }

    /**
     * ALREADY_USED and UNKNOWN give an empty string. The common and unsupported-SKU messages take
     * the numeric code as a format argument, so FAILED yields the common message formatted with
     * 50000.
     */
    public final String getErrorMessage() {
        switch (this) {
            case ALREADY_USED:
                return "";
            case CANCEL_PURCHASE:
                String string = CustomApplication.appContext.getString(R.string.store_error_code_40902_message);
                return string;
            case STATUS_RESERVATION:
            case FAILED:
            case FAILED_USER_UPDATE:
            case FAILED_STAR_UPDATE:
            case FAILED_ADD_TRANSACTION_ID:
            case FAILED_SEND_SUPPORT_MESSAGE:
            case FAILED_ADD_PURCHASED_TOKEN:
            case FAILED_GOOGLE_ACCESS:
            case FAILED_RECEIPT_VALIDATION:
            case NOT_EXIST_ITEM:
            case NOT_EXIST_TYPE:
            case AUTH_PAYMENT_ERROR:
                String string2 = CustomApplication.appContext.getString(R.string.store_error_code_common_message, Integer.valueOf(this.value));
                return string2;
            case EMPTY_SKUS:
            case TOO_MANY_SKUS:
                String string3 = CustomApplication.appContext.getString(R.string.store_error_code_unsupported_sku_message, Integer.valueOf(this.value));
                return string3;
            default:
                return "";
        }
    }

    /**
     * Works like getErrorMessage, but i is passed as a second format argument to the common
     * support message. The SKU variant uses only the code and ignores i, and ALREADY_USED,
     * CANCEL_PURCHASE and UNKNOWN return an empty string.
     */
    public final String getErrorMessageToSupport(int i) {
        switch (this) {
            case ALREADY_USED:
            case CANCEL_PURCHASE:
                return "";
            case STATUS_RESERVATION:
            case FAILED:
            case FAILED_USER_UPDATE:
            case FAILED_STAR_UPDATE:
            case FAILED_ADD_TRANSACTION_ID:
            case FAILED_SEND_SUPPORT_MESSAGE:
            case FAILED_ADD_PURCHASED_TOKEN:
            case NOT_EXIST_ITEM:
            case NOT_EXIST_TYPE:
            case AUTH_PAYMENT_ERROR:
            case FAILED_GOOGLE_ACCESS:
            case FAILED_RECEIPT_VALIDATION:
                String string = CustomApplication.appContext.getString(R.string.store_error_code_common_message_to_support, Integer.valueOf(this.value), Integer.valueOf(i));
                return string;
            case EMPTY_SKUS:
            case TOO_MANY_SKUS:
                String string2 = CustomApplication.appContext.getString(R.string.store_error_code_unsupported_sku_message_to_support, Integer.valueOf(this.value));
                return string2;
            default:
                return "";
        }
    }

    public final int getMaxRetryCount() {
        return this.maxRetryCount;
    }
}
