/*
 * Runs the fbs commands REG, NEW, TRN and LTX through Host.dispatch and checks both the replies
 * and what was stored in the shared tree. Every test registers fresh random user ids, so tests
 * don't collide even though they share one tree.
 */
package org.fc.brewchain.peer.fbs

import onight.tfw.host.Host
import onight.tfw.outils.serialize.UUIDGenerator
import org.fc.brewchain.fbs.pbgens.Fbs._
import org.fc.brewchain.peer.BlockProc
import org.junit.Assert._
import org.junit.Test

class FbsJobsTest {
  def call[T](cmd: String, json: String, ext: Map[String, String] = Map()) =
    Host.dispatch("fbs", cmd, json, ext).asInstanceOf[T]

  def register(user: String = UUIDGenerator.generate, ext: Map[String, String] = Map()) =
    call[PRetRegistry]("REG", s"""{"userId":"$user","metadata":"m","addressCount":2}""", ext)

  def create(coSigner: String, count: Long, fundAlias: String = "gold") = call[PRetAssetCreate]("NEW",
    s"""{"alias":"gold","metadata":"bars","tradeNo":"T1","signedCode":"S1","coSigners":[{"hexAddr":"$coSigner"}],
        "fund":{"alias":"$fundAlias","count":$count}}""")

  def trans(from: String, to: String, in: Long, out: Long) = call[PRetAssetTrans]("TRN",
    s"""{"alias":"gold","inputs":[{"address":{"hexAddr":"$from"},"fund":{"count":$in}}],
        "outputs":[{"address":{"hexAddr":"$to"},"fund":{"count":$out}}]}""")

  /**
   * Registers a user to act as co-signer, then creates a gold asset funded with count and gives
   * the new asset's address.
   */
  def newAsset(count: Long) = create(register().getFbcAsset.getAddress.getHexAddr, count).getAsset.getAddress.getHexAddr

  /**
   * Decodes the stored asset entry with DBHelper.fromBString; _3 is the builder the entry was
   * merged into.
   */
  def count(addr: String) = DBHelper.fromBString(Host.tree.get(FBSAssetProc.assetPath + addr).get.getValue,
    PMAssetInfo.newBuilder)._3.getFund.getCount

  @Test def registerStoresAssetAndTx() {
    val user = UUIDGenerator.generate
    val ret = register(user)
    assertEquals("0", ret.getErrCode)
    assertEquals(3, ret.getAddrsCount)
    assertEquals(1000000, ret.getFbcAsset.getFbcFund.getFbcCount)
    assertNotNull(FBSAssetProc.getAsset(ret.getAddrs(0).getHexAddr))
    assertTrue(Host.tree.get(BlockProc.GLOBAL_TX_PATH + ret.getFbcAsset.getBcTxid).get.getValue.startsWith("V2=create_tx"))
    // Registering the same user id again fails with -1 unless the skip_user_id ext prop is true.
    assertEquals("-1", register(user).getErrCode)
    assertEquals("0", register(user, Map("skip_user_id" -> "true")).getErrCode)
  }

  @Test def createNeedsCoSignerAssetAndOwnFund() {
    val ret = create(register().getFbcAsset.getAddress.getHexAddr, 100)
    assertEquals("0", ret.getErrCode)
    assertEquals(ret.getBcTxid, FBSAssetProc.getAsset(ret.getAsset.getAddress.getHexAddr)._3.getBcTxid)
    // An unknown co-signer address gives 1; a fund alias (default) other than the asset's alias
    // gives 99.
    assertEquals("1", create("no-such-address", 100).getErrCode)
    assertEquals("99", create(register().getFbcAsset.getAddress.getHexAddr, 100, "default").getErrCode)
  }

  @Test def transferMovesCountsAndRejectsBadAmounts() {
    val (from, to) = (newAsset(100), UUIDGenerator.generate)
    val ret = trans(from, to, 30, 30)
    assertEquals("0", ret.getErrCode)
    assertTrue(ret.getRawData.startsWith("V2=trans_tx"))
    assertEquals((70, 30), (count(from), count(to)))
    // Drawing 500 from the 70 left gives -405; a negative count, or inputs (5) not equal to
    // outputs (6), gives -402.
    assertEquals("-405", trans(from, to, 500, 500).getErrCode)
    assertEquals("-402", trans(from, to, -1, -1).getErrCode)
    assertEquals("-402", trans(from, to, 5, 6).getErrCode)
    // The same address is listed twice with 40 each: each fits the 70 left, but together they take
    // 80, and -405 is expected, so the balance check counts both inputs together.
    val twice = s"""{"address":{"hexAddr":"$from"},"fund":{"count":40}}"""
    assertEquals("-405", call[PRetAssetTrans]("TRN",
      s"""{"inputs":[$twice,$twice],"outputs":[{"address":{"hexAddr":"$to"},"fund":{"count":80}}]}""").getErrCode)
    // None of the rejected transfers changed either count.
    assertEquals((70, 30), (count(from), count(to)))
  }

  @Test def secondTransferStartsFromTheFirstOnesCount() {
    val (from, to) = (newAsset(300), newAsset(10))
    trans(from, to, 30, 30)
    assertEquals("0", trans(from, to, 30, 30).getErrCode)
    assertEquals((240, 70), (count(from), count(to)))
    // 200 one-unit transfers run in parallel; the counts must move by exactly the number that
    // reported 0, so no successful transfer may be lost between concurrent updates.
    val done = (1 to 200).par.map(_ => trans(from, to, 1, 1).getErrCode).count(_ == "0")
    assertEquals((240 - done, 70 + done), (count(from), count(to)))
  }

  @Test def lookUpCreateTx() {
    val coSigner = register().getFbcAsset.getAddress.getHexAddr
    val txid = create(coSigner, 5).getBcTxid
    val ret = call[PRetGetTrans]("LTX", s"""{"bcTxid":"$txid"}""")
    assertEquals(List("0", "gold", "bars", "T1", "S1", coSigner),
      List(ret.getErrCode, ret.getAlias, ret.getMetadata, ret.getTradeNo, ret.getSignedCode, ret.getInputs(0).getAddress.getHexAddr))
    assertEquals(1, ret.getInputsCount)
    assertEquals("gold", FBSAssetProc.getCreateInfo(txid).getAlias)
    // A txid with no stored tx gives -404.
    assertEquals("-404", call[PRetGetTrans]("LTX", """{"bcTxid":"missing"}""").getErrCode)
  }
}
