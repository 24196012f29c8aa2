package org.fc.brewchain.peer.persist

import onight.tfw.outils.serialize.UUIDGenerator

//交易地址
case class FBOAddress(
    HEX_ADDRESS: String, //地址,以0X开头
    PKI: String, //pubkey 对应的HASH,不带YX开头
    PUB: String, //对外地址
    ALIAS: String, //地址别名
    TXID: String = null, //交易内容对应的TXID， 交易主键
    RPMD_HASH: String, //公钥做PADING后的HASH,不带YX开头
    PREV_TXID: String = "SYS", //一个地址有多个交易。使用链表形式把交易主键都串联起来
    ADDR_TYPE: String = "I", //地址类型，I=内部，U=用户钱包
    NEXT_SCRIPT_ID: String = null, //脚本地址
    EXT_COMMENTS: String = null, //附加字段。
    CREATE_TIME: String = null, //创建时间，内部时间，区块确定的时间
    UPDATE_TIME: String = null, //跟新时间，内部时间，区块确定的时间
    ADDRESS_ID: String = UUIDGenerator.generate(),
    BVERSION: String = "FBS",
    SUB_CHAIN_ID: String = "0" //子链ID，从0开始，最多64
    ) {

}
