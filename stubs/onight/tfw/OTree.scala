/*
 * Stand-in for the host's shared key tree (not served by any registry), held in memory. Paths are
 * keys like /zippo/peers/1; a watch is called back on every change at or under its path.
 */
package onight.tfw.oparam.api

import java.util.concurrent.{ CompletableFuture, ConcurrentSkipListMap, CopyOnWriteArrayList, Future }
import java.util.concurrent.atomic.AtomicLong

import scala.collection.JavaConverters._

import onight.tfw.async.CallBack

case class OTreeValue(key: String, value: String) {
  def getValue(): String = value
}

class OTree {
  private val nodes = new ConcurrentSkipListMap[String, String]()
  private val watches = new CopyOnWriteArrayList[(String, CallBack[OTreeValue])]()
  private val sequence = new AtomicLong()

  /** The future holds the value written, found or deleted, or null when there is none. */
  private def result(key: String, value: String): Future[OTreeValue] =
    CompletableFuture.completedFuture(if (value == null) null else OTreeValue(key, value))

  private def changed(key: String, value: String, wrote: Boolean = true) = {
    if (wrote) watches.asScala.foreach { case (path, callback) =>
      if (key == path || key.startsWith(path + "/")) callback.onSuccess(OTreeValue(key, value))
    }
    result(key, if (wrote) value else null)
  }

  def get(path: String) = result(path, nodes.get(path))

  def put(path: String, value: String) = { nodes.put(path, value); changed(path, value) }

  /** Adds a child under path; the keys increase in the order of posting. */
  def post(path: String, value: String) =
    put(f"${path.stripSuffix("/")}/${sequence.incrementAndGet}%019d", value)

  def putIfAbsent(path: String, value: String) =
    changed(path, value, nodes.putIfAbsent(path, value) == null)

  def compareAndSwap(path: String, newValue: String, oldValue: String) =
    changed(path, newValue, nodes.replace(path, oldValue, newValue))

  def compareAndDelete(path: String, value: String) = {
    val deleted = nodes.remove(path, value)
    changed(path, null, deleted)
    result(path, if (deleted) value else null)
  }

  /** The direct children of path, in key order. */
  def children(path: String): Seq[OTreeValue] = {
    val prefix = path.stripSuffix("/") + "/"
    nodes.subMap(prefix, prefix + Char.MaxValue).asScala.toSeq.collect {
      case (key, value) if key.indexOf('/', prefix.length) < 0 => OTreeValue(key, value)
    }
  }

  /** Every watch here keeps calling back; `always` is accepted as the host's API has it. */
  def watch(path: String, callback: CallBack[OTreeValue], always: Boolean): Unit =
    watches.add((path, callback))
}
