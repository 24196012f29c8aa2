/*
 * Handles the NEW command: builds an asset from a PSAssetCreate request and answers with a
 * PRetAssetCreate. onPBPacket checks the co-signers, prepares a fixed FBC fund record and copies
 * the request into a builder, with a freshly coded fund when one is given. It then calls
 * FBSAssetProc.createAsset and fills the reply with the resulting txid and serialized asset. Every
 * outcome, success or error, reaches the caller through handler.onFinished in the finally block.
 */
package org.fc.brewchain.peer.fbs;

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import scala.collection.JavaConversions.asScalaBuffer
import org.apache.commons.lang3.StringUtils
import onight.oapi.scala.commons.LService
import onight.oapi.scala.commons.PBUtils
import onight.oapi.scala.traits.OLog
import onight.tfw.async.CompleteHandler
import onight.tfw.otransio.api.PacketHelper
import onight.tfw.otransio.api.beans.FramePacket
import org.fc.brewchain.bcapi.exception.FBSException
import org.fc.brewchain.fbs.pbgens.Fbs.DigitMoneyType
import org.fc.brewchain.fbs.pbgens.Fbs.PFBSCommand
import org.fc.brewchain.fbs.pbgens.Fbs.PMAssetInfo
import org.fc.brewchain.fbs.pbgens.Fbs.PMFundInfo
import org.fc.brewchain.fbs.pbgens.Fbs.PRetAssetCreate
import org.fc.brewchain.fbs.pbgens.Fbs.PSAssetCreate
import java.util.HashSet
import onight.tfw.outils.serialize.UUIDGenerator

object FBSAssetCreateService extends OLog with PBUtils with LService[PSAssetCreate] {
  val exec =
    new ThreadPoolExecutor(
      10, // core pool size
      30, // max pool size
      60, // keep alive time
      TimeUnit.SECONDS,
      new LinkedBlockingQueue[Runnable]())

  //具体的执行逻辑
  override def onPBPacket(pack: FramePacket, pbo: PSAssetCreate, handler: CompleteHandler) = {
    log.debug("onPBPacket::" + pbo);
    var ret = PRetAssetCreate.newBuilder();
    try {

      def doSaveTx =
        {
          var fbc_funds = PMFundInfo.newBuilder()
          // Every co-signer hex address must resolve to a known asset; the first miss throws code
          // "1" before any asset is created.
          val addrs = pbo.getCoSignersList().map {
            f =>
              val boaddr = FBSAssetProc.getAsset(f.getHexAddr);
              if (boaddr == null) {
                throw new FBSException("1", "\u7528\u6237\u8d44\u4ea7\u672a\u627e\u5230");
              }
              boaddr._3.getAddress
          }

          // Second argument to createAsset: an FBC fund entry under the request alias with a count
          // of 1000.
          fbc_funds.setAlias(pbo.getAlias).setCount(1000l).setDmt(DigitMoneyType.FBC);

          val fundmap = new HashSet[String]()

          var createInfo = pbo.toBuilder();
          // pbo is left as received; only the builder copy gets the fund with its new unique code.
          // A fund alias of "default" is refused with code "99".
          if (pbo.hasFund()) {
            var cdif = pbo.getFund.toBuilder()
            if (StringUtils.equals("default", cdif.getAlias)) {
              throw new FBSException("99", "\u4e0d\u5141\u8bb8\u7cfb\u7edf\u8d44\u4ea7");
            }
            if (fundmap.contains(cdif.getAlias)) {
              throw new FBSException("2", "\u4e0d\u5141\u8bb8\u521b\u5efa\u76f8\u540c\u522b\u540d\u8d44\u4ea7");
            }
            fundmap.add(cdif.getAlias)
            cdif.setUniCode(UUIDGenerator.generate())
            createInfo.setFund(cdif)

          }
          val assetinfo = FBSAssetProc.createAsset(createInfo, fbc_funds.build(),
            null);

          // createAsset's result must be a PMAssetInfo.Builder; any other type fails the cast and
          // is reported as code "1".
          ret.setAsset(assetinfo.asInstanceOf[PMAssetInfo.Builder]);
          ret.setBcTxid(assetinfo.getBcTxid)
            .setErrCode("0")
            .setMsg("SUCCESS")
            .setRawData(DBHelper.toBString(assetinfo));
        }
      doSaveTx;
    } catch {
      case fbe: FBSException =>
        // clear drops any fields set before the failure, so the reply carries only the error code
        // and message.
        ret.clear();
        ret.setErrCode(fbe.getRet_code).setMsg(fbe.getRet_message);
      case t: Throwable =>
        log.error("error:", t);
        ret.clear();
        ret.setErrCode("1").setMsg("\u521b\u5efa\u5931\u8d25\uff5e");
    } finally {
      handler.onFinished(PacketHelper.toPBReturn(pack, ret.build()));
    }
  }

  override def cmd: String = PFBSCommand.NEW.name();
}
