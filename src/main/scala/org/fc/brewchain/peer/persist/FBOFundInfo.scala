/*
 * Holds one fund record as an immutable case class whose fields all have defaults, so callers name
 * only the fields that differ.
 */
package org.fc.brewchain.peer.persist

import onight.tfw.outils.serialize.UUIDGenerator

/**
 * Each construction that omits FUND_ID calls UUIDGenerator.generate() again, while copy() keeps
 * the existing FUND_ID; ADDRESS_ID and ASSET_ID default to null.
 */
case class FBOFundInfo(

    AMOUNT: Double = 0D,
    COUNT: java.lang.Long = 0L,
    TOTAL_FEE: Double = 0,
    NET_FEE: Double = 0,
    DISCOUNT: Double = 0,

    UNI_CODE: String = "FBS",
    ALIAS: String = "fbc",
    GENIS_ADDRESS: String = "finchain",
    GENIS_ORG: String = "finchain",
    FBC_COUNT: java.lang.Long = 0L,
    DMT: String = "0",
    COLORED_BTC: Double = 0, //折算的btc 价值等同的比特币
    COLORED_ETH: Double = 0, //折算的eth
    COLORED_XRP: Double = 0, //折算的xrp

    ADDRESS_ID: String = null, //账户ID

    ASSET_ID: String = null, //资产ID
    FUND_ID: String = UUIDGenerator.generate());
