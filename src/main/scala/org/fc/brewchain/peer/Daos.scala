package org.fc.brewchain.peer

import onight.tfw.mservice.NodeHelper
import onight.tfw.oparam.api.OTree
import onight.tfw.otransio.api.PacketSender

/**
 * What the host hands this module: its shared tree and its packet sender, both set by the start,
 * and the node's settings.
 */
object Daos {
  var oparam: OTree = null
  var pSender: PacketSender = null
  val props = NodeHelper.getPropInstance
}
