package org.fc.brewchain.peer

import onight.oapi.scala.commons.LService
import onight.tfw.oparam.api.OTree
import onight.tfw.otransio.api.PacketSender
import org.fc.brewchain.peer.fbs._

/** The module's start: the host calls it once when it loads this module. */
object PeerModule {
  /** Takes the host's tree and packet sender, and gives the services to route by module and cmd. */
  def start(tree: OTree, sender: PacketSender): Map[String, Seq[LService[_]]] = {
    Daos.oparam = tree
    Daos.pSender = sender
    CurrentPeerService.init()
    Map(
      "fbs" -> Seq(FBSRegistryService, FBSAssetCreateService, FBSAssetTransService, FBSAssetGetService),
      "peer" -> Seq(CurrentPeerService))
  }
}
