package org.fc.brewchain.peer.fbs

import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64

import com.google.protobuf.{ Message, MessageOrBuilder }
import org.fc.brewchain.peer.Daos

/**
 * How messages are stored in the tree: "V2=" and the title, a space, then the key and each
 * message's bytes in Base64, joined by dots.
 */
object DBHelper {
  private def bytes(msg: MessageOrBuilder): Array[Byte] = msg match {
    case null => Array()
    case builder: Message.Builder => builder.buildPartial.toByteArray
    case message: Message => message.toByteArray
  }

  def toArrayBString(title: String, key: String, msgs: Array[MessageOrBuilder]): String =
    "V2=" + title + " " + (key.getBytes(UTF_8) +: msgs.map(bytes)).map(Base64.getEncoder.encodeToString).mkString(".")

  def toBString(title: String, key: String, msg: MessageOrBuilder): String = toArrayBString(title, key, Array(msg))

  def toBString(msg: MessageOrBuilder): String = toBString("", "", msg)

  /** Merges the stored messages into the builders, in order; gives back the title and the key. */
  def fromBString(str: String, builders: Array[Message.Builder]): (String, String, Array[Message.Builder]) = {
    val space = str.lastIndexOf(' ')
    val parts = str.substring(space + 1).split("\\.", -1).map(Base64.getDecoder.decode(_))
    builders.zip(parts.tail).foreach { case (builder, part) => builder.mergeFrom(part) }
    (str.substring("V2=".length, space), new String(parts(0), UTF_8), builders)
  }

  def fromBString[T <: Message.Builder](str: String, builder: T): (String, String, T) = {
    val (title, key, _) = fromBString(str, Array[Message.Builder](builder))
    (title, key, builder)
  }

  /** Writes only where the path holds nothing; true when it wrote. */
  def checkAndPut(path: String, value: String): Boolean = Daos.oparam.putIfAbsent(path, value).get != null

  /** Writes only while the path still holds oldValue; true when it wrote. */
  def checkAndUpdate(path: String, newValue: String, oldValue: String): Boolean =
    Daos.oparam.compareAndSwap(path, newValue, oldValue).get != null
}
