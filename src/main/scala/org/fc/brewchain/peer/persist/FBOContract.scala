package org.fc.brewchain.peer.persist

import onight.tfw.outils.serialize.UUIDGenerator;

//智能合约
case class FBOContract(
		OP_TYPE:String,
		CONDITION:String,//条件
		SCRIPTS:String,

		EXT_COMMENTS: String = null,
		FBC_FUND_ID: String = null,
		CONTRACT_ID:String = UUIDGenerator.generate) {
	
}
