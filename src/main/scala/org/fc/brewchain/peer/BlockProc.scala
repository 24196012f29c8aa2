package org.fc.brewchain.peer

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import onight.oapi.scala.traits.OLog
import onight.tfw.outils.serialize.SerializerFactory
import org.fc.brewchain.bcapi.crypto.EncHelper
import org.fc.brewchain.peer.persist.FBOGlobalProps

/**
 * The block loop: each round packs the txids waiting under GLOBAL_TX_PENDING_PATH, in posted
 * order, into the next block, kept as JSON under GLOBAL_BLOCK_PATH/<height>, the last one also at
 * GLOBAL_BLOCK_PATH.
 */
object BlockProc extends OLog {
  val GLOBAL_TX_PATH = "/zippo/bc/tx/"
  val GLOBAL_TX_PENDING_PATH = "/zippo/bc/pending/"
  val GLOBAL_BLOCK_PATH = "/zippo/bc/block"
  val jsonse = SerializerFactory.getSerializer('J')
  val running = new AtomicBoolean(false)

  /** Starts the loop on the first call; later calls find it running and do nothing. */
  def doLoop() {
    if (running.compareAndSet(false, true)) {
      log.info("block loop started")
      Scheduler.scheduleWithFixedDelay(new Runnable() {
        def run() = try {
          makeBlock()
        } catch {
          case t: Throwable => log.warn("block error:", t)
        }
      }, 0, Daos.props.get("bc.blk.interval.sec", 5), TimeUnit.SECONDS)
    }
  }

  def makeBlock() {
    val pending = Daos.oparam.children(GLOBAL_TX_PENDING_PATH)
    if (pending.nonEmpty) {
      val last = Daos.oparam.get(GLOBAL_BLOCK_PATH).get match {
        case null => FBOGlobalProps(HASH_VALUE = "")
        case v => jsonse.deserialize(v.getValue, classOf[FBOGlobalProps])
      }
      val txids = pending.map(_.getValue)
      val block = FBOGlobalProps(
        PROP_VALUE = txids.mkString(","),
        HASH_VALUE = txids.foldLeft(last.HASH_VALUE)(EncHelper.MTHash),
        PRE_HASH_VALUE = last.HASH_VALUE,
        BLOCK_HEIGHT = last.BLOCK_HEIGHT + 1,
        PREV_BLOCK_HEIGHT = last.BLOCK_HEIGHT,
        CONFIRM_TIME = System.currentTimeMillis)
      val json = jsonse.serialize(block)
      Daos.oparam.put(GLOBAL_BLOCK_PATH + "/" + block.BLOCK_HEIGHT, json)
      Daos.oparam.put(GLOBAL_BLOCK_PATH, json)
      pending.foreach(tx => Daos.oparam.compareAndDelete(tx.key, tx.getValue))
      log.info("block " + block.BLOCK_HEIGHT + ": " + txids.size + " txs")
    }
  }
}
