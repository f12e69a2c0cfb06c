/*
 * Pair of outcome callbacks; the code comes first in dispatchStatus, while the data comes last in
 * dispatchResult.
 */
package com.netease.ca.transaction;

/**
 * Receives what a transaction reports: an error code or a result, each with the transaction type
 * and sequence id.
 */
public interface TransactionListener {
        void dispatchStatus(int code, int type, int sequenceId);

        void dispatchResult(int type, int sequenceId, Object data);
}
