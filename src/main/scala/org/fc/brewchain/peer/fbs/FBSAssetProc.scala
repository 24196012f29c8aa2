/*
 * Keeps per-address asset balances and their transactions in the Daos.oparam store, with a Guava
 * cache in front of asset reads. Assets are stored under assetPath plus the hex address as
 * DBHelper-encoded PMAssetInfo. Transactions are stored under BlockProc.GLOBAL_TX_PATH plus a hash
 * id, and that id is also posted to the pending path. createAsset reserves the asset key first,
 * then writes and posts the transaction, deleting what it wrote if a later step fails. transAsset
 * validates a one-denomination transfer, debits inputs and credits or creates outputs, and records
 * each change so that a later failure can put the counts back.
 */
package org.fc.brewchain.peer.fbs

import java.util.concurrent.TimeUnit

import com.google.common.cache.CacheBuilder
import com.google.protobuf.MessageOrBuilder
import onight.oapi.scala.commons.PBUtils
import onight.oapi.scala.traits.OLog
import onight.tfw.mservice.NodeHelper
import org.apache.commons.lang3.StringUtils
import org.fc.brewchain.bcapi.crypto.EncHelper
import org.fc.brewchain.bcapi.exception.FBSException
import org.fc.brewchain.fbs.pbgens.Fbs.{PMAssetInfo, PMFundInfo, PMSignAddress, _}
import org.fc.brewchain.peer.{BlockProc, Daos}

import scala.Array.canBuildFrom
import scala.collection.JavaConversions.asScalaBuffer

object FBSAssetProc extends OLog with PBUtils {
  /**
   * Asset keys are this prefix plus the hex address; getAsset, createAsset and transAsset all
   * build keys this way.
   */
  val assetPath = "/zippo/bc/asset/"
  /**
   * Caches decoded (title, key, asset) triples by hex address. The size limit comes from
   * ssm.vmcache.redismax (default 100000), and entries expire after the given seconds (default
   * 6000), so transAsset invalidates an address after changing it.
   */
  val addrLocalCache = CacheBuilder.newBuilder().maximumSize(NodeHelper.getPropInstance.get("ssm.vmcache.redismax", 100000))
    .expireAfterWrite(NodeHelper.getPropInstance.get("sm.localcache.timeoutsec", 5000 + 1000), TimeUnit.SECONDS)
    .build[String, (String, String, PMAssetInfo)]();

  /**
   * Returns the cached triple, or decodes the stored record and caches it. When neither exists the
   * result is null, which transAsset's output pass treats as an address still to be created.
   */
  def getAsset(addr: String): (String, String, PMAssetInfo) = {
    var asset = addrLocalCache.getIfPresent(addr);
    if (asset == null) {
      val v = Daos.oparam.get(assetPath + addr)
      if (v != null && v.get != null && v.get.getValue != null) {
        val vstr = v.get.getValue;
        val (title, key, assetinfo) = DBHelper.fromBString(vstr, PMAssetInfo.newBuilder())
        asset = (title, key, assetinfo.build());
        addrLocalCache.put(addr, asset);
      }
    }
    asset;
  }
  /**
   * Decodes a create transaction in the order createAsset wrote it (PSAssetCreate, PMFundInfo,
   * PMAssetInfo) and returns only the first builder; a missing record throws -404.
   */
  def getCreateInfo(txid: String): PSAssetCreateOrBuilder = {
    val bstr = Daos.oparam.get(BlockProc.GLOBAL_TX_PATH + txid);
    if (bstr != null && bstr.get != null) {
      val builders = scala.collection.mutable.ArrayBuffer[com.google.protobuf.Message.Builder]();
      builders.append(PSAssetCreate.newBuilder());
      builders.append(PMFundInfo.newBuilder());
      builders.append(PMAssetInfo.newBuilder());
      val (title, key, arrays) = DBHelper.fromBString(bstr.get.getValue(), builders.toArray);
      arrays(0).asInstanceOf[PSAssetCreate.Builder];
    } else {
      throw new FBSException("-404", "获取创建事务失败");
    }
  }

  /**
   * Returns (id, create key, message, fund, asset), chosen by the body's prefix. A body with
   * neither prefix gives five nulls, and a missing record throws -404.
   */
  def getAssetInfo(txid: String): (String, String, MessageOrBuilder, MessageOrBuilder, MessageOrBuilder) = {
    val bstr = Daos.oparam.get(BlockProc.GLOBAL_TX_PATH + txid);
    if (bstr != null && bstr.get != null) {
      val body = bstr.get.getValue()
      if (StringUtils.startsWith(body, "V2=create_tx")) {
        val builders = scala.collection.mutable.ArrayBuffer[com.google.protobuf.Message.Builder]();
        builders.append(PSAssetCreate.newBuilder());
        builders.append(PMFundInfo.newBuilder());
        builders.append(PMAssetInfo.newBuilder());
        val (title, key, arrays) = DBHelper.fromBString(body, builders.toArray);
        // For a create, the id is the asset's bcTxid, which createAsset set to the same hash used
        // as the transaction key.
        val assetinfo = arrays(2).asInstanceOf[PMAssetInfo.Builder];
        (assetinfo.getBcTxid(), "create_tx_" + key,
          arrays(0).asInstanceOf[PSAssetCreate.Builder],
          arrays(1).asInstanceOf[PMFundInfo.Builder],
          assetinfo);
      } else if (StringUtils.startsWith(body, "V2=trans_tx")) {
        val builders = scala.collection.mutable.ArrayBuffer[com.google.protobuf.Message.Builder]();
        builders.append(PSAssetTrans.newBuilder());
        // A transfer holds one message, so fund and asset come back null. A title longer than nine
        // characters (the length of trans_tx:) loses its first nine; for example, trans_tx:pay
        // gives create_tx_pay.
        val (t, mptv_addr, arrays) = DBHelper.fromBString(body, builders.toArray);
        (mptv_addr, if(t.length>"trans_tx:".length()) "create_tx_" + t.substring("trans_tx:".length()) else "create_tx_" + t,
          arrays(0).asInstanceOf[PSAssetTrans.Builder],
          null,
          null);

      } else {
        (null, null, null, null, null)
      }
    } else {
      throw new FBSException("-404", "获取创建事务失败");
    }
  }

  /**
   * Writes a new asset and its create transaction, then returns the asset builder. With dst_addr
   * null the asset gets a fresh key pair's address; otherwise it is stored at dst_addr, which is
   * how transAsset creates an asset for an unknown output address.
   */
  def createAsset(createInfo: PSAssetCreateOrBuilder, fbc_fund: PMFundInfo = null, dst_addr: PMSignAddress = null): PMAssetInfoOrBuilder = {
    val fund = createInfo.getFund;
    val alias = createInfo.getAlias;
    val metadata = createInfo.getMetadata;
    val addrs = createInfo.getCoSignersList;
    val kptx = EncHelper.newKeyPair(); //tx 秘钥
    val kpasset = EncHelper.newKeyPair(); //asset 秘钥
  
    // Both tuple members chain from the first member, so the two results are equal.
    val (primptv, addrmptv) = addrs.foldLeft(("", ""))(
      (b, a) => (EncHelper.MTHash(b._1, a.getRpmdHash),
        EncHelper.MTHash(b._1, a.getRpmdHash)));

    // kptx is a new random key pair on each call, so the id differs even for identical requests.
    val mptv_addr = EncHelper.MTHash(kptx.address(), EncHelper.MTHash(addrmptv, metadata));

    val assetinfo = if (dst_addr == null) {
      PMAssetInfo.newBuilder()
        .setAddress(PMSignAddress.newBuilder().setHexAddr(kpasset.address).setAlias(alias)
          .setRpmdHash(kpasset.ripemd160pub()))
        .setAlias(alias)
        .setBcTxid(mptv_addr)
        .setMetadata(metadata)
    } else {
 
      PMAssetInfo.newBuilder()
      .setAddress(dst_addr)
        .setAlias(alias)
        .setBcTxid(mptv_addr)        
        .setMetadata(metadata)
    }
    
    
    assetinfo.setFbcFund(fbc_fund)
    assetinfo.setFund(fund)
    // The three messages are serialized in the order getCreateInfo and getAssetInfo decode them.
    val txbody: String = DBHelper.toArrayBString("create_tx:" + alias, mptv_addr, Array[MessageOrBuilder](createInfo, fbc_fund, assetinfo));
    log.info("success create tx:" + mptv_addr);
    val asset_bstr = DBHelper.toBString("create_asset:" + alias, assetinfo.getAddress.getHexAddr, assetinfo.build());

    // Reserving the asset key comes first: a false result throws -301 before any transaction is
    // written.
    if (DBHelper.checkAndPut(assetPath + assetinfo.getAddress.getHexAddr, asset_bstr)) {
      log.debug("success create asset:" + assetinfo);
      val pv1 = Daos.oparam.put(BlockProc.GLOBAL_TX_PATH + mptv_addr, txbody);
      if (pv1 != null && pv1.get() != null) {
        val pv2 = Daos.oparam.post(BlockProc.GLOBAL_TX_PENDING_PATH, mptv_addr);

        if (pv2 != null && pv2.get() != null) {
          assetinfo
        } else {
          // Undoes both earlier writes by compare-and-delete against the exact strings just
          // written.
          Daos.oparam.compareAndDelete(assetPath + assetinfo.getAddress.getHexAddr, asset_bstr);
          Daos.oparam.compareAndDelete(BlockProc.GLOBAL_TX_PATH + mptv_addr, txbody);
          throw new FBSException("-303", "提交事务失败");
        }
      } else {
        // Only the asset record exists at this point, so only it is removed.
        Daos.oparam.compareAndDelete(assetPath + assetinfo.getAddress.getHexAddr, asset_bstr);
        throw new FBSException("-302", "提交事务失败");
      }
    } else {
      throw new FBSException("-301", "创建资产失败");

    }
  }
  /**
   * Moves counts of one denomination from input assets to output assets and records the transfer,
   * returning (transaction id, body). A first pass only validates and a second pass writes; any
   * failure in the writes or in recording is rolled back.
   */
  def transAsset(trans: PSAssetTrans): (String, String) = {
    // The first input's dmt sets the denomination that every input and output must share.
    val txdmt = trans.getInputs(0).getFund.getDmt;
    var sum_In = 0L;
    var sum_Out = 0L;
    // Each input is checked alone against the stored balance. For example, two inputs of 70 on one
    // asset holding 100 both pass here, but the second fails in the write pass.
    trans.getInputsList.map { in =>
      {
        if (in.getFund.getDmt.equals(txdmt)) {
          if (in.getFund.getCount < 0) {
            throw new FBSException("-402", "资产数量不能为负数@" + in.getAddress().getHexAddr + ":" + in.getFund.getCount)
          }
          sum_In = sum_In + in.getFund.getCount
          val (title, key, assetinfo) = getAsset(in.getAddress.getHexAddr())
          if (assetinfo.getFund.getCount() < in.getFund.getCount()) {
            throw new FBSException("-405", "资产数量不匹配@" + in.getAddress().getHexAddr
              + "，需要：" + in.getFund.getCount + ",实际只有：" + assetinfo.getFund.getCount)
          }
        } else {
          throw new FBSException("-401", "trx,INPUT只支持一个币种交易:" + txdmt + "==>" + in.getFund.getDmt)
        }
      }
    }
    trans.getOutputsList.map { o =>
      {
        if (o.getFund.getDmt.equals(txdmt)) {
          if (o.getFund.getCount < 0) {
            throw new FBSException("-402", "资产数量不能为负数@" + o.getAddress().getHexAddr + ":" + o.getFund.getCount)
          }
          sum_Out = sum_Out + o.getFund.getCount
        } else {
          throw new FBSException("-401", "trx,OUTPUT只支持一个币种交易:" + txdmt + "==>" + o.getFund.getDmt)
        }
      }
    }
    // Inputs may exceed outputs: with inputs 70 and 50 and one output of 100, all 120 is debited
    // while only 100 is credited.
    if (sum_In < sum_Out) {
      throw new FBSException("-402", "输入小于输出:in=" + sum_In + ",out=" + sum_Out)
    }
    // (address, count to put back) of each asset write, newest first
    val undo = scala.collection.mutable.ArrayBuffer[(String, Long)]();
    try {
      // Each balance is read and checked again, because it may have changed since validation.
      val in_tx = trans.getInputsList().map { in =>
        if (in.getFund.getDmt.equals(txdmt)) {
          val (title, key, assetinfo) = getAsset(in.getAddress.getHexAddr)
          if (assetinfo.getFund.getCount() < in.getFund.getCount()) {
            throw new FBSException("-405", "资产数量不匹配@" + in.getAddress().getHexAddr
              + "，需要：" + in.getFund.getCount + ",实际只有：" + assetinfo.getFund.getCount)
          }
          // For example, with 120 stored and an input of 70, the record is rewritten with 50 and
          // (addr, 70) is queued for undo.
          val newfun = assetinfo.getFund.toBuilder().setCount(assetinfo.getFund.getCount() - in.getFund.getCount()).build();

          val old_bstr = DBHelper.toBString("create_asset:" + assetinfo.getAlias, assetinfo.getAddress.getHexAddr, assetinfo);
          val new_asset = assetinfo.toBuilder().setFund(newfun);
          val new_bstr = DBHelper.toBString("create_asset:" + assetinfo.getAlias, assetinfo.getAddress.getHexAddr, new_asset);

          //check and update asset
          if (DBHelper.checkAndUpdate(assetPath + assetinfo.getAddress.getHexAddr, new_bstr, old_bstr)) {
            // Invalidating before any later read keeps a repeated input address from being checked
            // against its pre-debit value.
            addrLocalCache.invalidate(assetinfo.getAddress.getHexAddr)
            undo.prepend((assetinfo.getAddress.getHexAddr, in.getFund.getCount))
            new_asset;
          } else {
            throw new FBSException("-410", "更新资产失败");
          }
        } else {
          throw new FBSException("-401", "trx,INPUT只支持一个币种交易:" + txdmt + "==>" + in.getFund.getDmt)
        }
      }

      val out_tx = trans.getOutputsList().map { out =>
        {
          if (out.getFund.getDmt.equals(txdmt)) {
            val outass = getAsset(out.getAddress.getHexAddr)
            // An output address without an asset record gets one through createAsset with
            // dst_addr, holding exactly the output count. That call also writes and posts its own
            // create transaction.
            if (outass == null) { //new create;
              val fbc_sign_addr = PMSignAddress.newBuilder()
                .setAlias("default")
                .setHexAddr(out.getAddress.getHexAddr)
                .setRpmdHash(out.getAddress.getRpmdHash);

              val fr = PMFundInfo.newBuilder()
                .setAlias("default")
                .setFbcCount(Daos.props.get("fbc.registry.init", 1000 * 1000))
                .setDmt(txdmt);
              fr.setCount(out.getFund.getCount);

              val fa = PSAssetCreate.newBuilder()
                .setAlias("default")
                .setMetadata("new")
                .setSignedCode(out.getAddress.getRpmdHash)
                .setTradeNo("0")
                .setFund(fr)
              val fbc_asset = createAsset(fa, fr.build(), fbc_sign_addr.build());
              // A negative undo amount takes a credit back. For a newly created asset, this leaves
              // the record in place with a count of zero.
              undo.prepend((out.getAddress.getHexAddr, -out.getFund.getCount))
              fbc_asset
            } else {
              // Existing outputs are credited the same way inputs are debited, and a false update
              // result throws -411.
              val newfun = outass._3.getFund.toBuilder().setCount(outass._3.getFund.getCount() + out.getFund.getCount()).build();

              val old_bstr = DBHelper.toBString("create_asset:" + outass._3.getAlias, outass._3.getAddress.getHexAddr, outass._3);
              val new_asset = outass._3.toBuilder().setFund(newfun);
              val new_bstr = DBHelper.toBString("create_asset:" + outass._3.getAlias, outass._3.getAddress.getHexAddr, new_asset);

              //check and update asset
              if (DBHelper.checkAndUpdate(assetPath + outass._3.getAddress.getHexAddr, new_bstr, old_bstr)) {
                addrLocalCache.invalidate(outass._3.getAddress.getHexAddr)
                undo.prepend((outass._3.getAddress.getHexAddr, -out.getFund.getCount))
                new_asset;
              } else {
                throw new FBSException("-411", "更新资产失败");
              }
            }
          } else {
            throw new FBSException("-401", "trx,OUTPUT只支持一个币种交易:" + txdmt + "==>" + out.getFund.getDmt)
          }
        }
      }

      log.debug("success trax asset:" + trans);
      val kptx = EncHelper.newKeyPair(); //tx 秘钥

      // The id hashes the fresh key pair's address with the chained RpmdHash values of every
      // written input and output.
      val (primptv, addrmptv) = (in_tx ++ out_tx).foldLeft(("", ""))(
        (b, a) => (EncHelper.MTHash(b._1, a.getAddress.getRpmdHash),
          EncHelper.MTHash(b._1, a.getAddress.getRpmdHash)));
      val mptv_addr = EncHelper.MTHash(kptx.address(), EncHelper.MTHash(addrmptv, primptv));
      val txbody: String = DBHelper.toArrayBString("trans_tx:" + trans.getAlias, mptv_addr, Array[MessageOrBuilder](trans));

      // A failure to store or post the transaction throws -430 inside the try, so the balance
      // changes above are rolled back too.
      val pv1 = Daos.oparam.put(BlockProc.GLOBAL_TX_PATH + mptv_addr, txbody);
      if (pv1 != null && pv1.get() != null) {
        val pv2 = Daos.oparam.post(BlockProc.GLOBAL_TX_PENDING_PATH, mptv_addr);
        if (pv2 != null && pv2.get() != null) {

          (mptv_addr, txbody);
        } else {
          Daos.oparam.compareAndDelete(BlockProc.GLOBAL_TX_PATH + mptv_addr, txbody);
          throw new FBSException("-430", "创建失败");

        }
      } else {
        throw new FBSException("-430", "创建失败");

      }
    } catch {
      // Catches anything thrown after validation, including -405, -410, -411 and -430 and errors
      // from createAsset.
      case e: Throwable =>
        // a failed transfer puts back the counts it moved, on the values stored now
        undo.foreach { case (addr, back) =>
          // Undo runs newest first and adds the amount to whatever is stored now. It retries until
          // checkAndUpdate reports success, so changes made in the meantime by others are kept.
          var done = false
          while (!done) {
            val old_bstr = Daos.oparam.get(assetPath + addr).get().getValue();
            val (title, key, assetinfo) = DBHelper.fromBString(old_bstr, PMAssetInfo.newBuilder())
            done = DBHelper.checkAndUpdate(assetPath + addr, DBHelper.toBString(title, key,
              assetinfo.setFund(assetinfo.getFund.toBuilder().setCount(assetinfo.getFund.getCount() + back))), old_bstr)
          }
        }
        (trans.getInputsList ++ trans.getOutputsList).foreach(t => addrLocalCache.invalidate(t.getAddress.getHexAddr))
        // After the undo and the cache clearing, the original exception goes on to the caller.
        throw e
    }

  }

}
