/*
 * Stand-in for the host program that loads this module (not served by any registry). It builds
 * the in-memory shared tree and the packet sender, calls the module's start, and serves HTTP on
 * node.out.addr:node.out.port:
 *   POST /<module>/<COMMAND>  request message as protobuf JSON; answers the reply as JSON.
 *                             Query parameters become the packet's ext props.
 *   GET|PUT /tree/<path>      reads or writes the tree, as the host's operator does.
 * The packet sender hands SVC/PNW packets to the member service stand-in.
 */
package onight.tfw.host

import java.net.{ InetSocketAddress, URLDecoder }
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.Executors

import com.google.protobuf.Message
import com.google.protobuf.util.JsonFormat
import com.sun.net.httpserver.{ HttpExchange, HttpServer }
import onight.oapi.scala.commons.LService
import onight.oapi.scala.traits.OLog
import onight.tfw.async.CompleteHandler
import onight.tfw.mservice.NodeHelper
import onight.tfw.oparam.api.OTree
import onight.tfw.otransio.api.PacketSender
import onight.tfw.otransio.api.beans.FramePacket
import org.fc.brewchain.memsvc.MemberService
import org.fc.brewchain.peer.PeerModule

object Host extends OLog {
  val tree = new OTree
  val memberService = new MemberService(tree)
  lazy val routes = PeerModule.start(tree, new PacketSender {
    def asyncSend(pack: FramePacket) =
      if (pack.module == "SVC" && pack.cmd == "PNW") memberService.onPacket(pack)
  })

  /** Parses json as the service's request message, runs the service and gives its reply. */
  def dispatch(module: String, cmd: String, json: String, ext: Map[String, String] = Map()): Message = {
    val service = routes(module).find(_.cmd == cmd).get.asInstanceOf[LService[Message]]
    val requestClass = service.getClass.getMethods
      .find(m => m.getName == "onPBPacket" && m.getParameterTypes()(1) != classOf[Object]).get.getParameterTypes()(1)
    val builder = requestClass.getMethod("newBuilder").invoke(null).asInstanceOf[Message.Builder]
    JsonFormat.parser.ignoringUnknownFields.merge(json, builder)
    val request = builder.build
    var reply: Message = null
    service.onPBPacket(new FramePacket(module, cmd, request, ext), request, new CompleteHandler {
      def onFinished(pack: FramePacket) = reply = pack.body
    })
    reply
  }

  def main(args: Array[String]) {
    routes
    val server = HttpServer.create(
      new InetSocketAddress(NodeHelper.getCurrNodeListenOutAddr, NodeHelper.getCurrNodeListenOutPort), 0)
    server.createContext("/", (exchange: HttpExchange) => {
      val Array(_, module, rest) = exchange.getRequestURI.getPath.split("/", 3)
      val body = new String(exchange.getRequestBody.readAllBytes, UTF_8)
      val query = Option(exchange.getRequestURI.getRawQuery).toSeq.flatMap(_.split("&")).map(_.split("=", 2))
        .map(kv => URLDecoder.decode(kv(0), "UTF-8") -> URLDecoder.decode(kv.lift(1).getOrElse(""), "UTF-8")).toMap
      val (status, answer) = try {
        if (module != "tree") {
          (200, JsonFormat.printer.alwaysPrintFieldsWithNoPresence.print(dispatch(module, rest, body, query)))
        } else if (exchange.getRequestMethod == "PUT") {
          (200, tree.put("/" + rest, body).get.getValue)
        } else {
          Option(tree.get("/" + rest).get).map(v => (200, v.getValue)).getOrElse((404, ""))
        }
      } catch {
        case t: Throwable => log.warn("request failed:", t); (400, t.toString)
      }
      val bytes = answer.getBytes(UTF_8)
      exchange.sendResponseHeaders(status, if (bytes.isEmpty) -1 else bytes.length)
      exchange.getResponseBody.write(bytes)
      exchange.close()
    })
    server.setExecutor(Executors.newCachedThreadPool)
    server.start()
    log.info("serving on " + server.getAddress)
  }
}
