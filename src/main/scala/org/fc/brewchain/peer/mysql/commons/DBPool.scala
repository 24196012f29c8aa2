/*
 * Keeps one MySQL connection pool, built when DBPool is first referenced; each db.* setting falls
 * back to a fixed default, so an unset node connects to localhost:3306.
 */
package org.fc.brewchain.peer.mysql.commons

import com.github.mauricio.async.db.Configuration
import com.github.mauricio.async.db.mysql.pool.MySQLConnectionFactory
import com.github.mauricio.async.db.pool.{ ConnectionPool, PoolConfiguration }
import org.fc.brewchain.peer.Daos

/** The MySQL connection pool, built on first use from the db.* settings. */
object DBPool {
  /**
   * Pool sizes come from PoolConfiguration.Default, not from the settings.
   */
  val pool = new ConnectionPool(new MySQLConnectionFactory(Configuration(
    username = Daos.props.get("db.user", "fbs"),
    host = Daos.props.get("db.host", "localhost"),
    port = Daos.props.get("db.port", 3306),
    password = Some(Daos.props.get("db.password", "fbs")),
    database = Some(Daos.props.get("db.name", "fbs")))), PoolConfiguration.Default)
}
