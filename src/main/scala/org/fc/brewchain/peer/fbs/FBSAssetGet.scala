/*
 * Handles the LTX command: looks up a transaction id through FBSAssetProc.getAssetInfo and
 * rebuilds the original create request into a PRetGetTrans reply. The reply carries the request's
 * alias, metadata, trade number, signed code and co-signer inputs. An unknown txid yields code
 * "-601" and any other failure code "1". The finally block always hands the reply to the handler.
 */
package org.fc.brewchain.peer.fbs;

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import scala.collection.JavaConversions.asScalaBuffer
import onight.oapi.scala.commons.LService
import onight.oapi.scala.commons.PBUtils
import onight.oapi.scala.traits.OLog
import onight.tfw.async.CompleteHandler
import onight.tfw.otransio.api.PacketHelper
import onight.tfw.otransio.api.beans.FramePacket
import org.fc.brewchain.bcapi.exception.FBSException
import org.fc.brewchain.fbs.pbgens.Fbs.PFBSCommand
import org.fc.brewchain.fbs.pbgens.Fbs.PMTransInfo
import org.fc.brewchain.fbs.pbgens.Fbs.PRetGetTrans
import org.fc.brewchain.fbs.pbgens.Fbs.PSAssetCreate
import org.fc.brewchain.fbs.pbgens.Fbs.PSGetTrans

object FBSAssetGetService extends OLog with PBUtils with LService[PSGetTrans] {
  val exec =
    new ThreadPoolExecutor(
      10, // core pool size
      30, // max pool size
      60, // keep alive time
      TimeUnit.SECONDS,
      new LinkedBlockingQueue[Runnable]())

  //具体的执行逻辑
  override def onPBPacket(pack: FramePacket, pbo: PSGetTrans, handler: CompleteHandler) = {
    log.debug("onPBPacket::" + pbo);
    var ret = PRetGetTrans.newBuilder();
    try {
      // getAssetInfo returns null for an unknown txid; that is turned into an FBSException so it
      // takes the same path as other business errors.
      val blkinfo = FBSAssetProc.getAssetInfo(pbo.getBcTxid);
      if (blkinfo == null) {
        throw new FBSException("-601", "txid\u672a\u627e\u5230");
      }
      // Tuple slot 3 must hold the create request builder. A different type throws
      // ClassCastException and ends up as error code "1".
      val createInfo = blkinfo._3.asInstanceOf[PSAssetCreate.Builder]
      
      ret.setAlias(createInfo.getAlias)
      .setMetadata(createInfo.getMetadata)
      .setTradeNo(createInfo.getTradeNo)
      .setSignedCode(createInfo.getSignedCode)
      // Each co-signer address becomes one input entry, in request order.
      createInfo.getCoSignersList.foreach { signedAddr =>
        {
          ret.addInputs(PMTransInfo.newBuilder().setAddress(signedAddr))
        }
      }
      // Set last, so a reply with code "0" only comes after every field and input has been copied.
      ret.setErrCode("0")
        .setMsg("SUCCESS")
    } catch {
      case fbe: FBSException =>
        // clear discards fields copied before the failure, leaving only the error code and
        // message.
        ret.clear();
        ret.setErrCode(fbe.getRet_code).setMsg(fbe.getRet_message);
      case t: Throwable =>
        log.error("error:", t);
        ret.clear();
        ret.setErrCode("1").setMsg("txid\u9519\u8bef");
    } finally {
      handler.onFinished(PacketHelper.toPBReturn(pack, ret.build()));
    }
  }

  override def cmd: String = PFBSCommand.LTX.name();
}
