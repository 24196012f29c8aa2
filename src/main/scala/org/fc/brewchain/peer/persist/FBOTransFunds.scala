/*
 * Immutable fund record for an address's transaction, with TRAN_DIR defaulting to "IN".
 */
package org.fc.brewchain.peer.persist

import onight.tfw.outils.serialize.UUIDGenerator

/**
 * Each construction that omits FUND_ID generates a fresh ID.
 */
case class FBOTransFunds(ADDRESS_ID: String, BC_PREV_TXID: String, TXID: String, TRAN_DIR: String = "IN", EXT_COMMENTS: String = null, TRANS_INFO_ID: String = null, FUND_ID: String = UUIDGenerator.generate())
