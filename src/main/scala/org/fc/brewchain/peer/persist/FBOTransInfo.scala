/*
 * Immutable transaction-info record whose TRAN_DIR also defaults to "IN".
 */
package org.fc.brewchain.peer.persist

import onight.tfw.outils.serialize.UUIDGenerator

/**
 * Omitting TRANS_INFO_ID generates a new ID, but copy() keeps the current one.
 */
case class FBOTransInfo(ADDRESS_ID: String, BC_PREV_TXID: String, TXID: String, TRAN_DIR: String = "IN", EXT_COMMENTS: String = null, FBC_FUND_ID: String = null, TRANS_INFO_ID: String = UUIDGenerator.generate())
