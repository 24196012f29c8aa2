/*
 * Keeps this node's entry in the parameter tree at /zippo/peers/<node index> registered and
 * checked. init schedules startCheckStats. Once Daos.oparam exists, startCheckStats runs
 * checkPeerStatus and sets a watch on that path whose callbacks rerun checkPeerStatus.
 * checkPeerStatus sends a REG request when the entry is missing. Otherwise it compares the stored
 * id, out address and port with this node, and calls BlockProc.doLoop when all match and the audit
 * status is "audit_ok". onPBPacket answers INF requests with the stored entry as a PMPeer, or with
 * an error code.
 */
package org.fc.brewchain.peer

import onight.oapi.scala.commons.PBUtils
import onight.oapi.scala.commons.LService
import onight.oapi.scala.traits.OLog
import org.fc.brewchain.peer.pbgens.Peer.PSPeerReq
import org.fc.brewchain.peer.pbgens.Peer.PCommand
import org.fc.brewchain.peer.pbgens.Peer.PRetPeerReq
import org.fc.brewchain.peer.pbgens.Peer.PMPeer
import org.apache.commons.lang3.StringUtils
import onight.tfw.outils.serialize.JsonSerializer
import onight.tfw.mservice.ThreadContext
import onight.tfw.otransio.api.PacketHelper
import onight.tfw.otransio.api.beans.FramePacket
import onight.tfw.async.CompleteHandler
import onight.tfw.mservice.NodeHelper
import onight.tfw.outils.serialize.SerializerFactory
import org.fc.brewchain.memsvc.pbgens.Memsvc
import org.fc.brewchain.memsvc.pbgens.Memsvc.PWCommand
import org.fc.brewchain.memsvc.pbgens.Memsvc.PWModule
import org.fc.brewchain.bcapi.MemberSvcInfo
import org.fc.brewchain.bcapi.PeerNodeInfo
import java.util.concurrent.TimeUnit
import onight.tfw.async.CallBack
import onight.tfw.oparam.api.OTreeValue

object CurrentPeerService extends OLog with PBUtils with LService[PSPeerReq] {

  var watch = false;
  /**
   * Node index as a string; it ends the tree path read by checkPeerStatus and watched by
   * startCheckStats.
   */
  val peerid = NodeHelper.getCurrNodeIdx + "";
  /**
   * The 'J' serializer parses the tree value as JSON into PeerNodeInfo in checkPeerStatus.
   */
  val jsonse = SerializerFactory.getSerializer('J');
  def init() {
    val runa = new Runnable() {
      def run() = {
        startCheckStats();
      }
    }
    // First run comes after 10 seconds, then again with a 10-second delay, so a failed watch setup
    // gets retried.
    Scheduler.scheduleWithFixedDelay(runa, 10, 10, TimeUnit.SECONDS);
  }

  /**
   * Describes this node from NodeHelper's listen addresses; org falls back to "fc" when the
   * property is absent, while health, up state and role are fixed values.
   */
  def getPeerInfo(): PeerNodeInfo = {
    var pi = new PeerNodeInfo();

    pi.setNodeid(NodeHelper.getCurrNodeIdx + "");
    pi.setOutaddr(NodeHelper.getCurrNodeListenOutAddr);
    pi.setOutport(NodeHelper.getCurrNodeListenOutPort);
    pi.setInaddr(NodeHelper.getCurrNodeListenInAddr);
    pi.setOrg(Daos.props.get("org.zippo.peers.org", "fc"));
    pi.setInport(NodeHelper.getCurrNodeListenInPort);
    pi.setHealthy("OK");
    pi.setUp(true);
    pi.setRole("peer");
    pi;
  }

  /**
   * Once true, later scheduled runs do nothing, and checks then happen only through the watch
   * callbacks.
   */
  var watched = false

  def startCheckStats() {
    log.debug("startCheckStats:watched=" + watched + ",param=" + Daos.oparam)
    if (!watched && Daos.oparam != null) {
      try {
        checkPeerStatus()
        // Passes the wait timeout (default "10") to the watch call through the thread context; the
        // finally block clears it whether or not the watch succeeds.
        ThreadContext.setContext("wait.timeout", Daos.props.get("bc.blk.wait.timeout", "10"));
        Daos.oparam.watch("/zippo/peers/" + peerid, new CallBack[OTreeValue]() {
          def onSuccess(ovalue: OTreeValue) {
            checkPeerStatus()
          }
          def onFailed(e: java.lang.Exception, ovalue: OTreeValue) {
            checkPeerStatus();
          }
        }, true);
        // Set only after watch returns without throwing; on an exception it stays false and the
        // next run repeats both the check and the watch.
        watched = true;
      } catch {
        case t: Throwable =>
          log.warn("error:", t);
      } finally {
        ThreadContext.cleanContext();
      }
    }
  }

  def checkPeerStatus() {
    // Read before the wait for pSender, so the value used may be up to about ten seconds old.
    val inpeer = Daos.oparam.get("/zippo/peers/" + peerid);

    // wait up to ten seconds for the packet sender to become available
    (1 to 10).foreach(f => {
      if (Daos.pSender == null) {
        Thread.sleep(1000);
      }
    })
    if (Daos.pSender == null) {
      log.debug("pSender is null")
    } else {
      if (inpeer == null || inpeer.get() == null) {
        log.info("Failed:Peer Not FOUND:In Tree:" + peerid);
        val pmpeer = Memsvc.PMPeer.newBuilder()
        val pni = getPeerInfo();

        // Both nodeid and peerid get the node index; address and port are the outward-facing ones.
        pmpeer.setNodeid(pni.getNodeid()).setOrg(pni.getOrg()).setMaxconn(pni.getMaxconn())
          .setPeeraddr(pni.getOutaddr()).setPeerid(pni.getNodeid()).setPeerport(pni.getOutport())
          .setRole(pni.getRole());

        val req = Memsvc.PSPeerReq.newBuilder().setOp(Memsvc.PSPeerReq.OP.REG).setPeer(pmpeer).build();
        // Fire-and-forget: no reply is handled here, and registration shows only when a later
        // check finds the tree entry.
        val asyncpack = PacketHelper.genASyncPBPack(PWCommand.PNW.name(), PWModule.SVC.name, req);

        log.debug("sendpeerpack:" + asyncpack);
        Daos.pSender.asyncSend(asyncpack)
      } else {
        try {
          val m = jsonse.deserialize(inpeer.get().getValue, classOf[PeerNodeInfo]);
          // Checks id, then out address, then out port; the first mismatch is logged and the rest
          // are skipped.
          if (StringUtils.equals(m.getNodeid(), peerid)) {
            if (!StringUtils.equals(m.getOutaddr(), NodeHelper.getCurrNodeListenOutAddr())) {
              log.warn("PeerData in TREE:Error:tree=" + m.getOutaddr() + ":curr=:" + NodeHelper.getCurrNodeListenOutAddr());
            } else if (m.getOutport() != NodeHelper.getCurrNodeListenOutPort()) {
              log.warn("PeerData in TREE:Error:tree=" + m.getOutport() + ":curr=:" + NodeHelper.getCurrNodeListenOutPort());
            } else {
              // The literal pattern compares with equals, so a null or any other status falls to
              // the empty default.
              m.getAuditstatus() match {
                case "audit_ok" =>
                  BlockProc.doLoop();
                case _ =>
              }
              log.debug("peer info CORRECT:" + peerid + ":@" + NodeHelper.getCurrNodeListenOutAddr() + ":" + NodeHelper.getCurrNodeListenInPort());
            }
          } else {
            log.warn("PeerData in TREE:Error:tree=" + m.getNodeid() + ":curr=:" + peerid);
          }
        } catch {
          case t: Throwable =>
            // A value that fails to parse is only logged; no registration is sent for it.
            log.warn("Unknow PeerData in TREE:" + inpeer.get().getValue(), t);
        }
      }
    }
  }
  /**
   * Reads the entry as MemberSvcInfo and replies with retcode -2 when missing, -3 when parsing or
   * mapping throws, 0 with the peer otherwise.
   */
  override def onPBPacket(pack: FramePacket, pbo: PSPeerReq, handler: CompleteHandler) = {
    try {
      log.debug("onPBPacket::" + pack);
      var ret = PRetPeerReq.newBuilder();
      val inresult = Daos.oparam.get("/zippo/peers/" + NodeHelper.getCurrNodeIdx);
      if (inresult == null || inresult.get() == null) {
        ret.setRetmsg("Failed:Peer Tree Not FOUND:").setRetcode(-2);
      } else {
        try {
          val m = JsonSerializer.getInstance().deserialize(inresult.get().getValue, classOf[MemberSvcInfo]);
          val mb = PMPeer.newBuilder();
          mb.setNodeid(m.getNodeid).setMaxconn(m.getMaxconn).setPeeraddr(m.getOutaddr)
            .setPeerport(m.getOutport).setRole(m.getRole).setPeerid(m.getNodeid)
            .setPeertoken(m.getToken()).setNetstatus(m.getAuditstatus());
          ret.setPeer(mb);
          ret.setRetmsg("SUCCESS").setRetcode(0);
        } catch {
          case t: Throwable => {
            ret.setRetmsg("Failed: Peer Info Error Not FOUND:").setRetcode(-3);
          }
        }
      }
      handler.onFinished(PacketHelper.toPBReturn(pack, ret.build()));
    } catch {
      // Failures outside the inner handling are logged and rethrown wrapped, without calling the
      // handler.
      case e: Throwable =>
        log.error("fato:", e);
        throw new RuntimeException(e);
    }
  }
  override def cmd: String = PCommand.INF.name();
}
