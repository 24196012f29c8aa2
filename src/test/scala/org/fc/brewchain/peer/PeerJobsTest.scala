package org.fc.brewchain.peer

import onight.tfw.host.Host
import onight.tfw.oparam.api.OTree
import onight.tfw.outils.serialize.{ JsonSerializer, UUIDGenerator }
import org.fc.brewchain.bcapi.MemberSvcInfo
import org.fc.brewchain.bcapi.crypto.EncHelper
import org.fc.brewchain.fbs.pbgens.Fbs.PRetRegistry
import org.fc.brewchain.peer.pbgens.Peer.PRetPeerReq
import org.fc.brewchain.peer.persist.FBOGlobalProps
import org.junit.Assert._
import org.junit.Test

class PeerJobsTest {
  val peerPath = "/zippo/peers/" + CurrentPeerService.peerid
  val json = JsonSerializer.getInstance
  def entry = Host.tree.get(peerPath).get

  /** Starts the module and runs the peer check that the scheduler runs 10 s after start. */
  def startAndCheck() {
    Host.routes
    CurrentPeerService.startCheckStats()
  }

  @Test def registersWithMemberService() {
    Host.routes
    // Deletes an entry left by an earlier test, so the check has to register the node again.
    Option(entry).foreach(e => Host.tree.compareAndDelete(peerPath, e.getValue))
    CurrentPeerService.startCheckStats()
    val peer = json.deserialize(entry.getValue, classOf[MemberSvcInfo])
    assertEquals(("1", "127.0.0.1", 8000, "peer"), (peer.getNodeid, peer.getOutaddr, peer.getOutport, peer.getRole))
    assertFalse(peer.getToken.isEmpty)
    assertTrue(CurrentPeerService.watched)
  }

  @Test def auditedNodePacksPendingTxsIntoBlocks() {
    // BlockProc.doLoop reads the interval only when it schedules the loop, so the property is set
    // before the audit can start it.
    System.setProperty("bc.blk.interval.sec", "1")
    startAndCheck()
    val txid = Host.dispatch("fbs", "REG", s"""{"userId":"${UUIDGenerator.generate}"}""")
      .asInstanceOf[PRetRegistry].getFbcAsset.getBcTxid
    val audited = entry.getValue.replace("audit_wait", "audit_ok")
    // An audited entry naming another port (8002) must leave the loop stopped; the same entry with
    // this node's port 8000 then starts it.
    Host.tree.put(peerPath, audited.replace("\"outport\":8000", "\"outport\":8002"))
    assertFalse(BlockProc.running.get)
    Host.tree.put(peerPath, audited)
    for (i <- 1 to 50 if Host.tree.children(BlockProc.GLOBAL_TX_PENDING_PATH).nonEmpty) Thread.sleep(100)
    assertTrue(Host.tree.children(BlockProc.GLOBAL_TX_PENDING_PATH).isEmpty)
    val blocks = Iterator.from(1).map(h => Host.tree.get(BlockProc.GLOBAL_BLOCK_PATH + "/" + h).get)
      .takeWhile(_ != null).map(v => json.deserialize(v.getValue, classOf[FBOGlobalProps])).toList
    assertTrue(blocks.exists(_.PROP_VALUE.split(",").contains(txid)))
    // Each block must have height index+1, the previous block's hash as PRE_HASH_VALUE (empty for
    // the first) and MTHash folded over its txids, starting from PRE_HASH_VALUE, as its hash.
    blocks.zipWithIndex.foreach { case (block, i) =>
      assertEquals(i + 1L, block.BLOCK_HEIGHT.longValue)
      assertEquals(if (i == 0) "" else blocks(i - 1).HASH_VALUE, block.PRE_HASH_VALUE)
      assertEquals(block.PROP_VALUE.split(",").foldLeft(block.PRE_HASH_VALUE)(EncHelper.MTHash), block.HASH_VALUE)
    }
  }

  @Test def infAnswersFromThePeerEntry() {
    def inf = Host.dispatch("peer", "INF", "{}").asInstanceOf[PRetPeerReq]
    startAndCheck()
    val hostTree = Daos.oparam
    // The empty tree gives -2 and an unparsable entry -3; finally puts the host's tree back so
    // later tests find it.
    try {
      Daos.oparam = new OTree
      assertEquals(-2, inf.getRetcode)
      Daos.oparam.put(peerPath, "not json")
      assertEquals(-3, inf.getRetcode)
      Daos.oparam.put(peerPath, hostTree.get(peerPath).get.getValue)
      val peer = inf.getPeer
      assertEquals((0, "1", "127.0.0.1", 8000), (inf.getRetcode, peer.getNodeid, peer.getPeeraddr, peer.getPeerport))
      assertEquals(json.deserialize(entry.getValue, classOf[MemberSvcInfo]).getToken, peer.getPeertoken)
    } finally {
      Daos.oparam = hostTree
    }
  }
}
