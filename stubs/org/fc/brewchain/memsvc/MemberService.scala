/*
 * Stand-in for the member service, another server of the network that can't be had. It takes the
 * SVC/PNW packets that peers send and, for op REG, writes the peer's entry under /zippo/peers/ in
 * the shared tree, not yet audited: auditing is the operator's step.
 */
package org.fc.brewchain.memsvc

import onight.tfw.oparam.api.OTree
import onight.tfw.otransio.api.beans.FramePacket
import onight.tfw.outils.serialize.{ JsonSerializer, UUIDGenerator }
import org.fc.brewchain.bcapi.MemberSvcInfo
import org.fc.brewchain.memsvc.pbgens.Memsvc

class MemberService(tree: OTree) {
  def onPacket(pack: FramePacket): Unit = {
    val req = pack.body.asInstanceOf[Memsvc.PSPeerReq]
    if (req.getOp == Memsvc.PSPeerReq.OP.REG) {
      val peer = req.getPeer
      val entry = new MemberSvcInfo
      entry.setNodeid(peer.getNodeid)
      entry.setOrg(peer.getOrg)
      entry.setOutaddr(peer.getPeeraddr)
      entry.setOutport(peer.getPeerport)
      entry.setRole(peer.getRole)
      entry.setMaxconn(peer.getMaxconn)
      entry.setToken(UUIDGenerator.generate())
      entry.setAuditstatus("audit_wait")
      tree.put("/zippo/peers/" + peer.getNodeid, JsonSerializer.getInstance.serialize(entry))
    }
  }
}
