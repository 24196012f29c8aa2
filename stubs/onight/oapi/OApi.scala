/*
 * Stand-in for the host framework's Scala API (not served by any registry): logging, the
 * protobuf service trait that the host routes packets to, and the PB helper marker trait.
 */
package onight.oapi.scala {

  package traits {
    trait OLog {
      val log: org.slf4j.Logger = org.slf4j.LoggerFactory.getLogger(getClass)
    }
  }

  package commons {
    import onight.tfw.async.CompleteHandler
    import onight.tfw.otransio.api.beans.FramePacket

    trait PBUtils

    /** A service the host routes to by module and `cmd`, handing it the packet's parsed body. */
    trait LService[T] {
      def onPBPacket(pack: FramePacket, pbo: T, handler: CompleteHandler): Unit
      def cmd: String
    }
  }
}
