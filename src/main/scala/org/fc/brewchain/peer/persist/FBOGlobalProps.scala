/*
 * Holds one keyed property record with its type, hash links, block heights, timestamps and a log
 * identifier.
 */
package org.fc.brewchain.peer.persist

import java.lang.Long

import onight.tfw.outils.serialize.UUIDGenerator

/**
 * The Long fields are boxed java.lang.Long values. LOG_UUID's default runs
 * UUIDGenerator.generate() on each construction that omits it. Unset String fields stay null.
 */
case class FBOGlobalProps(
    PROP_KEY: String = null,
    PROP_VALUE: String = null,
    MPT_TYPE: String = null,
    HASH_VALUE: String = null, //HASH
    TXID:String=null,
    PRE_HASH_VALUE: String = null, //父HASH
    BLOCK_HEIGHT: Long = 0L, //当前区块高度
    PREV_BLOCK_HEIGHT: Long = 0L, //前序区块高度
    CREATE_TIME: Long = 0L,
    UPDATE_TIME: Long = 0L,
    CONFIRM_TIME: Long = 0L,//当前区块确认时间
    LOG_UUID: String = UUIDGenerator.generate(), //交易唯一号
    BVERSION: String = "FBS" //字符版本
    )
