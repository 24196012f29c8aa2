package org.fc.brewchain.peer.persist

object FBSP {
  /** Joins the parts of a stored list, such as a block's txids. */
  val CC = ","
}
