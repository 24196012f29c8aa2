package org.fc.brewchain.peer.persist

import onight.tfw.outils.serialize.UUIDGenerator;

//asset
case class FBOAssetInfo(
	ADDRESS_ID:String,//address_id
	BC_TXID:String,
	ALIAS:String,//name
	EXT_COMMENTS: String = null,
	FBC_FUND_ID: String = null,
	ASSET_ID:String = UUIDGenerator.generate) {
	
}
