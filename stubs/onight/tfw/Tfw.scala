/*
 * Stand-in for the host framework's runtime API (not served by any registry): packets and their
 * sender, callbacks, node settings read from system properties, thread context and serializers.
 */
package onight.tfw {

  package async {
    import onight.tfw.otransio.api.beans.FramePacket

    trait CompleteHandler {
      def onFinished(pack: FramePacket): Unit
    }

    trait CallBack[T] {
      def onSuccess(value: T): Unit
      def onFailed(e: Exception, value: T): Unit
    }
  }

  package otransio.api {
    import com.google.protobuf.Message
    import onight.tfw.otransio.api.beans.FramePacket

    package beans {
      class FramePacket(val module: String, val cmd: String, val body: Message,
          ext: Map[String, String] = Map()) {
        def getExtStrProp(key: String): String = ext.getOrElse(key, null)
        override def toString = module + "/" + cmd + ":" + body
      }
    }

    object PacketHelper {
      def toPBReturn(pack: FramePacket, msg: Message) = new FramePacket(pack.module, pack.cmd, msg)
      def genASyncPBPack(cmd: String, module: String, msg: Message) = new FramePacket(module, cmd, msg)
    }

    /** Sends a packet to another service of the network without waiting for a reply. */
    trait PacketSender {
      def asyncSend(pack: FramePacket): Unit
    }
  }

  package mservice {
    /** The node's settings: system properties (-Dkey=value), else the default. */
    class NodeProps {
      def get(key: String, default: String): String = System.getProperty(key, default)
      def get(key: String, default: Int): Int = Integer.getInteger(key, default)
    }

    object NodeHelper {
      private val props = new NodeProps
      def getPropInstance(): NodeProps = props
      def getCurrNodeIdx(): Int = props.get("node.idx", 1)
      def getCurrNodeListenOutAddr(): String = props.get("node.out.addr", "127.0.0.1")
      def getCurrNodeListenOutPort(): Int = props.get("node.out.port", 8000)
      def getCurrNodeListenInAddr(): String = props.get("node.in.addr", "127.0.0.1")
      def getCurrNodeListenInPort(): Int = props.get("node.in.port", 8001)
    }

    object ThreadContext {
      private val context = new ThreadLocal[java.util.Map[String, Any]] {
        override def initialValue = new java.util.HashMap[String, Any]()
      }
      def setContext(key: String, value: Any) = context.get.put(key, value)
      def cleanContext() = context.remove()
    }
  }

  package outils.serialize {
    import com.fasterxml.jackson.databind.{ DeserializationFeature, ObjectMapper }
    import com.fasterxml.jackson.module.scala.DefaultScalaModule

    class JsonSerializer {
      private val mapper = new ObjectMapper().registerModule(DefaultScalaModule)
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      def serialize(value: AnyRef): String = mapper.writeValueAsString(value)
      def deserialize[T](value: String, clazz: Class[T]): T = mapper.readValue(value, clazz)
    }

    object JsonSerializer {
      private val instance = new JsonSerializer
      def getInstance(): JsonSerializer = instance
    }

    /** 'J' is JSON, the only kind here. */
    object SerializerFactory {
      def getSerializer(kind: Char): JsonSerializer = JsonSerializer.getInstance
    }

    object UUIDGenerator {
      def generate(): String = java.util.UUID.randomUUID.toString.replace("-", "")
    }
  }
}
