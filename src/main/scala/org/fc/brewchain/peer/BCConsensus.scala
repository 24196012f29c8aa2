/*
 * Mixes logging and protobuf helpers into a trait that fixes subChainID at 1.
 */
package org.fc.brewchain.peer

import onight.oapi.scala.traits.OLog
import onight.oapi.scala.commons.PBUtils

trait BCConsensus extends OLog with PBUtils {

  val subChainID = 1;
  
}
