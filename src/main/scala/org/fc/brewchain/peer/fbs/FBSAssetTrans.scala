/*
 * Handles the TRN command by passing the PSAssetTrans request to FBSAssetProc.transAsset and
 * returning its txid and raw body in a PRetAssetTrans. Business errors keep their own code and
 * message; anything else becomes code "1", and the reply is always sent in finally.
 */
package org.fc.brewchain.peer.fbs;

import onight.oapi.scala.commons.LService
import onight.oapi.scala.commons.PBUtils
import onight.oapi.scala.traits.OLog
import onight.tfw.async.CompleteHandler
import onight.tfw.otransio.api.PacketHelper
import onight.tfw.otransio.api.beans.FramePacket
import org.fc.brewchain.bcapi.exception.FBSException
import org.fc.brewchain.fbs.pbgens.Fbs.PFBSCommand
import org.fc.brewchain.fbs.pbgens.Fbs.PRetAssetTrans
import org.fc.brewchain.fbs.pbgens.Fbs.PSAssetTrans

object FBSAssetTransService extends OLog with PBUtils with LService[PSAssetTrans] {
  //具体的执行逻辑
  override def onPBPacket(pack: FramePacket, pbo: PSAssetTrans, handler: CompleteHandler) = {
    log.debug("onPBPacket::" + pbo);
    var ret = PRetAssetTrans.newBuilder();
    try {
      // transAsset returns a pair: the first element becomes the reply's txid, the second its raw
      // data.
      val (mptv_addr, txbody) = FBSAssetProc.transAsset(pbo);
      ret.setBcTxid(mptv_addr)
        .setErrCode("0")
        .setMsg("SUCCESS")
        .setRawData(txbody);

    } catch {
      case fbe: FBSException =>
        ret.clear();
        ret.setErrCode(fbe.getRet_code).setMsg(fbe.getRet_message);

      case t: Throwable =>
        log.error("error:", t);
        ret.clear();
        ret.setErrCode("1").setMsg("\u5931\u8d25\uff5e");
    } finally {
      handler.onFinished(PacketHelper.toPBReturn(pack, ret.build()));
    }
  }

  override def cmd: String = PFBSCommand.TRN.name();
}
