/*
 * Stand-in for the bc api library (not served by any registry): the peer and member beans, the
 * service exception, and the crypto helper, whose work is done by Bouncy Castle.
 */
package org.fc.brewchain.bcapi {
  import scala.beans.BeanProperty

  class PeerNodeInfo {
    @BeanProperty var nodeid: String = _
    @BeanProperty var org: String = _
    @BeanProperty var outaddr: String = _
    @BeanProperty var outport: Int = _
    @BeanProperty var inaddr: String = _
    @BeanProperty var inport: Int = _
    @BeanProperty var maxconn: Int = _
    @BeanProperty var role: String = _
    @BeanProperty var healthy: String = _
    @BeanProperty var up: Boolean = _
    @BeanProperty var auditstatus: String = _
  }

  /** A peer's entry as the member service keeps it. */
  class MemberSvcInfo {
    @BeanProperty var nodeid: String = _
    @BeanProperty var org: String = _
    @BeanProperty var outaddr: String = _
    @BeanProperty var outport: Int = _
    @BeanProperty var maxconn: Int = _
    @BeanProperty var role: String = _
    @BeanProperty var token: String = _
    @BeanProperty var auditstatus: String = _
  }

  package exception {
    class FBSException(code: String, message: String) extends RuntimeException(message) {
      def getRet_code(): String = code
      def getRet_message(): String = message
    }
  }

  package crypto {
    import java.nio.charset.StandardCharsets.UTF_8
    import java.security.{ KeyFactory, KeyPairGenerator, MessageDigest, Security }
    import java.security.spec.{ ECGenParameterSpec, X509EncodedKeySpec }
    import javax.crypto.Cipher
    import org.bouncycastle.jce.provider.BouncyCastleProvider
    import org.bouncycastle.util.encoders.Hex

    /** An EC key pair; keys are hex of their encoded forms, the address a hash of the public key. */
    class EncKeyPair(pub: Array[Byte], pri: Array[Byte]) {
      def pubkey(): String = Hex.toHexString(pub)
      def prikey(): String = Hex.toHexString(pri)
      def ripemd160pub(): String = Hex.toHexString(EncHelper.digest("RIPEMD160", pub))
      def address(): String =
        Hex.toHexString(EncHelper.digest("RIPEMD160", EncHelper.digest("SHA-256", pub)))
    }

    object EncHelper {
      Security.addProvider(new BouncyCastleProvider)

      def digest(algorithm: String, data: Array[Byte]): Array[Byte] =
        MessageDigest.getInstance(algorithm, "BC").digest(data)

      def newKeyPair(): EncKeyPair = {
        val generator = KeyPairGenerator.getInstance("EC", "BC")
        generator.initialize(new ECGenParameterSpec("secp256k1"))
        val kp = generator.generateKeyPair
        new EncKeyPair(kp.getPublic.getEncoded, kp.getPrivate.getEncoded)
      }

      /** The SHA-256 hash, in hex, of a followed by b. */
      def MTHash(a: String, b: String): String = Hex.toHexString(digest("SHA-256", (a + b).getBytes(UTF_8)))

      /** Encrypts data for the holder of the public key (ECIES); the result in hex. */
      def ecEncode(pubHex: String, data: Array[Byte]): String = {
        val key = KeyFactory.getInstance("EC", "BC").generatePublic(new X509EncodedKeySpec(Hex.decode(pubHex)))
        val cipher = Cipher.getInstance("ECIES", "BC")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        Hex.toHexString(cipher.doFinal(data))
      }
    }
  }
}
