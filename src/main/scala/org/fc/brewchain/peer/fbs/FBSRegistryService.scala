/*
 * Registers a user by creating key pairs, addresses and an initial FBC asset, and returns them in
 * a PRetRegistry reply. The user id key is reserved first unless the packet's skip_user_id
 * property is "true". Next it makes a default key pair and stores the user's record under its
 * address. It builds an FBC fund signed by that address, then adds extra numbered addresses. Any
 * exception clears the reply and sets an error code, and the reply is sent through the handler on
 * every path.
 */
package org.fc.brewchain.peer.fbs

import org.apache.commons.lang3.StringUtils
import org.fc.brewchain.peer.Daos
import org.fc.brewchain.bcapi.crypto.EncHelper
import org.fc.brewchain.bcapi.exception.FBSException
import org.fc.brewchain.fbs.pbgens.Fbs.PFBSCommand
import org.fc.brewchain.fbs.pbgens.Fbs.PMFullAddress
import org.fc.brewchain.fbs.pbgens.Fbs.PMAssetInfo
import org.fc.brewchain.fbs.pbgens.Fbs.PMFundInfo
import org.fc.brewchain.fbs.pbgens.Fbs.PMSignAddress
import org.fc.brewchain.fbs.pbgens.Fbs.PRetRegistry
import org.fc.brewchain.fbs.pbgens.Fbs.PSAssetCreate
import org.fc.brewchain.fbs.pbgens.Fbs.PSRegistry
import org.fc.brewchain.fbs.pbgens.Fbs.DigitMoneyType
import onight.oapi.scala.commons.{ LService, PBUtils }
import onight.oapi.scala.traits.OLog
import onight.tfw.async.CompleteHandler
import onight.tfw.otransio.api.beans.FramePacket
import onight.tfw.otransio.api.PacketHelper

object FBSRegistryService extends OLog with PBUtils with LService[PSRegistry] {
  override def onPBPacket(pack: FramePacket, pbo: PSRegistry, handler: CompleteHandler) = {
    log.debug("onPBPacket::", pack)
    var ret = PRetRegistry.newBuilder();
    try {
      // A blank user id becomes "__", so all blank-id registrations share one reservation key.
      val user_id = if (StringUtils.isBlank(pbo.getUserId)) { "__" } else { pbo.getUserId }
      if (!StringUtils.equalsIgnoreCase("true", pack.getExtStrProp("skip_user_id")) &&
        !DBHelper.checkAndPut("/zippo/addr/userid/" + user_id, pbo.getMetadata)) {
        ret.setErrCode("-1").setMsg("用户已被注册");
      } else {
        ret.setErrCode("0").setMsg("成功");
        var count = pbo.getAddressCount
        //将用户的信息绑定到org下。
        val addrbody = DBHelper.toBString(user_id, pbo.getOrg, pbo)
        val kp = EncHelper.newKeyPair
        val fulladd = PMFullAddress.newBuilder()
          .setAlias("default")
          .setHexAddr(kp.address).setPki(kp.prikey).setPub(kp.pubkey).setRpmdHash(kp.ripemd160pub)
        // If the default address cannot be stored, the whole registration fails with code -3
        // through the FBSException handler.
        if (!DBHelper.checkAndPut("/zippo/addr/addr/" + kp.address, addrbody)) {
          throw new FBSException("-3", "REGISTERY_NOT_READY");
        }

        val fbcSignAddr = PMSignAddress.newBuilder().setAlias("default").setHexAddr(fulladd.getHexAddr).setRpmdHash(fulladd.getRpmdHash);
        // The initial FBC count comes from the fbc.registry.init property, or 1000000 when it is
        // unset.
        val fbcFund = PMFundInfo.newBuilder().setAlias("default").setFbcCount(Daos.props.get("fbc.registry.init", 1000000)).setDmt(DigitMoneyType.FBC);

        // The metadata is encrypted with the default address's public key.
        val encmetadata = EncHelper.ecEncode(fulladd.getPub,pbo.getMetadata().getBytes("UTF-8"));
        val createAssetInfo = PSAssetCreate.newBuilder()
          .setAlias("default").setMetadata(encmetadata)
          .setSignedCode(pbo.getCoSiger).setTradeNo("0").setVer(pbo.getVer);
        val fbcAsset = FBSAssetProc.createAsset(createAssetInfo, fbcFund.build, fbcSignAddr.build);

        ret.addAddrs(fulladd)
        // The cast needs createAsset to return a PMAssetInfo.Builder; any other type throws and is
        // reported as -2.
        val fbcbuild = fbcAsset.asInstanceOf[PMAssetInfo.Builder];
        fbcbuild.setFbcFund(fbcFund);
        ret.setFbcAsset(fbcbuild)
        // Extra addresses get aliases "1" up to count, so a count of 3 adds "1", "2" and "3" after
        // "default". An address whose put fails is left out of the reply.
        1.to(count).foreach { x =>
          val kp = EncHelper.newKeyPair
          if (DBHelper.checkAndPut("/zippo/addr/addr/" + kp.address, addrbody)) {
            log.debug("success add user:" + kp.address)
            val fulladd = PMFullAddress.newBuilder()
              .setAlias(String.valueOf(x))
              .setHexAddr(kp.address).setPki(kp.prikey).setPub(kp.pubkey).setRpmdHash(kp.ripemd160pub)
            ret.addAddrs(fulladd);
          } else {
            count = count + 1;
          }
        }

        log.debug("success add user default_addr:" + kp.address + ",userid=" + user_id + ",org=" + pbo.getOrg + ",asset=" + fbcbuild.build())
      }

    } catch {
      case fe: FBSException => {
        // Clearing drops any addresses and asset already added, so error replies carry only a code
        // and a message.
        ret.clear()
        ret.setErrCode(fe.getRet_code()).setMsg(fe.getRet_message());
      }
      case e: Throwable => {
        ret.clear()
        log.error("error:", e);
        ret.setErrCode("-2").setMsg("NOT_READY");
      }
    } finally {
      handler.onFinished(PacketHelper.toPBReturn(pack, ret.build()))
    }
  }

  override def cmd: String = PFBSCommand.REG.name();
}
