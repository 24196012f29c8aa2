/*
 * Declares the Block case class holding one login id, defaulting to null.
 */
package org.fc.brewchain.peer

case class Block(val LOGIN_ID: String = null) {

}
